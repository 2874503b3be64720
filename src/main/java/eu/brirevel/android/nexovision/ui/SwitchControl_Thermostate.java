/*
 * Shows a control screen for a single thermostat element and keeps it in sync with the device.
 * onCreate picks the element from NVModel.CURR_ELEMENT, or else from the static field kept from an
 * earlier screen. It sets up the rotary knob with the element's bounds and starts a single-element
 * update through NexoTalk. Knob changes are sent back as activate or deactivate actions. Status
 * updates for that element arrive in onStatusUpdate, which posts label and knob changes through
 * NexoVision.handler. onDestroy stops the single update, restarts the general update and reloads
 * the visible fragment.
 */
package eu.brirevel.android.nexovision.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.TextView;

import eu.brirevel.android.nexovision.communication.NexoTalk;
import eu.brirevel.android.nexovision.model.IElement;
import eu.brirevel.android.nexovision.model.ISwitch;
import eu.brirevel.android.nexovision.model.NVModel;
import eu.brirevel.android.nexovision.model.Thermostat;

import java.util.ArrayList;

public class SwitchControl_Thermostate extends Activity implements NexoTalk.NexoTalkListener {

	private TextView scthermostate_toplabel2;
	private TextView scthermostate_middlelabel2;

	private RotaryKnobViewU jogView;

	/**
	 * Becomes true after the first status update is shown, so only that first setValue call passes
	 * true as its third argument and later calls pass false.
	 */
	private boolean ONCE_DONE = false;

	/**
	 * Static so it survives this activity; when NVModel.CURR_ELEMENT is null on a later create,
	 * this keeps the last element shown. One of the two must be non-null, else getName throws.
	 */
	private static IElement CURR_ELEMENT = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.switchcontrol_thermostate);
		NexoTalk.addNexoTalkListener(this);

		// Top label (element name):
		scthermostate_toplabel2 = (TextView) this.findViewById(R.id.scthermostate_toplabel2);
		// With no current element in NVModel, the static element of the last screen is shown.
		scthermostate_toplabel2.setText((NVModel.CURR_ELEMENT != null ? NVModel.CURR_ELEMENT : CURR_ELEMENT).getName());

		// Middle label:
		scthermostate_middlelabel2 = (TextView) this.findViewById(R.id.scthermostate_middlelabel2);
		scthermostate_middlelabel2.setText("?");

		// CURR_ELEMENT must be set before the knob bounds and listener use it below.
		if (NVModel.CURR_ELEMENT != null) {
			CURR_ELEMENT = NVModel.CURR_ELEMENT;
		}

		this.jogView = (RotaryKnobViewU) this.findViewById(R.id.jogView);
		this.jogView.initialize(" " + this.getString(R.string.SWCThermostatActivity_StateValueUnit), 1, false);
		// Assumes the element is a Thermostat; bounds are truncated by intValue, so a min of 5.5
		// gives 5.
		this.jogView.setBorderValues(((Thermostat) CURR_ELEMENT).getMin().intValue(), ((Thermostat) CURR_ELEMENT).getMax().intValue());

		this.jogView.setKnobListener(new RotaryKnobViewU.RotaryKnobListener() {
			@Override
			public void onKnobChanged(int arg, boolean state) {
				// State true sends activate with the knob value; state false sends deactivate and
				// ignores arg.
				NexoTalk.sendActionAndUpdate((ISwitch) CURR_ELEMENT, (state ? ((Thermostat) CURR_ELEMENT).activate(arg) : ((Thermostat) CURR_ELEMENT).deactivate()));
			}
		});

		if (NVModel.CURR_ELEMENT != null) {
			CURR_ELEMENT = NVModel.CURR_ELEMENT;
		}

		// Starts polling of this one element; the results reach onStatusUpdate below.
		NexoTalk.startSingleUpdate((ISwitch) CURR_ELEMENT);

	}

	
    public void changeTitleLabelProjectName(String projectName) {
    	this.getWindow().setTitle(getString(R.string.APP_NAME) + ": " + projectName);
    }
   

	@Override
    public void onResume() {
    	super.onResume();
    	
    	changeTitleLabelProjectName(NexoVision.getProjectFileName());      

    }
    
	
	
    @Override
    public void onDestroy() {
		// The single update is stopped and waited for before the general update for the current
		// elements starts again, and the listener is removed afterwards.
		NexoTalk.stopSingleUpdate(); NexoTalk.waitForSingleUpdate(); 
		NexoTalk.startUpdate(NexoVision.getCurrElements(),0);
		NexoTalk.startAwakeTransmission();
		NexoTalk.removeNexoTalkListener(this);

		// Reloads the fragment on the currently shown pager page, since this screen may have
		// changed element states.
		Fragment frag = NexoVision.mMyPagerAdapter.getFragment(NexoVision.mViewPager.getCurrentItem());
		if (frag != null) {
			new AsyncBackgroundLoader(frag, 0, 1).execute();
      NexoVision.refreshCurrFragments(false);
		}    	
    	

    	
		super.onDestroy();
    }

    
	@Override
	public void connectionStatus(boolean status) {
		// Not implemented
	}

	@Override
	public void onImportEnd(ArrayList<Integer> statuses) {
		
	}

	@Override
	public void onImport(int element_idx, int progress) {
		
		
	}	

	@Override
	public void onStatusUpdate(IElement el, boolean make_refresh) {
		// Compares object identity, so only the exact instance held in CURR_ELEMENT is handled.
		if (el == CURR_ELEMENT) {

			final boolean active = ((Thermostat) el).isActive();
			final boolean on = ((Thermostat) el).isOn();
			final Float value = ((Thermostat) el).getValue();
			
			Log.e("SC_Thermostate.onStatusUpdate()", "active = "+active);
			Log.e("SC_Thermostate.onStatusUpdate()", "on = "+on);
			Log.e("SC_Thermostate.onStatusUpdate()", "value = "+value);

			// Three cases: active and on shows the first state name with the value; active and off
			// shows the second; inactive shows only the third name. UI changes are posted through
			// the handler.
			if (active) {
				if (on) {

					NexoVision.handler.post(new Runnable() {
						public void run() {
							scthermostate_middlelabel2.setText(getString(R.string.Resource_Thermostat_StateName1) + " (" + getString(R.string.SWCThermostatActivity_StateValueLabel) + ": " + value + getString(R.string.SWCThermostatActivity_StateValueUnit) + ")");
							if (ONCE_DONE) {
								// The float value is truncated for the knob, e.g. 21.7 becomes 21.
								jogView.setValue((int) value.floatValue(), true, false, true);
							}
							else {
								jogView.setValue((int) value.floatValue(), true, true, true);
								ONCE_DONE = true;
							}
						}
					});

				} else {
					
					NexoVision.handler.post(new Runnable() {
						public void run() {
							scthermostate_middlelabel2.setText(getString(R.string.Resource_Thermostat_StateName2) + " (" + getString(R.string.SWCThermostatActivity_StateValueLabel) + ": " + value + getString(R.string.SWCThermostatActivity_StateValueUnit) + ")");
							if (ONCE_DONE) {
								jogView.setValue((int) value.floatValue(), true, false, false);
							}
							else {
								jogView.setValue((int) value.floatValue(), true, true, false);
								ONCE_DONE = true;
							}
						}
					});

				}
			} else {
				
				NexoVision.handler.post(new Runnable() {
					public void run() {
						scthermostate_middlelabel2.setText(getString(R.string.Resource_Thermostat_StateName3));
						if (ONCE_DONE) {
							// The inactive case uses the shorter setValue overload with the second
							// argument false.
							jogView.setValue((int) value.floatValue(), false, false);
						}
						else {
							jogView.setValue((int) value.floatValue(), false, true);
							ONCE_DONE = true;
						}
					}
				});

			}
		}
	}

}
