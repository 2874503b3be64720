/*
 * Shows a live MJPEG stream from the model's videophone element and lets the user accept, end or
 * decline a VoIP call rerouted to the device. onCreate picks the current element, or else the
 * first videophone, and reads its size and source into width, height and url. It then wires the
 * stream view and the call buttons, registers for reroute events and starts a DoRead task that
 * opens the stream on port 8888. Call state lives in static fields of VoipRRService that are
 * shared with the service. Each call button sends a start, stop or decline command to port 8080
 * through cmdHttp alongside the linphone call. onPause stops playback and sets suspending so that
 * onResume reopens the stream, and onDestroy unregisters, frees the stream and call resources and
 * restarts model updates.
 */
package eu.brirevel.android.nexovision.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.camera.simplemjpeg.MjpegInputStream;
import com.camera.simplemjpeg.MjpegView;

import eu.brirevel.android.nexovision.communication.NexoTalk;
import eu.brirevel.android.nexovision.model.IElement;
import eu.brirevel.android.nexovision.model.NVModel;
import eu.brirevel.android.nexovision.model.VidIP;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.linphone.mini.Communication;
import org.linphone.mini.LinphoneMiniManager;
import org.linphone.mini.VoipRRService;

public class ElementControl_Videophone extends Activity implements Communication.VoipListener, MjpegView.ImageErrorListener {

	private static final String TAG = "MJPEG";
	/**
	 * Static label set to the element's name in onCreate.
	 */
	private static TextView eccamera_toplabel2;
	
	private MjpegView mv = null;
	private String url;
	private int width;
	private int height;
	/**
	 * Set by onPause only when the stream was running; onResume reopens the stream just in that
	 * case and then clears it.
	 */
	private boolean suspending = false;
	/**
	 * Request code that onActivityResult matches for a settings result.
	 */
	private static final int REQUEST_SETTINGS = 0;

	/**
	 * Gates the extra log lines in the two HTTP tasks.
	 */
	private static final boolean DEBUG = true;

	// things for menu (snapshot only at this moment)
	private static MenuInflater menuInflater;
	private static Menu menu;
	private MenuItem snapshotButton;

	/**
	 * Set to the newest instance in onCreate; used for the image-error toast and the ringtone
	 * lookup.
	 */
	public static Context context;

	/**
	 * Created in onCreate only after the stream checks pass, so it stays null on an early return;
	 * onDestroy checks for that.
	 */
	private LinphoneMiniManager mManager;

	public EditText edittextCallAddress;
	public Button buttonAcceptMakeCall;
	public Button buttonDeclineCall;

	public static ProgressDialog connectDialog;
	/**
	 * Created in onCreate, so it is bound to the main thread; the reroute callbacks post their
	 * view changes to it.
	 */
	public static Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		this.setContentView(R.layout.elementcontrol_videophone);
		handler = new Handler();

		// try to extract data from model: first look if it is videophone
		if ((NVModel.CURR_ELEMENT == null)
				|| !(NVModel.CURR_ELEMENT instanceof VidIP)) {
			ArrayList<IElement> vidips = NVModel.getElementsByType(NVModel.EL_TYPE_VIDEOPHONE);
			// With no videophone in the model, onCreate returns before the buttons, mManager and
			// mv are set up, so later lifecycle methods must tolerate those being null.
			if (vidips.size() < 1)
				return;
			// The first videophone becomes the current element because every later cast to VidIP,
			// here, in the button handlers and in onResume, depends on it.
			NVModel.CURR_ELEMENT = vidips.get(0);
		}

		eccamera_toplabel2 = (TextView) findViewById(R.id.eccamera_toplabel2);
		eccamera_toplabel2.setText(NVModel.CURR_ELEMENT.getName());

		width = ((VidIP) NVModel.CURR_ELEMENT).getSize().x;
		height = ((VidIP) NVModel.CURR_ELEMENT).getSize().y;
		url = Uri.decode("http://"
				+ ((VidIP) NVModel.CURR_ELEMENT).getSource());

		Log.d("EC_Camera/onCreate", "url=" + url);
		
		// A non-positive size stops setup before mManager and the buttons exist, which onResume
		// and onDestroy allow for.
		if ((width < 1) || (height < 1)
				|| (url == null) || url.equals(""))
			return;
		
		mv = (MjpegView) findViewById(R.id.mv);
		if (mv != null) {
			mv.setResolution(width, height);

			// Tapping the stream toggles between a frozen frame and live playback.
			mv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (mv.isFreezedPlayback()) {
						mv.unfreezePlayback();
					} else {
						mv.freezePlayback();
					}
				}
			});

		}

		mManager = new LinphoneMiniManager(this);

		edittextCallAddress = (EditText) findViewById(R.id.edittextCallAddress);
		// The field stays hidden; it holds "root@" plus the reroute address and is the target that
		// the accept branch dials.
		edittextCallAddress.setVisibility(View.INVISIBLE);

		buttonAcceptMakeCall = (Button) findViewById(R.id.buttonAcceptMakeCall);
		buttonAcceptMakeCall.setText("Accept Call");
		buttonAcceptMakeCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// if call in progress we must stop it
				if (VoipRRService.callInProgress) {
					// Stop branch: sends stop to the device, ends the linphone call, hides the
					// button, clears both flags and sends the task to the background.
					String cmd;

					VidIP vidip = (VidIP) NVModel.CURR_ELEMENT;
					cmd = vidip.getSource() + ":8080/?action=stop&proto=http";
					new cmdHttp().execute(cmd);
					mManager.terminateCall();
					buttonAcceptMakeCall.setText("Accept Call");
					buttonAcceptMakeCall.setVisibility(Button.INVISIBLE);
					VoipRRService.callInProgress = false;
					VoipRRService.incomingCall = false;

					NexoVision.NV.moveTaskToBack(true);
					
				} else if (VoipRRService.incomingCall) {
					// Accept branch: asks the device to start and dials the shown address. Setting
					// callInProgress makes the next tap of this button take the stop branch.
					String cmd;

					VidIP vidip = (VidIP) NVModel.CURR_ELEMENT;
					cmd = vidip.getSource() + ":8080/?action=start&proto=http";
					new cmdHttp().execute(cmd);
					mManager.newOutgoingCall(edittextCallAddress.getText()
							.toString(), "");
					
					buttonAcceptMakeCall.setText("Terminate Call");
					buttonDeclineCall.setVisibility(Button.INVISIBLE);
					VoipRRService.callInProgress = true;
					VoipRRService.incomingCall = false;
					// The ringtone is started in showVoipCallReroute or by the service, so it is
					// stopped here once the call is answered.
					if ((VoipRRService.ringtone != null) && (VoipRRService.ringtone.isPlaying()))
						VoipRRService.ringtone.stop();
				}
			}
			
		});

		buttonDeclineCall = (Button) findViewById(R.id.buttonDeclineCall);
		buttonDeclineCall.setText("Decline Call");
		buttonDeclineCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// if incoming , but - decline call
				if (VoipRRService.incomingCall) {
					// Decline branch: sends decline, ends the call, clears both flags, silences
					// the ringtone, hides both buttons and moves the task back.
					String cmd;

					VidIP vidip = (VidIP) NVModel.CURR_ELEMENT;
					cmd = vidip.getSource() + ":8080/?action=decline&proto=http";
					new cmdHttp().execute(cmd);
					mManager.terminateCall();
					VoipRRService.callInProgress = false;
					VoipRRService.incomingCall = false;
					if ((VoipRRService.ringtone != null) && (VoipRRService.ringtone.isPlaying()))
						VoipRRService.ringtone.stop();

					buttonDeclineCall.setVisibility(Button.INVISIBLE);
					buttonAcceptMakeCall.setText("Accept Call");
					buttonAcceptMakeCall.setVisibility(Button.INVISIBLE);
					NexoVision.NV.moveTaskToBack(true);
				}
			}
			
		});

		// A reroute or its cancel while this screen is up reaches it too
		Communication.addVoipRRListener(this);

		// The speakerphone is switched on so that call audio plays through the loudspeaker while
		// the stream is shown.
		AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		am.setSpeakerphoneOn(true);

		if (url != null && !url.equals("")) {
			// DoRead hands the stream to mv later, in onPostExecute on the main thread, so
			// playback starts here before any source is set.
			new DoRead().execute(url);
			mv.startPlayback();
		}

	}

	/**
	 * Returns the instance most recently created, as stored by onCreate.
	 */
	public static Context getContext() {
		return context;
	}

	// set title to "APP_NAME: projectName"
	public void changeTitleLabelProjectName(String projectName) {

		// For example, a project "House" gives the title APP_NAME followed by ": House".
		this.getWindow().setTitle(
				getString(R.string.APP_NAME) + ": " + projectName);

	}

	public void onResume() {
		super.onResume();
		changeTitleLabelProjectName(NexoVision.getProjectFileName());
		// onCreate returned early, with no videophone to show
		if (buttonAcceptMakeCall == null)
			return;
		// An incoming call shows the decline button next to an Accept label; otherwise both
		// buttons are hidden and the label becomes Make Call.
		if(VoipRRService.incomingCall){
			// add @ to show more nicely
			edittextCallAddress.setText("root@" + VoipRRService.address);
			// this is answer button
			buttonAcceptMakeCall.setText("Accept Call");
			buttonDeclineCall.setVisibility(Button.VISIBLE);
		}else{
			// this is decline button
			buttonDeclineCall.setVisibility(Button.INVISIBLE);
			buttonAcceptMakeCall.setText("Make Call");
			buttonAcceptMakeCall.setVisibility(Button.INVISIBLE);
		}
	
		
		// mv is null when onCreate stopped before the stream setup or the layout has no such view.
		if (mv == null)
			return;

		if ((NVModel.CURR_ELEMENT == null)
				|| !(NVModel.CURR_ELEMENT instanceof VidIP)) {
			ArrayList<IElement> vidips = NVModel.getElementsByType(NVModel.EL_TYPE_VIDEOPHONE);
			if (vidips.size() < 1)
				return;
			NVModel.CURR_ELEMENT = vidips.get(0);
		}

		// The size and source are read again because the current element may have changed while
		// the screen was paused.
		width = ((VidIP) NVModel.CURR_ELEMENT).getSize().x;
		height = ((VidIP) NVModel.CURR_ELEMENT).getSize().y;
		url = Uri.decode("http://"
				+ ((VidIP) NVModel.CURR_ELEMENT).getSource());

		Log.d("EC_Camera/onResume", "url=" + url);
		
		if ((width < 1) || (height < 1)
				|| (url == null) || url.equals(""))
			return;
		
		mv.setResolution(width, height);

		// The stream is reopened only if onPause stopped a running one.
		if (suspending) {
			if (url != null && !"".equals(url))
				new DoRead().execute(url);
			suspending = false;
		}

	}

	public void onStart() {
		super.onStart();
	}

	public void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();

		// Only a stream that is actually running is stopped and marked for a resume.
		if ((mv != null) && mv.isStreaming()) {
			mv.stopPlayback();
			suspending = true;
		}
	}

	public void onStop() {
		Log.d(TAG, "onStop()");
		super.onStop();

	}

	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		// Unregistering first stops reroute events from reaching this screen while it is being
		// torn down.
		Communication.removeVoipRRListener(this);
		if (mv != null)
			mv.freeCameraMemory();
		if (mManager != null)
			mManager.destroy();
		// Model updates and awake transmission are restarted on leaving this screen.
		NexoTalk.startUpdate(NexoVision.getCurrElements(), 0);
		NexoTalk.startAwakeTransmission();
		
		// The fragment on the current pager page is reloaded in the background and the current
		// fragments are refreshed.
		Fragment frag = NexoVision.mMyPagerAdapter.getFragment(NexoVision.mViewPager.getCurrentItem());
		if(frag!=null){
			new AsyncBackgroundLoader(frag, 0, 1).execute();
			NexoVision.refreshCurrFragments(false);
		}
		
		super.onDestroy();
	}

	public void takeSnapshot() {

		// The folder comes from preferences and defaults to the root of external storage.
		String path = NexoVision.sharedPrefs.getString("pref_systemcamshotspath",
				Environment.getExternalStorageDirectory().toString());
		FileOutputStream out = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String date = format.format(new Date().getTime());
		// Spaces become underscores; for example "Front Door" gives "VIDIP_" plus the time stamp
		// in yyyyMMdd_HHmmss form plus "_Front_Door.jpg".
		String camName = NVModel.CURR_ELEMENT.getName().replace(' ', '_');
		String filename = "VIDIP_" + date + "_" + camName + ".jpg";
		String filePath;
		boolean unfreeze = false;
		// Without a frame there is nothing to save, and no empty file is left
		if ((mv == null) || (mv.getBitmap() == null))
			return;

		// check if we are in playback mode
		try {
			out = new FileOutputStream(path + File.separator + filename);

			// Playback is frozen so the bitmap holds still while it is compressed; waitFreezed
			// blocks until that happens, and unfreeze records that this method froze it.
			if (!mv.isFreezedPlayback()) {
				mv.freezePlayback();
				mv.waitFreezed();
				unfreeze = true;
			}

			// Saved as JPEG at quality 80.
			mv.getBitmap().compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			// The media scan, the toast and the unfreeze happen only when the file was opened and
			// then closed without an IOException.
			if (out != null) {
				try {
					out.close();

					// Tell the media scanner about the new file so that it is
					// immediately available to the user.
					filePath = new File(path + File.separator + filename)
							.getAbsolutePath();
					MediaScannerConnection.scanFile(getApplicationContext(),
							new String[] { filePath }, null, null);
					// alert user about new snapshot
					Toast.makeText(this,
							"Snapshot saved to " + path + File.separator
									+ filename, Toast.LENGTH_LONG).show();
					if (unfreeze)
						mv.unfreezePlayback();

				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}

	/**
	 * A settings result updates the size and url, stores them in SAVED_VALUES and restarts the
	 * screen; missing size extras keep the current values.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case (REQUEST_SETTINGS):
			if (resultCode == Activity.RESULT_OK) {
				width = data.getIntExtra("width", width);
				height = data.getIntExtra("height", height);
				url = data.getStringExtra("url");
				if (mv != null) {
					mv.setResolution(width, height);
				}

				SharedPreferences preferences = getSharedPreferences(
						"SAVED_VALUES", MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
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
	 * Error callback from the stream view; the toast is posted to NexoVision's handler so that it
	 * is shown on that handler's thread.
	 */
	public void setImageError() {
		NexoVision.handler.post(new Runnable() {

			public void run() {
				Toast t = Toast.makeText(getContext(),
						R.string.ELCCameraActivity_Message_ImageError,
						Toast.LENGTH_LONG);
				t.show();
			}
		});
	}

	/**
	 * Finishes this screen and then starts a fresh instance, so onCreate reruns with the new
	 * settings.
	 */
	public class RestartApp extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			ElementControl_Videophone.this.finish();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			ElementControl_Videophone.this.startActivity(new Intent(ElementControl_Videophone.this,
					ElementControl_Videophone.class));
		}
	}

	/**
	 * Opens the MJPEG stream off the main thread and returns null when the camera cannot be
	 * reached.
	 */
	public class DoRead extends AsyncTask<String, Void, MjpegInputStream> {
		protected MjpegInputStream doInBackground(String... url) {
			HttpResponse res = null;
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			MjpegInputStream mis = null;
			// Connecting and each read are limited to 10 seconds (1000 * 10 ms).
			HttpConnectionParams.setConnectionTimeout(httpParams, 1000 * 10);
			HttpConnectionParams.setSoTimeout(httpParams, 1000 * 10);
			if (DEBUG)
				Log.d(TAG, "1. Sending http request: " + url[0].toString());
			try {
				// a typed source may hold characters that a URI may not, such as spaces
				res = httpclient.execute(new HttpGet(URI.create(Uri.encode(url[0] + ":8888", ":/?#[]@$&+,;=%"))));
				
				if (DEBUG)
					Log.d(TAG, "2. Request finished, status = "
						+ res.getStatusLine().getStatusCode());
				// Only a 200 answer is a stream; any other status or a caught exception leaves the
				// result null.
				if (res.getStatusLine().getStatusCode() == 200) {
					mis = new MjpegInputStream(res.getEntity().getContent());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				if (DEBUG)
					Log.d(TAG, "Request failed-ClientProtocolException", e);
				// Error connecting to camera
			} catch (IOException e) {
				e.printStackTrace();
				if (DEBUG)
					Log.d(TAG, "Request failed-IOException", e);
				// Error connecting to camera
			}
			// The connection is shut down only when no stream came back; a returned stream keeps
			// its connection open for reading.
			if (mis == null)
				httpclient.getConnectionManager().shutdown();

			return mis;
		}

		/**
		 * A null result is passed to mv as well; a stream reads with a skip of 1, shows best-fit
		 * and displays the fps.
		 */
		protected void onPostExecute(MjpegInputStream result) {
			mv.setSource(result);
			if (result != null)
				result.setSkip(1);

			mv.setDisplayMode(MjpegView.SIZE_BEST_FIT);
			mv.showFps(true);
		}
	}

	/**
	 * Sends one control command and ignores the response; the connection manager is shut down
	 * afterwards whether or not the request succeeded.
	 */
	public class cmdHttp extends AsyncTask<String, Void, Void> {
		protected Void doInBackground(String... url) {

			Log.d("cmdHttp", "url = " + url[0]);
			HttpResponse res = null;
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 1000 * 10);
			HttpConnectionParams.setSoTimeout(httpParams, 1000 * 10);

			try {
				// The scheme is added here, so callers pass host, port and query only.
				res = httpclient.execute(new HttpGet(URI.create("http://"
						+ url[0])));
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				if (DEBUG)
					Log.d(TAG, "Request failed-ClientProtocolException", e);
				// Error connecting to camera
			} catch (IOException e) {
				e.printStackTrace();
				if (DEBUG)
					Log.d(TAG, "Request failed-IOException", e);
				// Error connecting to camera
			}
			httpclient.getConnectionManager().shutdown();
			return null;
		}

	}

	@Override
	public void onVoipCallReroute(final String addr) {
		// The reroute reader calls from its own thread; the views are changed on this screen's.
		handler.post(new Runnable() {
			public void run() {
				showVoipCallReroute(addr);
			}
		});
	}

	/**
	 * A reroute is ignored while a call is in progress; otherwise it rings, shows the address and
	 * both buttons, and sets incomingCall so the accept button takes its answer branch.
	 */
	private void showVoipCallReroute(String addr) {
		if (!VoipRRService.callInProgress) {
			Uri ringtoneUri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			// The service, which hears it first, may be ringing already
			if ((ringtoneUri != null) && ((VoipRRService.ringtone == null) || !VoipRRService.ringtone.isPlaying())) {
				VoipRRService.ringtone = RingtoneManager.getRingtone(context,
						ringtoneUri);
				if ((VoipRRService.ringtone != null) && (VoipRRService.ringtone.isPlaying()) == false)
					VoipRRService.ringtone.play();
			}
			// add @ = to show more nicely
			edittextCallAddress.setText("root@" + addr);

			// this is answer button
			buttonAcceptMakeCall.setText("Accept Call");
			buttonAcceptMakeCall.setVisibility(Button.VISIBLE);
			buttonDeclineCall.setVisibility(Button.VISIBLE);
			VoipRRService.incomingCall = true;
		}
	}

	@Override
	public void onVoipCallRerouteCancel(final String addr) {
		handler.post(new Runnable() {
			public void run() {
				showVoipCallRerouteCancel(addr);
			}
		});
	}

	private void showVoipCallRerouteCancel(String addr) {
		// Cancelling only clears an unanswered incoming call; an accepted call is left to the
		// terminate button. The service hears it first and has cleared incomingCall already.
		if (!VoipRRService.callInProgress) {
			VoipRRService.callInProgress = false;
			VoipRRService.incomingCall = false;
			if ((VoipRRService.ringtone != null) && (VoipRRService.ringtone.isPlaying()))
				VoipRRService.ringtone.stop();
			buttonDeclineCall.setVisibility(Button.INVISIBLE);
			buttonAcceptMakeCall.setVisibility(Button.INVISIBLE);
			buttonAcceptMakeCall.setText("Accept Call");
		}
	}

	/**
	 * Inflates the menu and gives the snapshot item an action view whose button calls
	 * takeSnapshot.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		menu = m;

		menuInflater = getMenuInflater();
		menuInflater.inflate(R.layout.menu_vidip_cam, menu);

		snapshotButton = menu.findItem(R.id.menu_snapshot);
		snapshotButton.setActionView(R.layout.button_snapshot);
		View view = snapshotButton.getActionView();
		view.findViewById(R.id.titlebar_button_snapshot).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						takeSnapshot();
					}
				});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No item is handled here, so every selection goes to the superclass.
		switch (item.getItemId()) {
		}
		return super.onOptionsItemSelected(item);
	}
	
}
