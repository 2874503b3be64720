/*
 * Shows a live MJPEG stream from the currently selected IP camera element, received through an
 * RTPInputStream on a local UDP port. onCreate reads size and source from NVModel.CURR_ELEMENT,
 * sets up the MjpegView, shows a progress dialog and starts DoRead, whose onPostExecute attaches
 * the stream and dismisses that dialog. onPause stops an active stream and sets suspending, so
 * onResume opens a new one; onDestroy frees the view and restarts the main screen's updates.
 * Tapping the view toggles freeze, and the snapshot action button saves the current frame as a
 * JPEG.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.camera.simplemjpeg.MjpegInputStream;
import com.camera.simplemjpeg.MjpegView;
import com.camera.simplemjpeg.RTPInputStream;

import eu.brirevel.android.nexovision.communication.NexoTalk;
import eu.brirevel.android.nexovision.model.IPCam;
import eu.brirevel.android.nexovision.model.NVModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

public class ElementControl_Camera extends Activity implements MjpegView.ImageErrorListener
{
    /**
     * Set to true, so every lifecycle method and both URL reads are logged.
     */
    private final static boolean DEBUG = true;
    /**
     * The request code that onActivityResult treats as a return from settings carrying width,
     * height and url extras.
     */
    private static final int REQUEST_SETTINGS = 0;
      
    private static final String TAG = "MJPEG";
    /**
     * Static label that shows the camera element's name, set in onCreate.
     */
    private static TextView eccamera_toplabel2;

    DatagramSocket RTPsocket;
    Socket RTSPsocket;
    DatagramPacket rcvdp;
    byte[] buf;
    Timer timer;
    /**
     * Local UDP port passed to RTPInputStream when DoRead opens the stream.
     */
    public int RTP_RCV_PORT = 5004;
    
    /**
     * Public and static so DoRead.onPostExecute can dismiss it; each onCreate with a valid source
     * replaces it with a new dialog.
     */
    public static ProgressDialog connectDialog;
    /**
     * Points to the newest instance, set first in onCreate; getContext hands it to the dialog and
     * the toasts.
     */
    private static Context context;
    
    private MenuItem snapshotButton;
    
    // UI elements
    private static Menu menu;
    private static MenuInflater menuInflater;
    
    private MjpegView mv = null;
    /**
     * True only after onPause stopped a streaming view; onResume then starts one new DoRead and
     * clears it.
     */
    private boolean suspending = false;
    private String url;
    private int width;
    private int height;
    
    /**
     * Created with the activity, so setImageError's toast is posted to this handler's thread
     * whatever thread calls it.
     */
    final Handler handler = new Handler();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ElementControl_Camera.context            = this;

        setContentView(R.layout.elementcontrol_camera);

        // Only an IPCam element gets a stream; for any other element the layout shows with no
        // label text and no playback.
        if (NVModel.CURR_ELEMENT != null && NVModel.CURR_ELEMENT instanceof IPCam)
        {
            eccamera_toplabel2   = (TextView) findViewById(R.id.eccamera_toplabel2);
            eccamera_toplabel2.setText(NVModel.CURR_ELEMENT.getName());

            width  = ((IPCam)NVModel.CURR_ELEMENT).getSize().x;
            height = ((IPCam)NVModel.CURR_ELEMENT).getSize().y;
            
            url = Uri.decode(((IPCam)NVModel.CURR_ELEMENT).getSource());

            if (ElementControl_Camera.DEBUG) Log.d("EC_Camera/onCreate", "url="+url);

            // A size below 1 or an empty source returns before mv is assigned, so onResume,
            // onPause, onDestroy and takeSnapshot all skip the view.
            if ((width < 1) || (height < 1) || (url == null) || (url.equals(""))) {
                return;
            }

            mv = (MjpegView) findViewById(R.id.mv);
            if (mv != null) {
                mv.setResolution(width, height);
                // A tap switches between frozen and live playback.
                mv.setOnClickListener(new View.OnClickListener() {  
                    public void onClick(View v) {  
                    	if ( mv.isFreezedPlayback() )
                    		mv.unfreezePlayback();
                    	else 
                    		mv.freezePlayback();
                    }  
                }); 
            }
            
            buf = new byte[15000];

            if ( (url != null) && (!url.equals("")) ) {
	            connectDialog = new ProgressDialog(getContext());
	            connectDialog.setMessage(context.getString(R.string.ELCCameraActivity_ConnectingDialog_Message));
	            connectDialog.show();
	
	            // DoRead opens the stream off the UI thread; playback starts here, before
	            // onPostExecute attaches that stream with setSource.
	            new DoRead().execute(url);
	            	            
	            mv.startPlayback();
            }
        }
    }
    
    public static Context getContext()
    {
    	return ElementControl_Camera.context;
    }
    
    
    public void changeTitleLabelProjectName(String filename) {
    	getWindow().setTitle(new StringBuilder(getString(R.string.APP_NAME))
		.append(": ").append(filename).toString());
    }

    public void onResume() {
        if (DEBUG) Log.d(TAG, "onResume()");
        super.onResume();
        // The window title is rebuilt on every resume from the project file name.
        changeTitleLabelProjectName(NexoVision.getProjectFileName());

        // Size and source are read again from the current element, so a change made while paused
        // takes effect before any restart.
        if (mv != null) {
            width  = ((IPCam)NVModel.CURR_ELEMENT).getSize().x;
            height = ((IPCam)NVModel.CURR_ELEMENT).getSize().y;
            
            url = Uri.decode(((IPCam)NVModel.CURR_ELEMENT).getSource());
            if (ElementControl_Camera.DEBUG) Log.d("EC_Camera/onResume", "url="+url);

            if ((width < 1) || (height < 1) || (url == null) || (url.equals("")))
                return;

            mv.setResolution(width, height);

            // Reopening happens only after a pause stopped a stream; on the first resume after
            // onCreate, DoRead has already been started.
            if (suspending) {
                if ( (url != null) && (!"".equals(url)) ) 
                    new DoRead().execute(url);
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
            // A view that is not streaming is left alone, and suspending stays false, so no new
            // stream is opened on resume.
            if (mv.isStreaming()) {
                mv.stopPlayback();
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
        if (mv != null) {
            mv.freeCameraMemory();
        }
        // Restarts the update and awake transmissions of the main screen, then reloads the visible
        // fragment in the background.
        NexoTalk.startUpdate(NexoVision.getCurrElements(), 0);
        NexoTalk.startAwakeTransmission();
        Fragment frag = NexoVision.mMyPagerAdapter.getFragment(NexoVision.mViewPager.getCurrentItem());
        if ( frag != null ) {
            new AsyncBackgroundLoader(frag,0,1).execute();
            NexoVision.refreshCurrFragments(false);
        }
        super.onDestroy();
    }
    
    public void takeSnapshot() {
    	// Target folder comes from the preference, defaulting to the external storage root.
    	String  shotPath = NexoVision.sharedPrefs.getString("pref_systemcamshotspath",Environment.getExternalStorageDirectory().toString());
        FileOutputStream out = null;
        SimpleDateFormat ft = new SimpleDateFormat ("yyyyMMdd_HHmmss");
        String  stamp       = ft.format(new Date().getTime());
        String  cam_name    = NVModel.CURR_ELEMENT.getName().replace(' ', '_');
        // For a camera named "Front Door" the name becomes IPCAM_<yyyyMMdd_HHmmss>_Front_Door.jpg.
        String  filename    = "IPCAM_" + stamp + "_" + cam_name + ".jpg";
        boolean unfreeze    = false;
        boolean saved       = false;
        // Without a frame there is nothing to save, and no empty file is left
        if ((mv == null) || (mv.getBitmap() == null)) return;
        
        try {
            out = new FileOutputStream(shotPath + File.separator + filename);
 
            // Freezing keeps the frame still while it is compressed; waitFreezed blocks until the
            // view is frozen, and unfreeze records that this method froze it, so a freeze the user
            // made by tapping is kept.
            if (! mv.isFreezedPlayback() ) {
            	mv.freezePlayback();
            	mv.waitFreezed();
            	unfreeze = true;
            }
            
            Bitmap b = mv.getBitmap();
         	// JPEG at quality 80; saved stays false if compression fails or an exception comes
         	// first.
         	saved = b.compress(Bitmap.CompressFormat.JPEG, 80, out);
     	
        } catch (Exception e) {
           e.printStackTrace();
        } finally {
        	try {
	            // The unfreeze happens only when the file was opened, the media scan and the toast
	            // only when the frame was written to it.
	            if (out != null) {
		           	out.close();
		            if (saved) {
			            MediaScannerConnection.scanFile(getApplicationContext(), 
				           		 new String[] { new File(shotPath + File.separator + filename).getAbsolutePath() }, 
				           		 null, 
				           		 null);
			            Toast.makeText(this, "Snapshot saved to "+shotPath + File.separator + filename, Toast.LENGTH_LONG).show();
		            }
		            if ( unfreeze ) {
		            	mv.unfreezePlayback();
		            }
	            }
        	} catch (IOException ie) {
        		ie.printStackTrace();
        	}
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings request code is handled; any other result is ignored.
        switch (requestCode) {
            case REQUEST_SETTINGS:
                if (resultCode == Activity.RESULT_OK) {
                    // Width and height keep their current values when the extras are absent; url
                    // has no default and becomes null.
                    width  = data.getIntExtra("width", width);
                    height = data.getIntExtra("height", height);
                    url    = data.getStringExtra("url");
                    
                    if (mv != null) {
                        mv.setResolution(width, height);
                    }

                    // The new values are committed to the SAVED_VALUES preferences before the
                    // activity restarts.
                    SharedPreferences settings = getSharedPreferences("SAVED_VALUES", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("width", width);
                    editor.putInt("height", height);
                    editor.putString("url", url);
                    editor.commit();

				    // RestartApp finishes this activity and launches a fresh instance of the same
				    // class.
				    new RestartApp().execute();
                }
                break;
        }
    }
    
    public void setImageError(){
        // The toast is posted through handler rather than shown directly on the calling thread.
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(ElementControl_Camera.getContext(), R.string.ELCCameraActivity_Message_ImageError, Toast.LENGTH_LONG).show();
            }
        });
        return;
    }

    public class DoRead extends AsyncTask<String, Void, MjpegInputStream> {
        /**
         * The url argument is not used; the stream always comes from RTP_RCV_PORT.
         */
        protected MjpegInputStream doInBackground(String... url) {
            return new MjpegInputStream(new RTPInputStream(RTP_RCV_PORT));
        }

        /**
         * Runs on the UI thread; the dialog is dismissed whether or not a stream was opened.
         */
        protected void onPostExecute(MjpegInputStream result) {
            mv.setSource(result);
            connectDialog.dismiss();
            // A non-null stream gets setSkip(1); a null one leaves the view with no source and
            // shows the disconnected toast.
            if (result != null){
                result.setSkip(1);
            } else {
                Toast.makeText(ElementControl_Camera.getContext(), R.string.ELCCameraActivity_Message_Disconnected, Toast.LENGTH_LONG).show();
            }
            // Display mode and the FPS overlay are set in both cases.
            mv.setDisplayMode(MjpegView.SIZE_BEST_FIT);
            mv.showFps(true);
        }
    }
    
    public class RestartApp extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void ... v) {
            // finish is called from the background thread, and onPostExecute then starts a new
            // instance whose onCreate reads the element again.
            ElementControl_Camera.this.finish();
            return null;
        }
        protected void onPostExecute(Void v) {
            ElementControl_Camera.this.startActivity(new Intent(ElementControl_Camera.this, ElementControl_Camera.class));
        }
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu optmenu) {
        // Menu and inflater are kept in static fields.
        menu = optmenu;
        menuInflater = getMenuInflater();
        menuInflater.inflate(R.layout.menu_vidip_cam, menu);
        snapshotButton = menu.findItem(R.id.menu_snapshot);
        // The snapshot item uses a custom action view, and its inner button's click listener calls
        // takeSnapshot directly.
        snapshotButton.setActionView(R.layout.button_snapshot);
        snapshotButton.getActionView().findViewById(R.id.titlebar_button_snapshot).setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {  
                takeSnapshot();
            }  
        });
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every selection goes to the superclass.
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
}
