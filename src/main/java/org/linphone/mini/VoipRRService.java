/*
 * Android service that keeps the VoipRemoteReader running and reacts to its messages. On start it
 * reads the videophone address from the default shared preferences and starts the reader; a reader
 * that is already running is kept. A reroute message plays the default ringtone and brings
 * NexoVision and then ElementControl_Videophone to the front, and a cancel message stops the ring.
 * Its state sits in static fields that the reader and the screens read directly.
 */
package org.linphone.mini;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import eu.brirevel.android.nexovision.ui.ElementControl_Videophone;
import eu.brirevel.android.nexovision.ui.NexoVision;

public class VoipRRService extends Service implements Communication.VoipListener {
	/**
	 * While true, both reroute and cancel messages are ignored.
	 */
	static public boolean callInProgress = false;
	static public boolean incomingCall = false;
	static public String address = null; 

	static public boolean isRunning = false;
	static public Context context;
	private static Handler handler;

	static public Ringtone ringtone;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d("VoipRRService", "VoipRR Service Created");
		context = VoipRRService.this;
		
		Communication.addVoipRRListener(this);
	}

	@Override
	public void onDestroy() {
		Log.d("VoipRRService", "VoipRR Service Stopped");
		Communication.stopVoipRR();
		// stopVoipRR has already joined the thread, so this call only closes the port and posts
		// the disconnect toast.
		Communication.waitForVoipRR();
		
		isRunning = false;
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startid) {
		Log.d("VoipRRService", "VoipRR Service Started");
		isRunning = true;

		// Created in onStart, on the main thread, because the listener callbacks arrive on the
		// reader thread and must post their activity starts here.
		handler = new Handler();

		Communication.startVoipRR(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_videophone_address", "10.2.2.101"));
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("VoipRRService", "VoipRR Service Started");
		isRunning = true;

		handler = new Handler();

		Communication.startVoipRR(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_videophone_address", "10.2.2.101"));
		
		// START_STICKY asks the system to restart the service after it is killed.
		return START_STICKY;
	}

	/**
	 * Runs on the reader thread. handler is already set, because the reader is only started after
	 * handler is assigned.
	 */
	public void onVoipCallReroute(String addr) {
		if(!callInProgress) {
			address = addr;
			Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			// A ring that is still playing is kept, so that a cancel can stop it
			if(ringtoneUri!= null && (ringtone == null || !ringtone.isPlaying())) {
				ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
				if(ringtone != null && !ringtone.isPlaying())
					ringtone.play();
			}

			incomingCall = true;
			// The activities are started in order, so ElementControl_Videophone ends up in front
			// of NexoVision.
			handler.post(new Runnable() {
				public void run() {
					// Startamo aktivnost in jo damo v ospredje
	    			Intent thisIntent = new Intent().setClass(VoipRRService.this, NexoVision.class);
	    			thisIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    			startActivity(thisIntent);
	    			
					Intent intent = new Intent().setClass(VoipRRService.this, ElementControl_Videophone.class);
	    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    			startActivity(intent);
				}
			});
			
		}
	}

	/**
	 * Acts only after a reroute set incomingCall. It then clears the call flags and stops the ring
	 * if it is still playing.
	 */
	public void onVoipCallRerouteCancel(String addr) {
		if(!callInProgress) {
			if(incomingCall) {
				address = addr;
				callInProgress = false;
				incomingCall = false;
				if(ringtone != null && ringtone.isPlaying())
					ringtone.stop();
			}
		}
	}
}
