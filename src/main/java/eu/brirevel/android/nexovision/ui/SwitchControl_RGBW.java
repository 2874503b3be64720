/*
 * Activity screen that controls one RGBW light element: three sliders edit the red, green and blue
 * channels of a working colour, ten preset boxes store and recall colours in the shared
 * NexoVision.RGBWColors array, and buttons send on, off and set actions through NexoTalk. On
 * create it registers as a NexoTalk listener and starts single-element updates for the current
 * element. Each status update for that element is posted to NexoVision.handler before it touches
 * any views. The first update seeds the sliders and the static r, g, b channels, which the slider
 * listeners, applyColor and the SET button also read or write. On destroy it stops the single
 * update, restarts the general update and refreshes the visible pager fragment.
 */
package eu.brirevel.android.nexovision.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.brirevel.android.nexovision.communication.NexoTalk;
import eu.brirevel.android.nexovision.model.IElement;
import eu.brirevel.android.nexovision.model.ISwitch;
import eu.brirevel.android.nexovision.model.NVModel;
import eu.brirevel.android.nexovision.model.RGBW;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * Slider moves and preset picks change CURR_COL and r, g, b; SET reads r, g, b; device reports
 * reach the views only through onStatusUpdate.
 */
public class SwitchControl_RGBW extends Activity implements NexoTalk.NexoTalkListener {
	private TextView  scrgbw_toplabel2;
	private TextView  scrgbw_middlelabel2;
	private ColorBoxViewU ColorBoxViewLR;
	private ColorBoxViewU ColorBoxView0;
	private ColorBoxViewU ColorBoxView1;
	private ColorBoxViewU ColorBoxView2;
	private ColorBoxViewU ColorBoxView3;
	private ColorBoxViewU ColorBoxView4;
	private ColorBoxViewU ColorBoxView5;
	private ColorBoxViewU ColorBoxView6;
	private ColorBoxViewU ColorBoxView7;
	private ColorBoxViewU ColorBoxView8;
	private ColorBoxViewU ColorBoxView9;
	/**
	 * Stays false until the first status update for CURR_ELEMENT has been handled; it picks the
	 * seeding branch in onStatusUpdate over the plain refresh branch.
	 */
	private boolean ONCE_DONE = false;
	/**
	 * Working colour, black at start; slider gradients and the ColorBoxViewLR preview follow it,
	 * and a preset box request stores it.
	 */
	private int CURR_COL = Color.BLACK;
	
	/**
	 * Static, so it keeps the last element across instances and is the fallback when
	 * NVModel.CURR_ELEMENT is null.
	 */
	private static IElement CURR_ELEMENT;
	
	public static SeekBar SCRGBWSeekBar_Red;
	public static SeekBar SCRGBWSeekBar_Green;
	public static SeekBar SCRGBWSeekBar_Blue;
	
	public static int curr_state = 3;
	/**
	 * Channel values, each in 0..255 as bounded by the sliders' border values; written by the
	 * slider listeners, applyColor and the first status update, and sent by SET.
	 */
	public static int r = 0, g = 0, b = 0;
	public static int rr = 0, rg = 0, rb = 0;

	private SliderViewU jogView1, jogView2, jogView3;

	
	public static Semaphore CMD_SEM;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.switchcontrol_rgbw);
		NexoTalk.addNexoTalkListener(this);
		// A semaphore made with zero permits and released once holds exactly one available permit.
		CMD_SEM = new Semaphore(0);
		CMD_SEM.release();
	    

				//* Acquire layout components *//
				scrgbw_toplabel2 = (TextView) findViewById(R.id.scrgbw_toplabel2);
				// Uses NVModel.CURR_ELEMENT when set, else the element kept from an earlier
				// instance; if both are null getName throws.
				scrgbw_toplabel2.setText((NVModel.CURR_ELEMENT != null ? NVModel.CURR_ELEMENT : CURR_ELEMENT).getName());
				scrgbw_middlelabel2 = (TextView) findViewById(R.id.scrgbw_middlelabel2);
				// Shows "?" until the first status update replaces it.
				scrgbw_middlelabel2.setText("?");


				if(NVModel.CURR_ELEMENT!=null) CURR_ELEMENT = NVModel.CURR_ELEMENT;
				
				
				// Style 1 preview box that shows CURR_COL; its listener ignores both events.
				ColorBoxViewLR = (ColorBoxViewU) findViewById(R.id.ColorBoxViewLR);
				ColorBoxViewLR.setStyle(1);
				ColorBoxViewLR.initialize();
				ColorBoxViewLR.setValue(CURR_COL);
				ColorBoxViewLR.setColorBoxListener(new ColorBoxViewU.ColorBoxListener() {
					public void onColorBoxChanged(int arg){
					}
					public void onColorBoxRequest(){
					}
				});

				
				// Each preset box works the same way: a change event loads its colour into the
				// sliders through applyColor, and a request event overwrites the box and its slot
				// in NexoVision.RGBWColors with CURR_COL.
				ColorBoxView0 = (ColorBoxViewU) findViewById(R.id.ColorBoxView0);
				ColorBoxView0.initialize();
				ColorBoxView0.setValue(NexoVision.RGBWColors[0]);
				ColorBoxView0.setColorBoxListener(new ColorBoxViewU.ColorBoxListener() {
					@Override
					public void onColorBoxChanged(int arg) {
						applyColor(arg);
					}
					public void onColorBoxRequest(){
							ColorBoxView0.setValue(CURR_COL);
							NexoVision.RGBWColors[0] = CURR_COL;
					}
				});

				
				// Same pattern as box 0, bound to slot 1 of the shared colour array.
				ColorBoxView1 = (ColorBoxViewU) findViewById(R.id.ColorBoxView1);
				ColorBoxView1.initialize();						
				ColorBoxView1.setValue(NexoVision.RGBWColors[1]);
				ColorBoxView1.setColorBoxListener(new ColorBoxViewU.ColorBoxListener() {
					@Override
					public void onColorBoxChanged(int arg) {
						applyColor(arg);
					}
					public void onColorBoxRequest(){
						ColorBoxView1.setValue(CURR_COL);
						NexoVision.RGBWColors[1] = CURR_COL;
					}
				});	
			
				ColorBoxView2 = (ColorBoxViewU) findViewById(R.id.ColorBoxView2);
				ColorBoxView2.initialize();						
				ColorBoxView2.setValue(NexoVision.RGBWColors[2]);
				ColorBoxView2.setColorBoxListener(new ColorBoxViewU.ColorBoxListener() {
					@Override
					public void onColorBoxChanged(int arg) {
						applyColor(arg);
					}
					public void onColorBoxRequest(){
						ColorBoxView2.setValue(CURR_COL);
						NexoVision.RGBWColors[2] = CURR_COL;
					}
				});
				
				ColorBoxView3 = (ColorBoxViewU) findViewById(R.id.ColorBoxView3);
				ColorBoxView3.initialize();						
				ColorBoxView3.setValue(NexoVision.RGBWColors[3]);
				ColorBoxView3.setColorBoxListener(new ColorBoxViewU.ColorBoxListener() {
					@Override
					public void onColorBoxChanged(int arg) {
						applyColor(arg);
					}
					public void onColorBoxRequest(){
						ColorBoxView3.setValue(CURR_COL);
						NexoVision.RGBWColors[3] = CURR_COL;
					}
				});

				ColorBoxView4 = (ColorBoxViewU) findViewById(R.id.ColorBoxView4);
				ColorBoxView4.initialize();						
				ColorBoxView4.setValue(NexoVision.RGBWColors[4]);
				ColorBoxView4.setColorBoxListener(new ColorBoxViewU.ColorBoxListener() {
					@Override
					public void onColorBoxChanged(int arg) {
						applyColor(arg);
					}
					public void onColorBoxRequest(){
						ColorBoxView4.setValue(CURR_COL);
						NexoVision.RGBWColors[4] = CURR_COL;
					}
				});

				ColorBoxView5 = (ColorBoxViewU) findViewById(R.id.ColorBoxView5);
				ColorBoxView5.initialize();						
				ColorBoxView5.setValue(NexoVision.RGBWColors[5]);
				ColorBoxView5.setColorBoxListener(new ColorBoxViewU.ColorBoxListener() {
					@Override
					public void onColorBoxChanged(int arg) {
						applyColor(arg);
					}
					public void onColorBoxRequest(){
						ColorBoxView5.setValue(CURR_COL);
						NexoVision.RGBWColors[5] = CURR_COL;
					}
				});

				ColorBoxView6 = (ColorBoxViewU) findViewById(R.id.ColorBoxView6);
				ColorBoxView6.initialize();						
				ColorBoxView6.setValue(NexoVision.RGBWColors[6]);
				ColorBoxView6.setColorBoxListener(new ColorBoxViewU.ColorBoxListener() {
					@Override
					public void onColorBoxChanged(int arg) {
						applyColor(arg);
					}
					public void onColorBoxRequest(){
						ColorBoxView6.setValue(CURR_COL);
						NexoVision.RGBWColors[6] = CURR_COL;
					}
				});
				
				ColorBoxView7 = (ColorBoxViewU) findViewById(R.id.ColorBoxView7);
				ColorBoxView7.initialize();						
				ColorBoxView7.setValue(NexoVision.RGBWColors[7]);
				ColorBoxView7.setColorBoxListener(new ColorBoxViewU.ColorBoxListener() {
					@Override
					public void onColorBoxChanged(int arg) {
						applyColor(arg);
					}
					public void onColorBoxRequest(){
						ColorBoxView7.setValue(CURR_COL);
						NexoVision.RGBWColors[7] = CURR_COL;
					}
				});
				ColorBoxView8 = (ColorBoxViewU) findViewById(R.id.ColorBoxView8);
				ColorBoxView8.initialize();						
				ColorBoxView8.setValue(NexoVision.RGBWColors[8]);
				ColorBoxView8.setColorBoxListener(new ColorBoxViewU.ColorBoxListener() {
					@Override
					public void onColorBoxChanged(int arg) {
						applyColor(arg);
					}
					public void onColorBoxRequest(){
						ColorBoxView8.setValue(CURR_COL);
						NexoVision.RGBWColors[8] = CURR_COL;
					}
				});
				ColorBoxView9 = (ColorBoxViewU) findViewById(R.id.ColorBoxView9);
				ColorBoxView9.initialize();						
				ColorBoxView9.setValue(NexoVision.RGBWColors[9]);
				ColorBoxView9.setColorBoxListener(new ColorBoxViewU.ColorBoxListener() {
					@Override
					public void onColorBoxChanged(int arg) {
						applyColor(arg);
					}
					public void onColorBoxRequest(){
						ColorBoxView9.setValue(CURR_COL);
						NexoVision.RGBWColors[9] = CURR_COL;
					}
				});

				
				
				
				// Each slider runs 0..255 and shows a gradient from its channel at 0 to its
				// channel at 255, with the other two channels taken from CURR_COL.
				jogView1 = (SliderViewU) findViewById(R.id.jogView1);
				jogView1.initialize("", 0,false);
				jogView1.setBorderValues(0,255);
				// With CURR_COL still black, this gradient runs from black to pure red.
				jogView1.setGradientColor(CURR_COL, Color.rgb(255, Color.green(CURR_COL), Color.blue(CURR_COL)));
				jogView1.setSliderListener(new SliderViewU.SliderListener() {
					public void onSliderChanged(int arg,boolean done) {
						// Only the other two sliders' gradients are redrawn, since this slider's
						// own gradient does not depend on its channel; e.g. CURR_COL (10,20,30)
						// and red moved to 200 gives (200,20,30), and the green gradient then
						// spans (200,0,30) to (200,255,30).
						r = arg;CURR_COL = Color.rgb(arg, Color.green(CURR_COL), Color.blue(CURR_COL));
						
						jogView2.setGradientColor(Color.rgb(Color.red(CURR_COL),0,Color.blue(CURR_COL)), Color.rgb(Color.red(CURR_COL),255, Color.blue(CURR_COL)));
						jogView3.setGradientColor(Color.rgb(Color.red(CURR_COL),Color.green(CURR_COL),0), Color.rgb(Color.red(CURR_COL),Color.green(CURR_COL),255));
						ColorBoxViewLR.setValue(CURR_COL);
					}
				});		

				jogView2 = (SliderViewU) findViewById(R.id.jogView2);
				jogView2.initialize("", 0,false);
				jogView2.setBorderValues(0,255);
				jogView2.setGradientColor(CURR_COL, Color.rgb(Color.red(CURR_COL),255, Color.blue(CURR_COL)));
				jogView2.setSliderListener(new SliderViewU.SliderListener() {
					public void onSliderChanged(int arg,boolean done) {
						// Mirrors the red listener for the green channel: g and CURR_COL change,
						// then the red and blue gradients are redrawn.
						g = arg;CURR_COL = Color.rgb(Color.red(CURR_COL),arg, Color.blue(CURR_COL));
						
						jogView1.setGradientColor(Color.rgb(0,Color.green(CURR_COL),Color.blue(CURR_COL)), Color.rgb(255,Color.green(CURR_COL), Color.blue(CURR_COL)));
						jogView3.setGradientColor(Color.rgb(Color.red(CURR_COL),Color.green(CURR_COL),0), Color.rgb(Color.red(CURR_COL),Color.green(CURR_COL),255));
						ColorBoxViewLR.setValue(CURR_COL);
					}
				});		
				
				
				jogView3 = (SliderViewU) findViewById(R.id.jogView3);
				jogView3.initialize("", 0,false);
				jogView3.setBorderValues(0,255);
				jogView3.setGradientColor(CURR_COL, Color.rgb(Color.red(CURR_COL),Color.green(CURR_COL), 255));
				jogView3.setSliderListener(new SliderViewU.SliderListener() {
					public void onSliderChanged(int arg,boolean done) {
						// Mirrors the red listener for the blue channel.
						b = arg;CURR_COL = Color.rgb(Color.red(CURR_COL),Color.green(CURR_COL), arg);
						
						jogView1.setGradientColor(Color.rgb(0,Color.green(CURR_COL),Color.blue(CURR_COL)), Color.rgb(255,Color.green(CURR_COL), Color.blue(CURR_COL)));
						jogView2.setGradientColor(Color.rgb(Color.red(CURR_COL),0,Color.blue(CURR_COL)), Color.rgb(Color.red(CURR_COL),255, Color.blue(CURR_COL)));
						ColorBoxViewLR.setValue(CURR_COL);
					}
				});
				
				
				
				
				//* SCRGBWButton_ON ON-button definition *//
				Button SCRGBWButton_ON = (Button) findViewById(R.id.SCRGBWButton_ON);
				// Each button casts CURR_ELEMENT to ISwitch and RGBW, so a ClassCastException
				// follows if the element is not an RGBW; each calls skipSingleUpdate before
				// sendActionAndUpdate.
				SCRGBWButton_ON.setOnClickListener(new View.OnClickListener() {	
				    public void onClick(View v) {
						NexoTalk.skipSingleUpdate();
						NexoTalk.sendActionAndUpdate((ISwitch)CURR_ELEMENT, ((RGBW)CURR_ELEMENT).on());
				    }
				});

				//* SCRGBWButton_OFF OFF-button definition *//
				Button SCRGBWButton_OFF = (Button) findViewById(R.id.SCRGBWButton_OFF);
				SCRGBWButton_OFF.setOnClickListener(new View.OnClickListener() {	
				    public void onClick(View v) {
				    	NexoTalk.skipSingleUpdate();
				        NexoTalk.sendActionAndUpdate((ISwitch)CURR_ELEMENT, ((RGBW)CURR_ELEMENT).off());
				    }
				});				
				
				//* SCRGBWButton_SET SET-button definition *//
				Button SCRGBWButton_SET = (Button) findViewById(R.id.SCRGBWButton_SET);
				SCRGBWButton_SET.setOnClickListener(new View.OnClickListener() {	
				    public void onClick(View v) {
						NexoTalk.skipSingleUpdate();
						// SET sends the last r, g, b set by the first update, the sliders or a
						// preset, each in 0..255, not the colour reported by the device since.
						NexoTalk.sendActionAndUpdate((ISwitch)CURR_ELEMENT, ((RGBW)CURR_ELEMENT).set(r, g, b));

				    }
				});

				if(NVModel.CURR_ELEMENT!=null) CURR_ELEMENT = NVModel.CURR_ELEMENT;
				// Starts updates for this element alone; onDestroy stops them and resumes the
				// update of NexoVision.getCurrElements().
				NexoTalk.startSingleUpdate((ISwitch)CURR_ELEMENT);				
		
	}

	/**
	 * Splits a packed colour into channels, e.g. 0xFF3366CC gives r 51, g 102, b 204, and makes it
	 * the working colour.
	 */
	private void applyColor(int col){
		r = Color.red(col);
		g = Color.green(col);
		b = Color.blue(col);
		CURR_COL = col;
		
		// setUserValue with false positions the sliders; the gradients below are set here
		// explicitly, not by the slider listeners.
		jogView1.setUserValue(r,false);
		jogView2.setUserValue(g,false);
		jogView3.setUserValue(b,false);
		
		jogView1.setGradientColor(Color.rgb(0,Color.green(CURR_COL),Color.blue(CURR_COL)), Color.rgb(255,Color.green(CURR_COL), Color.blue(CURR_COL)));
		jogView2.setGradientColor(Color.rgb(Color.red(CURR_COL),0,Color.blue(CURR_COL)), Color.rgb(Color.red(CURR_COL),255, Color.blue(CURR_COL)));
		jogView3.setGradientColor(Color.rgb(Color.red(CURR_COL),Color.green(CURR_COL),0), Color.rgb(Color.red(CURR_COL),Color.green(CURR_COL),255));
		ColorBoxViewLR.setValue(CURR_COL);
	}

	/**
	 * Window title reads the APP_NAME string, a colon and a space, then the project name.
	 */
	public void changeTitleLabelProjectName(String projectName){
		getWindow().setTitle( getString(R.string.APP_NAME) + ": " + projectName );		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the title follows the current project file name.
		changeTitleLabelProjectName(NexoVision.getProjectFileName());
	}

	@Override
	public void onDestroy(){
		// The single update is stopped and then waited on, so it has ended before the general
		// update and awake transmission restart.
		NexoTalk.stopSingleUpdate();
		NexoTalk.waitForSingleUpdate();
		
		NexoTalk.startUpdate(NexoVision.getCurrElements(),0);
		NexoTalk.startAwakeTransmission();
		// The listener is removed only after the update hand-over, so status updates can still
		// arrive until this point.
		NexoTalk.removeNexoTalkListener(this);

		//* Refresh focused (=current) Fragment *//
		Fragment frag = NexoVision.mMyPagerAdapter.getFragment(NexoVision.mViewPager.getCurrentItem());
		// The loader runs and fragments refresh only when the pager has a fragment at its current
		// position.
		if(frag!=null) {
			new AsyncBackgroundLoader (
					frag
				   ,0
				   ,1 ).execute();
			NexoVision.refreshCurrFragments(false);
		}
		super.onDestroy();
	}
	
	

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.layout.menu_swcontrol_rgbw, menu);
        return true;
    } 
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean ret = true;
		switch(item.getItemId()){
		
		case R.id.menu_swcontrol_rgbw_reset_colors:
			// Restores the default presets and redraws all ten boxes; CURR_COL, the sliders and r,
			// g, b stay as they are.
			NexoVision.setDefaultRGBWColors();
			
			ColorBoxView0.setValue(NexoVision.RGBWColors[0]);
			ColorBoxView1.setValue(NexoVision.RGBWColors[1]);
			ColorBoxView2.setValue(NexoVision.RGBWColors[2]);
			ColorBoxView3.setValue(NexoVision.RGBWColors[3]);
			ColorBoxView4.setValue(NexoVision.RGBWColors[4]);
			ColorBoxView5.setValue(NexoVision.RGBWColors[5]);
			ColorBoxView6.setValue(NexoVision.RGBWColors[6]);
			ColorBoxView7.setValue(NexoVision.RGBWColors[7]);
			ColorBoxView8.setValue(NexoVision.RGBWColors[8]);
			ColorBoxView9.setValue(NexoVision.RGBWColors[9]);
			break;
			
		default:
			// Any other item goes to the default Activity handling, whose result is returned.
			ret = super.onOptionsItemSelected(item);
		break;
		}
		return ret;
	}

	
	
	@Override
	public void onStatusUpdate(final IElement el,boolean finish) {
		if(el == CURR_ELEMENT){
			final boolean on = ((RGBW)el).isOn();
			// These locals shadow the static r, g, b fields, which is why the first-update branch
			// writes them through the class name; they are read on the calling thread and captured
			// as finals for the posted Runnable.
			final Integer r = ((RGBW)el).getValue()[0],
				g = ((RGBW)el).getValue()[1],
				b = ((RGBW)el).getValue()[2];
			NexoVision.handler.post(new Runnable() { 
				public void run() { 
					if(on){
						// The label divides each channel by 4 with integer division, e.g. 255
						// shows as 63 and 202 as 50, while the sliders get the raw values.
						scrgbw_middlelabel2.setText(new StringBuilder()
							.append(getString(R.string.Resource_RGBW_StateName1))
							.append(" (")
							.append(r/4)
							.append(",")
							.append(g/4)
							.append(",")
							.append(b/4)
							.append(")")
							.toString()
						);
					}else{
						scrgbw_middlelabel2.setText(new StringBuilder()
							.append(getString(R.string.Resource_RGBW_StateName2))
						.append(" (")
						.append(r/4)
						.append(",")
						.append(g/4)
						.append(",")
						.append(b/4)
						.append(")")
						.toString()
						);
					}
					// Later updates move the sliders with false, set the on state and the device
					// value of the preview, and leave CURR_COL and r, g, b unchanged.
					if(ONCE_DONE){
						jogView1.setValue(r,false);
						jogView2.setValue(g,false);
						jogView3.setValue(b,false);
						
						if(on){
							ColorBoxViewLR.setOn(true);
							jogView1.setOn(true);
							jogView2.setOn(true);
							jogView3.setOn(true);
						}else{
							ColorBoxViewLR.setOn(false);
							jogView1.setOn(false);
							jogView2.setOn(false);
							jogView3.setOn(false);
						}
						ColorBoxViewLR.setDeviceValue(Color.rgb(r, g, b));
					}else{
						// The first update seeds the sliders, and the channels that SET sends, from
						// the device state, passing true instead of false as on later updates.
						SwitchControl_RGBW.r = r; SwitchControl_RGBW.g = g; SwitchControl_RGBW.b = b;
						jogView1.setValue(r,true);
						jogView2.setValue(g,true);
						jogView3.setValue(b,true);
						
						ONCE_DONE = true;
						// CURR_COL is rebuilt one channel at a time, each step redrawing the other
						// two sliders' gradients as the slider listeners would; starting from
						// black with r 100, g 50, b 0, it goes to (100,0,0), then (100,50,0), and
						// ends equal to rgb(r,g,b).
						CURR_COL = Color.rgb(r, Color.green(CURR_COL), Color.blue(CURR_COL));
						jogView2.setGradientColor(Color.rgb(Color.red(CURR_COL),0,Color.blue(CURR_COL)), Color.rgb(Color.red(CURR_COL),255, Color.blue(CURR_COL)));
						jogView3.setGradientColor(Color.rgb(Color.red(CURR_COL),Color.green(CURR_COL),0), Color.rgb(Color.red(CURR_COL),Color.green(CURR_COL),255));
						CURR_COL = Color.rgb(Color.red(CURR_COL),g, Color.blue(CURR_COL));
						jogView1.setGradientColor(Color.rgb(0,Color.green(CURR_COL),Color.blue(CURR_COL)), Color.rgb(255,Color.green(CURR_COL), Color.blue(CURR_COL)));
						jogView3.setGradientColor(Color.rgb(Color.red(CURR_COL),Color.green(CURR_COL),0), Color.rgb(Color.red(CURR_COL),Color.green(CURR_COL),255));
						CURR_COL = Color.rgb(Color.red(CURR_COL),Color.green(CURR_COL), b);
						jogView1.setGradientColor(Color.rgb(0,Color.green(CURR_COL),Color.blue(CURR_COL)), Color.rgb(255,Color.green(CURR_COL), Color.blue(CURR_COL)));
						jogView2.setGradientColor(Color.rgb(Color.red(CURR_COL),0,Color.blue(CURR_COL)), Color.rgb(Color.red(CURR_COL),255, Color.blue(CURR_COL)));
						// On and off both set all four controls the same way, only the flag
						// differs.
						if(on){
							ColorBoxViewLR.setOn(true);
							jogView1.setOn(true);
							jogView2.setOn(true);
							jogView3.setOn(true);
						}else{
							ColorBoxViewLR.setOn(false);
							jogView1.setOn(false);
							jogView2.setOn(false);
							jogView3.setOn(false);
						}
						// Unlike later updates, the first one also sets the preview's value, so
						// the working colour and the device colour start out equal.
						ColorBoxViewLR.setValue(Color.rgb(r, g, b));
						ColorBoxViewLR.setDeviceValue(Color.rgb(r, g, b));
					}
				} 
			});
		}		
	}

	/**
	 * The remaining listener callbacks are empty; this screen reacts only to status updates.
	 */
	@Override
	public void connectionStatus(boolean status) {
	}
	@Override
	public void onImport(int index, int p) {
	}

	@Override
	public void onImportEnd(ArrayList<Integer> result) {
	}

	
}
