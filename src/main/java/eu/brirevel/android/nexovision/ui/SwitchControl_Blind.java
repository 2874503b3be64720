/*
 * Drives a blind (roller shutter) control screen: three buttons send up, stop or down actions for
 * the current element, and status updates switch a looping window animation and a state label.
 * Each animation runs on its own worker thread that posts frames to NexoVision.handler every 200
 * ms. The static CURR_ANIM, frame and ANIM_SEM fields coordinate these threads, and one semaphore
 * permit lets only one animation loop run at a time. onCreate starts a single-element status poll,
 * and onDestroy stops it, waits for it to finish, then restarts the general update before the page
 * fragment reloads.
 */
package eu.brirevel.android.nexovision.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.brirevel.android.nexovision.communication.NexoTalk;
import eu.brirevel.android.nexovision.model.Blind;
import eu.brirevel.android.nexovision.model.IElement;
import eu.brirevel.android.nexovision.model.ISwitch;
import eu.brirevel.android.nexovision.model.NVModel;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * Status changes reach the animation through onStatusUpdate, which only reacts to the element this
 * screen was opened for.
 */
public class SwitchControl_Blind extends Activity implements NexoTalk.NexoTalkListener {
	/**
	 * Static, so it keeps the last shown element when NVModel.CURR_ELEMENT is null on a later
	 * onCreate; the button handlers cast it to both ISwitch and Blind.
	 */
	static IElement CURR_ELEMENT;
	private static BlindViewGroup SCBlindViewGroup ;
	static SlidingBlindView SCBlindImageView_Window;
	private TextView scblind_toplabel2;
	private TextView scblind_middlelabel2;

	//*********************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.switchcontrol_blind);
		//-------------------------------------------------------
		ANIM_SEM = new Semaphore(0);
		// Starting from zero permits and releasing once leaves exactly one permit, so the first
		// animation thread can enter and every later one waits for the previous to release.
		ANIM_SEM.release();
		//-------------------------------------------------------
		NexoTalk.addNexoTalkListener(this);
		//-------------------------------------------------------
		scblind_toplabel2 = (TextView) findViewById(R.id.scblind_toplabel2);
		// With no current element in NVModel, the static element of the last screen is shown.
		scblind_toplabel2.setText((NVModel.CURR_ELEMENT != null ? NVModel.CURR_ELEMENT : CURR_ELEMENT).getName());
		//-------------------------------------------------------
		scblind_middlelabel2 = (TextView) findViewById(R.id.scblind_middlelabel2);
		scblind_middlelabel2.setText("?");
		//-------------------------------------------------------
		if(NVModel.CURR_ELEMENT != null) {
			CURR_ELEMENT = NVModel.CURR_ELEMENT;
		}
		//-------------------------------------------------------
		Button SCBlindButton_Up = (Button) findViewById(R.id.SCBlindButton_Up);
		SCBlindButton_Up.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Up action
				NexoTalk.sendActionAndUpdate((ISwitch)CURR_ELEMENT, ((Blind)CURR_ELEMENT).up());
			}
		});
		//-------------------------------------------------------
		Button SCBlindButton_Stop = (Button) findViewById(R.id.SCBlindButton_Stop);
		SCBlindButton_Stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stop action
				NexoTalk.sendActionAndUpdate((ISwitch)CURR_ELEMENT, ((Blind)CURR_ELEMENT).stop());
			}
		});
		//-------------------------------------------------------
		SCBlindViewGroup = (BlindViewGroup) this.findViewById(R.id.SCBlindViewGroup);
		SCBlindImageView_Window = (SlidingBlindView) this.findViewById(R.id.SCBlindImageView_Window);
		//-------------------------------------------------------
		Button SCBlindButton_Down = (Button) findViewById(R.id.SCBlindButton_Down);
		SCBlindButton_Down.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Down action
				NexoTalk.sendActionAndUpdate((ISwitch)CURR_ELEMENT, ((Blind)CURR_ELEMENT).down());
			}
		});
		//-------------------------------------------------------
		if(NVModel.CURR_ELEMENT != null) {
			// Same assignment as above, with a cast to ISwitch that throws ClassCastException if
			// the element is not a switch.
			CURR_ELEMENT = (ISwitch) NVModel.CURR_ELEMENT;
		}
		//-------------------------------------------------------
		NexoTalk.startSingleUpdate((ISwitch)CURR_ELEMENT);
	}
	
	//*********************************************************************
	static int frame = 6;
	/**
	 * Animation mode: 1 rising, 2 lowering, 3 stopped. Each loop runs only while this still holds
	 * its own mode, so assigning another value ends the running loop after at most one 200 ms
	 * sleep.
	 */
	static int CURR_ANIM = 3;
	/**
	 * Holds a single permit that an animation thread keeps for the whole life of its loop.
	 */
	static Semaphore ANIM_SEM;
	
	/**
	 * Sets the mode first so any running loop sees the change and releases the permit this new
	 * thread is waiting for. Starting from frame 6, the posted frames are 6, 5, … 0, then 12, 11
	 * and so on.
	 */
	public static void animRising() {
		CURR_ANIM = 1;
		new Thread() {
			@Override
			public void run() {
				try {
					ANIM_SEM.acquire();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				while(CURR_ANIM == 1) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					NexoVision.handler.post(new Runnable() {
						@Override
						public void run() {
							// Mode is checked again on the UI side so a frame queued just before
							// the mode changed is not drawn.
							if(CURR_ANIM == 1) SCBlindImageView_Window.setValue(frame--);
						}
					});
					// The wrap is tested on this thread while the decrement runs in the posted
					// runnable, so frame can be briefly -1 before it resets to 12.
					if (frame < 0) frame=12;
				}
				// Lets the next waiting animation thread begin its loop.
				ANIM_SEM.release();
			}
		}.start();
	}
	
	/**
	 * Lowering animation: the same loop as animRising, but counting up from 0 to 12 and wrapping
	 * back to 0.
	 */
	public static void animLowering() {
		CURR_ANIM = 2;
		new Thread() {
			@Override
			public void run() {
				try {
					ANIM_SEM.acquire();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				while(CURR_ANIM == 2) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					NexoVision.handler.post(new Runnable() {
						@Override
						public void run() {
							if(CURR_ANIM == 2) SCBlindImageView_Window.setValue(frame++);
						}
					});
					if (frame>12) frame=0;
				}
				ANIM_SEM.release();
			}
		}.start();
	}
	
	/**
	 * Waits for any rising or lowering loop to exit before posting the reset, so a late frame from
	 * that loop cannot overwrite the stopped picture.
	 */
	public static void animStopped() {
		CURR_ANIM = 3;
		new Thread() {
			@Override
			public void run() {
				try {
					ANIM_SEM.acquire();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				NexoVision.handler.post(new Runnable() {
					@Override
					public void run() {
						// Resetting frame inside the posted runnable means the next rising or
						// lowering animation starts from frame 6.
						frame=6;
						if(CURR_ANIM == 3) SCBlindImageView_Window.setValue(frame);
					}
				});
				ANIM_SEM.release();
			}
		}.start();
	}
	
	//*********************************************************************
	public void changeTitleLabelProjectName(String projectName)	{
		// Window title is the app name, a colon, and the project name, e.g. "App: house".
		String newTitle =getString(R.string.APP_NAME)+": " +projectName;
		getWindow().setTitle(newTitle);
	}

	//*********************************************************************
	@Override
	public void onResume() {
		super.onResume();
		//-------------------------------------------------------
		this.changeTitleLabelProjectName(NexoVision.getProjectFileName());
	}
	
	//*********************************************************************
	@Override
	public void onDestroy() {
		// Order matters: the single-element poll is stopped and waited for before the general
		// update of the page elements is restarted.
		NexoTalk.stopSingleUpdate();
		NexoTalk.waitForSingleUpdate();
		NexoTalk.startUpdate(NexoVision.getCurrElements(), 0);
		NexoTalk.startAwakeTransmission();
		NexoTalk.removeNexoTalkListener(this);
		// A rising or lowering animation ends with the screen.
		CURR_ANIM = 3;
		//-------------------------------------------------------
		Fragment frag = NexoVision.mMyPagerAdapter.getFragment(NexoVision.mViewPager.getCurrentItem());
		if(frag != null) {
			new AsyncBackgroundLoader(frag, 0, 1).execute();
			NexoVision.refreshCurrFragments(false);
		}
		super.onDestroy();
	}
	
	//*********************************************************************
	@Override
	public void onStatusUpdate(IElement el, boolean finish) {
		// Reference comparison: updates for any other element, or an equal copy, are ignored.
		if(el == CURR_ELEMENT) {
			if(((Blind)el).isRising()){
				// A new thread starts only on a change of state, so repeated updates with the same
				// state do not pile up waiting threads.
				if(CURR_ANIM !=1){
					animRising();
					SCBlindImageView_Window.clearGesturePath();
				}
				// Label text is set through the handler rather than directly.
				NexoVision.handler.post(new Runnable() {
					@Override
					public void run() {
						scblind_middlelabel2.setText(getString(R.string.Resource_Blind_StateName1));
					}
				});
			}
			else if(((Blind)el).isLowering()){
				if(CURR_ANIM !=2){
					animLowering();
					SCBlindImageView_Window.clearGesturePath();
				}
				NexoVision.handler.post(new Runnable() {
					@Override
					public void run() {
						scblind_middlelabel2.setText(getString(R.string.Resource_Blind_StateName2));
					}
				});
			}else{
				if(CURR_ANIM !=3){
					animStopped();
					SCBlindImageView_Window.clearGesturePath();
				}
				NexoVision.handler.post(new Runnable() {
					@Override
					public void run() {
						scblind_middlelabel2.setText(getString(R.string.Resource_Blind_StateName3));
					}
				});
			}
			// While the view group does not report a touch held down, any drawn gesture path is
			// cleared.
			if(SCBlindViewGroup.isDown() == false){
				SCBlindImageView_Window.clearGesturePath();
			}
		}
	}
	//*********************************************************************
	@Override
	public void onImportEnd(ArrayList<Integer> types) {
	}
	@Override
	public void onImport(int type, int iterator) {
	}
	@Override
	public void connectionStatus(boolean connected) {
	}
}
