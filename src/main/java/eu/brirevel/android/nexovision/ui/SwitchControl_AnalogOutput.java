/*
 * Screen for one analog output. It shows the element's name and state, and a rotary knob limited
 * to 0..100 percent switches the output on at a level or off. onCreate registers with NexoTalk,
 * remembers the element in a static field and starts a single-element update. onStatusUpdate
 * receives the polled state and posts label and knob changes to NexoVision.handler. onDestroy
 * undoes this and resumes the general update of the current page's elements.
 */
package eu.brirevel.android.nexovision.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import eu.brirevel.android.nexovision.communication.NexoTalk;
import eu.brirevel.android.nexovision.model.AnalogOutput;
import eu.brirevel.android.nexovision.model.IElement;
import eu.brirevel.android.nexovision.model.ISwitch;
import eu.brirevel.android.nexovision.model.NVModel;

import java.util.ArrayList;

public class SwitchControl_AnalogOutput extends Activity implements NexoTalk.NexoTalkListener {

	/**
	 * Static, so a later creation with NVModel.CURR_ELEMENT null still has an element. The knob
	 * callback and the status filter both read it.
	 */
	private static IElement CURR_ELEMENT = null;    
    private TextView scanalogoutput_toplabel2;
    private TextView scanalogoutput_middlelabel2;
    private RotaryKnobViewU jogView;
	/**
	 * False until the first status reaches the knob. That first call passes true as setValue's
	 * third argument, and later calls pass false.
	 */
	private boolean ONCE_DONE = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.switchcontrol_analogoutput);

        NexoTalk.addNexoTalkListener(this);

        scanalogoutput_toplabel2 = (TextView) findViewById(R.id.scanalogoutput_toplabel2);
        // With no current element in NVModel, the static element of the last screen is shown.
        scanalogoutput_toplabel2.setText((NVModel.CURR_ELEMENT != null ? NVModel.CURR_ELEMENT : CURR_ELEMENT).getName());
        scanalogoutput_middlelabel2 = (TextView) findViewById(R.id.scanalogoutput_middlelabel2);
        // "?" stays until the first status for this element arrives.
        scanalogoutput_middlelabel2.setText("?");
        if (NVModel.CURR_ELEMENT != null) {
        	CURR_ELEMENT = NVModel.CURR_ELEMENT;
		}
        
        jogView = (RotaryKnobViewU) findViewById(R.id.jogView);
        jogView.initialize(" %", 0, false);
        jogView.setBorderValues(0, 100);
        jogView.setKnobListener(new RotaryKnobViewU.RotaryKnobListener() {
			
			@Override
			public void onKnobChanged(int knobValue, boolean on) {
				// Each knob change sends one command, on at the knob value or off. CURR_ELEMENT is
				// cast when the callback runs, so it must be an AnalogOutput by then.
				if (on)
					NexoTalk.sendActionAndUpdate((ISwitch)CURR_ELEMENT, ((AnalogOutput)CURR_ELEMENT).on(knobValue));
				else
					NexoTalk.sendActionAndUpdate((ISwitch)CURR_ELEMENT, ((AnalogOutput)CURR_ELEMENT).off());
			}
		});
    	
    	if (NVModel.CURR_ELEMENT != null) {
			CURR_ELEMENT = (ISwitch)NVModel.CURR_ELEMENT;
		}
        
        // Polls only this element while the screen is open.
        NexoTalk.startSingleUpdate((ISwitch)CURR_ELEMENT);
    }
    
    public void changeTitleLabelProjectName(String projectName) {
    	getWindow().setTitle(getString(R.string.APP_NAME)+": "+projectName);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        this.changeTitleLabelProjectName(NexoVision.getProjectFileName());
    }

    @Override
    public void onDestroy() {
    	// The single-element update is stopped and waited on before the general update for
    	// NexoVision.getCurrElements() is started.
    	NexoTalk.stopSingleUpdate();
    	NexoTalk.waitForSingleUpdate();
    	NexoTalk.startUpdate(NexoVision.getCurrElements(), 0);
    	NexoTalk.startAwakeTransmission();
    	NexoTalk.removeNexoTalkListener(this);
    	// Reloads the pager's visible fragment so it reflects any change made here.
    	Fragment frag = NexoVision.mMyPagerAdapter.getFragment(NexoVision.mViewPager.getCurrentItem());
        if (frag != null) {
        	new AsyncBackgroundLoader(frag, 0, 1).execute();
		    NexoVision.refreshCurrFragments(false);
        }
        super.onDestroy();
    }
    
	@Override
	public void onStatusUpdate(final IElement element, boolean finished) {
		// Identity comparison, so statuses of every other element are ignored.
		if (element == CURR_ELEMENT) {
			final boolean on = ((AnalogOutput)element).isOn();
			final Integer value = ((AnalogOutput)element).getValue();
        	if (on) {
        		// The status may arrive off the UI thread, so views are changed only inside
        		// runnables posted to NexoVision.handler.
        		NexoVision.handler.post(new Runnable() {				
		 			@Override
		 			public void run() {
		 				scanalogoutput_middlelabel2.setText(getString(R.string.Resource_AnalogOutput_StateName1)+" ("+getString(R.string.SWCAnalogOutputActivity_StateValueLabel)+": "+value+"%)");
		 				if (ONCE_DONE) jogView.setValue(value, true, false);
		 				else { jogView.setValue(value, true, true);
							ONCE_DONE = true;
						}
		 			}
 		   		});
            } else {
            	NexoVision.handler.post(new Runnable() {				
		 			@Override
		 			public void run() {
		 				scanalogoutput_middlelabel2.setText(getString(R.string.Resource_AnalogOutput_StateName2));
		 				if (ONCE_DONE) jogView.setValue(value, false, false);
		 				else { jogView.setValue(value, false, true);
		 						ONCE_DONE = true; 
		 					 }
		 			}
 		   		});
            }
        }
	}
	
	@Override
	public void onImport(int counter, int estimated) {}
	@Override
	public void onImportEnd(ArrayList<Integer> failedList) {}
	@Override
	public void connectionStatus(boolean isConnected) {}
}
