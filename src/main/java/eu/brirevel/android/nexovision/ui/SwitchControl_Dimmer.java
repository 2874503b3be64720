/*
 * Drives a dimmer control screen around a rotary knob limited to 0–100. Turning the knob sends
 * on(value) or off() for the current element. Status updates for that element refresh the state
 * label and move the knob back to the reported value. onCreate starts a single-element status
 * poll, and onDestroy stops it, waits for it to finish, restarts the general update and reloads
 * the visible page fragment.
 */
package eu.brirevel.android.nexovision.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.TextView;

import eu.brirevel.android.nexovision.communication.NexoTalk;
import eu.brirevel.android.nexovision.model.Dimmer;
import eu.brirevel.android.nexovision.model.IElement;
import eu.brirevel.android.nexovision.model.ISwitch;
import eu.brirevel.android.nexovision.model.NVModel;

import java.util.ArrayList;

public class SwitchControl_Dimmer extends Activity implements NexoTalk.NexoTalkListener {
	/**
	 * Static, so a later onCreate with no NVModel.CURR_ELEMENT falls back to the element shown
	 * last.
	 */
	private static IElement CURR_ELEMENT;
	private RotaryKnobViewU jogView;
	private TextView scdimmer_toplabel2;
	private TextView scdimmer_middlelabel2;
	/**
	 * False until the first status update has set the knob; that first setValue call passes true,
	 * and later ones pass false.
	 */
	private boolean ONCE_DONE = false;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.switchcontrol_dimmer);
		//-------------------------------------------------------
		NexoTalk.addNexoTalkListener(this);
		//-------------------------------------------------------
		scdimmer_toplabel2 = (TextView) findViewById(R.id.scdimmer_toplabel2);
		// Name comes from NVModel's current element, or from the static element if that is null.
		scdimmer_toplabel2.setText((NVModel.CURR_ELEMENT != null ? NVModel.CURR_ELEMENT : CURR_ELEMENT).getName());
		//-------------------------------------------------------
		scdimmer_middlelabel2 = (TextView) findViewById(R.id.scdimmer_middlelabel2);
		scdimmer_middlelabel2.setText("?");
		//-------------------------------------------------------
		jogView = (RotaryKnobViewU) findViewById(R.id.jogView);
		jogView.initialize(" %", 0, true);
		jogView.setBorderValues(0, 100);
		jogView.setKnobListener(new RotaryKnobViewU.RotaryKnobListener()
		{
			@Override
			public void onKnobChanged(int val, boolean on_off)
			{
				// The knob range is 0 to 100 (set above). A value of 0 sends off() rather than
				// on(0).
				// The knob value is compared with the high byte of state 0; for example a state of
				// 0x3200 gives 50. The action is sent only if they differ, so echoing a status
				// back to the knob does not send a new command.
				if(val != (((Dimmer)CURR_ELEMENT).getState(0) >> 8)) {
					if(val == 0) {
						NexoTalk.sendActionAndUpdate((ISwitch)CURR_ELEMENT, ((Dimmer)CURR_ELEMENT).off());
					} else {
						NexoTalk.sendActionAndUpdate((ISwitch)CURR_ELEMENT, ((Dimmer)CURR_ELEMENT).on(val));
					}
				}
			}
		});
		//-------------------------------------------------------
		if(NVModel.CURR_ELEMENT != null) {
			CURR_ELEMENT = NVModel.CURR_ELEMENT;
		}
		//-------------------------------------------------------
		NexoTalk.startSingleUpdate((ISwitch)CURR_ELEMENT);
	}

	//*********************************************************************
	public void changeTitleLabelProjectName(String projectName)	{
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
		// The single poll is stopped and waited for before the general page update is restarted,
		// then the listener is removed so no more updates reach this screen.
		NexoTalk.stopSingleUpdate();
		NexoTalk.waitForSingleUpdate();
		NexoTalk.startUpdate(NexoVision.getCurrElements(), 0);
		NexoTalk.startAwakeTransmission();
		NexoTalk.removeNexoTalkListener(this);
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
		// Null updates are skipped before getName is called for the log line.
		if (el != null){
			Log.e("SwitchControl_Dimmer", "onStatusUpdate("+el.getName()+")");
			if(el == CURR_ELEMENT) {
			    // Kept final so the posted runnables can read it; it is shown as a percentage and
			    // passed to the knob.
			    final Integer value = ((Dimmer)el).getValue();
			    // Zero shows the off state name alone; any other value, e.g. 40, shows the on
			    // state name followed by " (<value label>: 40%)".
			    if(value == 0) {
			    	NexoVision.handler.post(new Runnable() {
						@Override
						public void run() {
							scdimmer_middlelabel2.setText(getString(R.string.Resource_Dimmer_StateName2));
							//******************************
							if(ONCE_DONE == true) jogView.setValue(value, false);
							else {
								jogView.setValue(value, true);
								ONCE_DONE = true;
							}
						}
			    	});
			    } else {
				    NexoVision.handler.post(new Runnable() {
						@Override
						public void run() {
							scdimmer_middlelabel2.setText(getString(R.string.Resource_Dimmer_StateName1) + " (" + getString(R.string.SWCDimmerActivity_StateValueLabel)+ ": "
									+ value + "%)");
							//******************************
							if(ONCE_DONE == true) jogView.setValue(value, false);
							else {
								jogView.setValue(value, true);
								ONCE_DONE = true;
							}
						}
				    });
			    }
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
