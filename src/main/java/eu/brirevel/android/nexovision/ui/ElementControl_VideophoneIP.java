/*
 * Shows a live MJPEG stream from the IP camera element held in NVModel.CURR_ELEMENT. Tapping the
 * picture freezes or unfreezes it, and the title bar button saves the current frame as a JPEG.
 * onCreate reads the camera's size and source, shows the static connectDialog and starts DoRead.
 * DoRead opens the HTTP stream off the UI thread, and its onPostExecute hands the stream to the
 * MjpegView and dismisses the dialog. onPause stops a running stream and sets suspending, so that
 * onResume opens a new connection. onDestroy frees the view's memory, restarts NexoTalk updates
 * and reloads the current pager fragment.
 */
package eu.brirevel.android.nexovision.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.camera.simplemjpeg.MjpegInputStream;
import com.camera.simplemjpeg.MjpegView;

import eu.brirevel.android.nexovision.communication.NexoTalk;
import eu.brirevel.android.nexovision.model.IPCam;
import eu.brirevel.android.nexovision.model.NVModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ElementControl_VideophoneIP extends Activity implements MjpegView.ImageErrorListener {
	private static final boolean DEBUG = true;
	private static final String TAG = "MJPEG";
	private static TextView eccamera_toplabel2;
	private MjpegView mv = null;
	private int width;
	private int height;
	private static final int REQUEST_SETTINGS = 0;
	private String url;
	private boolean suspending = false;
    public static  ProgressDialog connectDialog;
    private TextView titleLabel;
    private Button snapshotButton;
    private static Context context = null;
    
    /** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {  
		// Window features must be requested before setContentView, so this comes first; the custom
		// title layout itself is applied after the content view exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		// The static context is what getContext returns to the title label, the progress dialog,
		// DoRead's Toast and setImageError.
		context = this;
		
		setContentView(R.layout.elementcontrol_camera);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.window_title_camera);		
        titleLabel = (TextView) findViewById(R.id.title_label);
        changeTitleLabelProjectName(NexoVision.getProjectFileName());            
            
        //===============================================================
        // - TopBar (title + right buttons)
        //=============================================================== 
        snapshotButton = (Button) findViewById(R.id.titlebar_button_snapshot);
        snapshotButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	ElementControl_VideophoneIP.this.takeSnapshot();
            }
        });
        
        //===============================================================
        // - Top info field
        //===============================================================
        if (NVModel.CURR_ELEMENT != null && NVModel.CURR_ELEMENT instanceof IPCam){
        	eccamera_toplabel2 = (TextView) findViewById(R.id.eccamera_toplabel2);
        	eccamera_toplabel2.setText(NVModel.CURR_ELEMENT.getName());
        	   	  
    		// The camera's size is passed to MjpegView.setResolution; both sides must be at least
    		// 1 or the stream is never started.
    		width = ((IPCam) NVModel.CURR_ELEMENT).getSize().x;
    		height = ((IPCam) NVModel.CURR_ELEMENT).getSize().y;        		
       		// The source is stored escaped; decoding here and re-encoding in DoRead lets both
       		// "a%20b" and "a b" style sources work.
       		url = Uri.decode(((IPCam) NVModel.CURR_ELEMENT).getSource());

       		Log.d("EC_Camera/onCreate","url=" + url);
       		
       		// Returning here happens before mv is looked up, so mv stays null and onResume,
       		// onPause and onDestroy skip all stream handling.
       		if ((width < 1) || (height < 1) || (url==null) || url.equals("")){
                return;
            }
    		mv = (MjpegView) findViewById(R.id.mv);
    		if (mv != null) {
    			mv.setResolution(width, height);
    			mv.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					// Each tap toggles between a frozen frame and live playback.
    					if (mv.isFreezedPlayback()) {
    						mv.unfreezePlayback();
    					} else {
    						mv.freezePlayback();    					
    					}
    				}        	
    			});     		
    		}

       		if (url!=null && !url.equals("")){
       			// The dialog is dismissed in DoRead.onPostExecute, whether or not the stream
       			// opened.
       			connectDialog = new ProgressDialog(getContext());
                connectDialog.setMessage(context.getString(R.string.ELCCameraActivity_ConnectingDialog_Message));
                connectDialog.show();
                
    			new DoRead().execute(url);
    			// Playback starts before any source exists; onPostExecute supplies it later
    			// through setSource.
    			mv.startPlayback();
       		}
        } 

    }
	
	public static Context getContext() {
		return context;
	}
        
    public void changeTitleLabelProjectName(String projectName) {
    	titleLabel.setText(getContext().getString(R.string.APP_NAME)+": "+projectName);
    }
	
	public void onResume() {
		if(DEBUG) Log.d(TAG, "onResume()");
		super.onResume();
		if(mv != null) {		
    		// The element is read again on each resume, so a changed size or source takes effect
    		// here.
    		width = ((IPCam) NVModel.CURR_ELEMENT).getSize().x;
    		height = ((IPCam) NVModel.CURR_ELEMENT).getSize().y;        		
       		url = Uri.decode(((IPCam) NVModel.CURR_ELEMENT).getSource());
       		
       		Log.d("EC_Camera/onResume","url=" + url);       		
       		if ((width < 1) || (height < 1) || (url==null) || url.equals("")){
                return;
            }
			mv.setResolution(width, height);
			// suspending is set only by onPause when the stream was running, so only an
			// interrupted stream is reconnected. No new dialog is created; onPostExecute dismisses
			// the one from onCreate again.
			if(suspending) {
				if (url!=null && !"".equals(url)) new DoRead().execute(url);
				suspending = false;
			}						
		}	
	}
	
	public void onStart() {
		if (DEBUG) Log.d(TAG, "onStart()");
		super.onStart();
	}
	
	public void onPause() {
		if (DEBUG) Log.d(TAG, "onPause()");
		super.onPause();
		if (mv != null) {
			if (mv.isStreaming()) {
				mv.stopPlayback();
				// Marks the stream for reconnection in onResume.
				suspending = true;
			}			
		}		
	}
	

	public void onStop() {
		if (DEBUG) Log.d(TAG, "onStop()");
		super.onStop();
	}
	
	public void onDestroy() {
		if (DEBUG) Log.d(TAG, "onDestroy()");
		// mv is null when onCreate returned early on a bad size or source.
		if(mv != null) { 
			mv.freeCameraMemory();
		}
		
		// Restarts NexoTalk's update of the current elements and its awake transmission as the
		// camera screen closes.
		NexoTalk.startUpdate(NexoVision.getCurrElements(), 0);
		NexoTalk.startAwakeTransmission();
		
		// Reloads the fragment on the pager's current page in the background, then refreshes the
		// current fragments.
		Fragment frag = NexoVision.mMyPagerAdapter.getFragment(NexoVision.mViewPager.getCurrentItem());
		if (frag != null) {
			new AsyncBackgroundLoader(frag,0,1).execute();	
			NexoVision.refreshCurrFragments(false);
		} 
			
		super.onDestroy();
	}
	
	public void takeSnapshot(){
 		  // The target folder comes from the "pref_systemcamshotspath" preference and falls back
 		  // to the external storage root.
 		  String dirName = NexoVision.sharedPrefs.getString("pref_systemcamshotspath", Environment.getExternalStorageDirectory().toString());
 		  FileOutputStream out = null;
		  SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
		  String date = format.format(new Date().getTime());
		  // Spaces in the camera name become underscores. For example, "Front Door" gives
		  // "IPCAM_yyyyMMdd_HHmmss_Front_Door.jpg", with the current time filled in.
		  String cam_name=NVModel.CURR_ELEMENT.getName().replace(' ', '_');
		  String filename="IPCAM_"+date+"_"+cam_name+".jpg";
		  boolean unfreeze = false;
		  // Without a frame there is nothing to save, and no empty file is left
		  if ((mv == null) || (mv.getBitmap() == null)) return;
		  
	      try {
	          out = new FileOutputStream(dirName + File.separator + filename);
	          // Freezing keeps the bitmap from being replaced while it is compressed. waitFreezed
	          // blocks until the freeze holds, and unfreeze records that this method started the
	          // freeze, so only that freeze is undone.
	          if(!mv.isFreezedPlayback()){
	        	  mv.freezePlayback();
	        	  mv.waitFreezed();
	        	  unfreeze = true;
	          }
	          // JPEG quality 80 on the 0–100 scale.
	          mv.getBitmap().compress(Bitmap.CompressFormat.JPEG, 80, out);
	      } catch (Exception e) {
	           e.printStackTrace();
	      } finally {
	         try{
	            if (out != null){
	             out.close();
	             // The media scan registers the new file so gallery apps can list it.
	             MediaScannerConnection.scanFile(getApplicationContext(), new String[] { new File(dirName+File.separator+filename).getAbsolutePath() }, null, null);
	             Toast.makeText(this, "Snapshot saved to " + dirName+File.separator+filename, Toast.LENGTH_LONG).show();
	             if (unfreeze) mv.unfreezePlayback();
	            }
	        } 
            catch(IOException e) {
	          e.printStackTrace();
	        }
	      }
	}
	
	
    /**
     * Opens the camera URL on a background thread and returns an MJPEG stream, or null on an HTTP
     * answer other than 200 or a network error. Connect and read timeouts are both 10 seconds.
     */
    public class DoRead extends AsyncTask<String, Void, MjpegInputStream> {
        protected MjpegInputStream doInBackground(String... url) {
            HttpResponse res = null;
            DefaultHttpClient httpclient = new DefaultHttpClient();     
            HttpParams httpParams = httpclient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10*1000);
            HttpConnectionParams.setSoTimeout(httpParams, 10*1000);      
            if(DEBUG) Log.d(TAG, "1. Sending http request: " + url[0]);
            try {
                // a typed source may hold characters that a URI may not, such as spaces
                res = httpclient.execute(new HttpGet(URI.create(Uri.encode(url[0], ":/?#[]@$&+,;=%"))));
                if(DEBUG) Log.d(TAG, "2. Request finished, status = " + res.getStatusLine().getStatusCode());
                // On any status other than 200, the connection manager is shut down and null tells
                // onPostExecute to show the disconnected message.
                if(res.getStatusLine().getStatusCode()!=200){
                    httpclient.getConnectionManager().shutdown();
                    return null;
                }
                // The client is left open here, because the returned stream reads from its
                // connection.
                return new MjpegInputStream(res.getEntity().getContent());  
            } catch (ClientProtocolException e) {   	
            	e.printStackTrace();
            	if(DEBUG) Log.d(TAG, "Request failed-ClientProtocolException", e);
            } catch (IOException e) {
            	e.printStackTrace();
            	if(DEBUG) Log.d(TAG, "Request failed-IOException", e);
            }
            httpclient.getConnectionManager().shutdown();
            return null;
        }
    
        protected void onPostExecute(MjpegInputStream result) {
        	
        	// Runs on the UI thread; a null result still reaches setSource.
        	mv.setSource(result);
	   			connectDialog.dismiss();
        	
	        if(result!=null) {result.setSkip(1);}
	        else{
        		Toast.makeText(getContext(), R.string.ELCCameraActivity_Message_Disconnected, Toast.LENGTH_LONG).show();
        	}
	        mv.setDisplayMode(MjpegView.SIZE_BEST_FIT);
	        mv.showFps(true);
        }
    }

    /**
     * Finishes this activity and then, back on the UI thread, starts a fresh instance of it.
     */
    public class RestartApp extends AsyncTask<Void,Void,Void> {
    	protected Void doInBackground(Void... voi) {
			finish();
			return null;
		}
    	
		protected void onPostExecute(Void voi) { 
			startActivity(new Intent(ElementControl_VideophoneIP.this, ElementControl_VideophoneIP.class));
		}
     }    

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // For a REQUEST_SETTINGS result, width and height fall back to the current values when the
        // extras are missing, while url becomes null. All three are saved to the "SAVED_VALUES"
        // preferences before the restart.
        switch(requestCode) {

        	case REQUEST_SETTINGS:
        		if (resultCode == RESULT_OK) {
        			width = data.getIntExtra("width", width);
        			height = data.getIntExtra("height", height);
        			url = data.getStringExtra("url");
        			if(mv != null) { 
		    			mv.setResolution(width, height);
        			}
        			SharedPreferences settings = getSharedPreferences("SAVED_VALUES", MODE_PRIVATE);
        			SharedPreferences.Editor editor = settings.edit();
        			editor.putInt("width", width);
        			editor.putInt("height", height);
        			editor.putString("url", url);
        			editor.commit();
        			new RestartApp().execute();
        		}
        	  break;
        	  
    	} 
    }

	/**
	 * The Handler is created with the activity on the main thread. setImageError posts through it,
	 * so the Toast is shown on the main thread whichever thread reports the error.
	 */
	final Handler handler =  new Handler();
    
	public void setImageError(){ //show a message that the image could not be read
		handler.post(new Runnable() {
            @Override
            public void run() {
            	Context context = getContext();
            	int duration = Toast.LENGTH_LONG;
            	CharSequence text = context.getString(R.string.ELCCameraActivity_Message_ImageError);
            	Toast toast = Toast.makeText(context, text, duration);
            	toast.show();
            }
        });
	}
}
