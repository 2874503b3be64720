/*
 * Shows a logic element's recorded last events under a heading, with a state label saying whether
 * any events exist. The Clear button empties the element's event list and resets both texts. No
 * status poll is started here and onStatusUpdate takes no action, so the list is filled once in
 * onCreate. onDestroy restarts the general update and reloads the visible page fragment.
 */
package eu.brirevel.android.nexovision.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.brirevel.android.nexovision.communication.NexoTalk;
import eu.brirevel.android.nexovision.model.IElement;
import eu.brirevel.android.nexovision.model.Logic;
import eu.brirevel.android.nexovision.model.NVModel;

import java.util.ArrayList;
import java.util.Iterator;

public class SwitchControl_Logic extends Activity implements NexoTalk.NexoTalkListener {
	private TextView sclogic_events_list;
	/**
	 * Static, so a later onCreate with no NVModel.CURR_ELEMENT reuses the element shown last.
	 */
	private static IElement CURR_ELEMENT;
	private TextView sclogic_toplabel2;
	private TextView sclogic_middlelabel2;

	//*********************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.switchcontrol_logic);
		//-------------------------------------------------------
		NexoTalk.addNexoTalkListener(this);
		//-------------------------------------------------------
		sclogic_toplabel2 = (TextView) findViewById(R.id.sclogic_toplabel2);
		// Name comes from NVModel's current element, or from the static element if that is null.
		sclogic_toplabel2.setText((NVModel.CURR_ELEMENT != null ? NVModel.CURR_ELEMENT : CURR_ELEMENT).getName());
		//-------------------------------------------------------
		sclogic_middlelabel2 = (TextView) findViewById(R.id.sclogic_middlelabel2);
		sclogic_middlelabel2.setText("?");
		//-------------------------------------------------------
		if(NVModel.CURR_ELEMENT != null) {
			// Must run before the events are read below, which cast this field to Logic.
			CURR_ELEMENT = NVModel.CURR_ELEMENT;
		}
		//-------------------------------------------------------
		sclogic_events_list = (TextView) findViewById(R.id.sclogic_events_list);
		// With events, the list is the heading plus one line per event, e.g. two events "a" and
		// "b" give heading, "a", "b" on three lines; with none it is the heading and "---".
		if(((Logic)CURR_ELEMENT).getLastEvents().size() >0) {
			sclogic_events_list.setText(getString(R.string.SWCLogicActivity_ListLabel));
			Iterator<String> itre = ((Logic)CURR_ELEMENT).getLastEvents().iterator();
			while(itre.hasNext())
			{
				sclogic_events_list.append("\n" + itre.next());
			}
			//-------------------------------------------
			sclogic_middlelabel2.setText(getString(R.string.Resource_Logic_StateName1));
		}
		else {
			sclogic_events_list.setText(getString(R.string.SWCLogicActivity_ListLabel) + "\n" +"---");
			sclogic_middlelabel2.setText(getString(R.string.Resource_Logic_StateName2));
		}
		//-------------------------------------------------------
		Button SCLogicButton_Clear = (Button) findViewById(R.id.SCLogicButton_Clear);
		SCLogicButton_Clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((Logic)CURR_ELEMENT).clearLastEvents();
				sclogic_events_list.setText(getString(R.string.SWCLogicActivity_ListLabel) + "\n" +"---");
				sclogic_middlelabel2.setText(getString(R.string.Resource_Logic_StateName2));
			}
		});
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
		// No single-element poll was started here, so only the general page update is restarted.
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
		// Matching updates are received but nothing on screen changes.
		if(el == CURR_ELEMENT) {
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
