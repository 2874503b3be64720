/*
 * Checks each element control screen against a Controller started with the password "pw" and the
 * resource list from a file. setUp connects the app, adds an analog output, an RGBW strip, a
 * partition and a logic element to the model and to the Living room group, refreshes the pages and
 * shows the Living room page. Each test taps a tile to open a control, drives it with clicks or
 * synthetic touch events, and waits until both the controller's state string and the screen's
 * label show the expected values. The opened control is kept in screen so tearDown destroys it
 * before it stops the app and the controller.
 */
package eu.brirevel.android.nexovision.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import controller.Controller;

import eu.brirevel.android.nexovision.model.IElement;
import eu.brirevel.android.nexovision.model.Logic;
import eu.brirevel.android.nexovision.model.NVModel;
import eu.brirevel.android.nexovision.model.Partition;
import eu.brirevel.android.nexovision.model.Switch;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each element control, opened from its tile on the Living room page, sends its
 * commands to the controller stand-in and shows the state that the stand-in reports. The sample
 * project's room gets the types it lacks through the model.
 */
@RunWith(RobolectricTestRunner.class)
public class ElementControlsTest {

	private Controller c;
	private ActivityController<NexoVision> main;
	/**
	 * The one open control screen, or null once a test has destroyed it itself.
	 */
	private ActivityController<? extends Activity> screen;
	/**
	 * Kept so tests can give it an event and read the events it collected.
	 */
	private Logic logic;

	@Before
	public void setUp() throws Exception {
		// Port 0 is passed and the app is pointed at the port that getPort reports.
		c = Controller.start(0, "pw", Files.readAllLines(Paths.get("stubs/devices/controller/resources.txt")).toArray(new String[0]));
		main = NexoVisionHost.start("127.0.0.1:" + c.getPort(), "pw");
		NexoVisionHost.until(() -> Connection.isConnected());
		// The sample project's Living room lacks these types, so they are added to the model here.
		add(NVModel.EL_TYPE_ANALOGOUTPUT, "Fan");
		add(NVModel.EL_TYPE_RGBW, "Sofa strip");
		add(NVModel.EL_TYPE_PARTITION, "Ground floor");
		logic = (Logic) add(NVModel.EL_TYPE_LOGIC, "Doorbell");
		// The event name matches the one the logic test fires from the controller.
		logic.setEvent("ring");
		// The refresh makes the added elements appear as tiles before the pager moves to the
		// Living room page.
		NexoVision.refreshCurrFragments(false);
		NexoVision.mViewPager.setCurrentItem(NexoVision.mMyPagerAdapter.getPos0() + 1);
		NexoVisionHost.idle(100);
	}

	@After
	public void tearDown() throws Exception {
		// Destroyed first, before the host and the controller stop.
		if (screen != null)
			screen.pause().stop().destroy();
		NexoVisionHost.stop(main);
		c.stop();
	}

	/**
	 * Creates an element of the given type, gives it the first free id before it is added to the
	 * model, and puts it in the Living room group; a Switch gets its own name as its source.
	 */
	static IElement add(String type, String name) {
		final IElement el = NVModel.newElement(type);
		el.setId(NVModel.findFirstFreeElementId());
		el.setName(name);
		if (el instanceof Switch)
			((Switch) el).setSource(name);
		NVModel.addElement(el);
		NVModel.getGroup("Living room").addElement(el);
		return el;
	}

	/** Taps the element's tile on the Living room page. */
	void tap(String name) {
		final ElementsFragment frag = (ElementsFragment) NexoVision.getCurrFragment();
		int pos = 0;
		// Skips null items, such as tiles without an element, and walks until the name matches.
		while (frag.AA.getItem(pos) == null || !((IElement) frag.AA.getItem(pos)).getName().equals(name))
			pos++;
		frag.GV.performItemClick(frag.AA.getView(pos, null, frag.GV), pos, pos);
	}

	/** Taps the tile and builds the screen that it starts. */
	<T extends Activity> T open(String name, Class<T> cls) {
		tap(name);
		// Builds the screen from the intent the app started and keeps it in screen for tearDown.
		final ActivityController<T> ac = Robolectric.buildActivity(cls, shadowOf(main.get()).getNextStartedActivity()).setup();
		screen = ac;
		return ac.get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Presses at (x0, y0), moves slowly to (x1, y1) and releases after ms. */
	static void drag(View v, float x0, float y0, float x1, float y1, long ms) {
		// Sends a down event at t, four moves and an up event at t + ms; the moves come at fifths
		// of ms and step a quarter of the way each, so with ms 400 they fall at 80, 160, 240 and
		// 320 ms and the last one already reaches the end point.
		final long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * i / 5, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** Turns a knob straight up, the middle of its range. */
	static void knobUp(Activity a) {
		final View k = a.findViewById(R.id.jogView);
		// Drags from a third of the height to a twentieth of it along the middle column over 400
		// ms.
		drag(k, k.getWidth() / 2, k.getHeight() / 3, k.getWidth() / 2, k.getHeight() / 20, 400);
	}

	@Test
	public void dimmerKnobSetsLevel() throws Exception {
		final SwitchControl_Dimmer a = open("Living room dimmer", SwitchControl_Dimmer.class);
		// The level the controller reports first is shown before the knob is turned.
		NexoVisionHost.until(() -> text(a, R.id.scdimmer_middlelabel2).equals("On (Brightness: 40%)"));
		knobUp(a);
		// The knob turned straight up sets the level to 50, the middle of the range.
		NexoVisionHost.until(() -> "50".equals(c.state("Living room dimmer")));
		NexoVisionHost.until(() -> text(a, R.id.scdimmer_middlelabel2).equals("On (Brightness: 50%)"));
	}

	@Test
	public void analogOutputToggleAndKnob() throws Exception {
		final SwitchControl_AnalogOutput a = open("Fan", SwitchControl_AnalogOutput.class);
		NexoVisionHost.until(() -> text(a, R.id.scanalogoutput_middlelabel2).equals("On (Value: 60%)"));
		final View k = a.findViewById(R.id.jogView);
		// A press and release on the same point, 5 px above the bottom edge, switches the output
		// off.
		drag(k, k.getWidth() / 2, k.getHeight() - 5, k.getWidth() / 2, k.getHeight() - 5, 100);
		// Switching off changes only the first number, and the value 60 is kept.
		NexoVisionHost.until(() -> "0 60".equals(c.state("Fan")));
		NexoVisionHost.until(() -> text(a, R.id.scanalogoutput_middlelabel2).equals("Off"));
		knobUp(a);
		// Turning the knob switches the output back on at 50.
		NexoVisionHost.until(() -> "1 50".equals(c.state("Fan")));
		NexoVisionHost.until(() -> text(a, R.id.scanalogoutput_middlelabel2).equals("On (Value: 50%)"));
	}

	@Test
	public void rgbwSliderSetAndPresets() throws Exception {
		final SwitchControl_RGBW a = open("Sofa strip", SwitchControl_RGBW.class);
		NexoVisionHost.until(() -> text(a, R.id.scrgbw_middlelabel2).equals("On (63,32,0)"));
		// Green to 0; red and blue stay as the device has them
		final View g = a.findViewById(R.id.jogView2);
		// Drags from the centre of the green slider to its left edge, which takes green to 0.
		drag(g, g.getWidth() / 2, g.getHeight() / 2, 0, g.getHeight() / 2, 300);
		a.findViewById(R.id.SCRGBWButton_SET).performClick();
		NexoVisionHost.until(() -> "1 255 0 0".equals(c.state("Sofa strip")));
		NexoVisionHost.until(() -> text(a, R.id.scrgbw_middlelabel2).equals("On (63,0,0)"));
		// The store gesture keeps the colour in preset 9; the menu restores the defaults
		final View p = a.findViewById(R.id.ColorBoxView9);
		final long t = SystemClock.uptimeMillis();
		// A press held for 2 s on preset box 9 is the store gesture.
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		p.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 5, 5, 0));
		// The colour set above is stored as red.
		assertEquals(Color.RED, NexoVision.RGBWColors[9]);
		shadowOf(a).clickMenuItem(R.id.menu_swcontrol_rgbw_reset_colors);
		assertEquals(Color.BLACK, NexoVision.RGBWColors[9]);
	}

	@Test
	public void blindButtonsAndSwipe() throws Exception {
		final SwitchControl_Blind a = open("Living room blind", SwitchControl_Blind.class);
		// The blind starts stopped, as the controller reports it.
		NexoVisionHost.until(() -> text(a, R.id.scblind_middlelabel2).equals("Stopped"));
		a.findViewById(R.id.SCBlindButton_Up).performClick();
		NexoVisionHost.until(() -> "up".equals(c.state("Living room blind")));
		NexoVisionHost.until(() -> text(a, R.id.scblind_middlelabel2).equals("Rising"));
		final View w = a.findViewById(R.id.SCBlindViewGroup);
		// A slow downward swipe over 1.5 s lowers the blind.
		drag(w, w.getWidth() / 2, w.getHeight() / 4, w.getWidth() / 2, w.getHeight() * 3 / 4, 1500);
		NexoVisionHost.until(() -> "down".equals(c.state("Living room blind")));
		NexoVisionHost.until(() -> text(a, R.id.scblind_middlelabel2).equals("Lowering"));
		a.findViewById(R.id.SCBlindButton_Stop).performClick();
		NexoVisionHost.until(() -> text(a, R.id.scblind_middlelabel2).equals("Stopped"));
		// The stop button sends "stop" to the controller.
		assertEquals("stop", c.state("Living room blind"));
	}

	@Test
	public void blindDragUpSurvivesStateChange() throws Exception {
		final SwitchControl_Blind a = open("Living room blind", SwitchControl_Blind.class);
		NexoVisionHost.until(() -> text(a, R.id.scblind_middlelabel2).equals("Stopped"));
		// Lowered from the controller's side while the finger is down, the blind still goes the
		// way that the finger then drags
		final View w = a.findViewById(R.id.SCBlindViewGroup);
		// The finger goes down at three quarters of the height and first moves 30 px up.
		final float x = w.getWidth() / 2, y = w.getHeight() * 3 / 4;
		final long t = SystemClock.uptimeMillis();
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x, y - 30, 0));
		c.set("Living room blind", "down");
		NexoVisionHost.until(() -> text(a, R.id.scblind_middlelabel2).equals("Lowering"));
		// The finger then moves up to a third of the starting height and lifts, so the blind must
		// rise.
		w.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_MOVE, x, y / 3, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t + 5500, MotionEvent.ACTION_UP, x, y / 3, 0));
		NexoVisionHost.until(() -> "up".equals(c.state("Living room blind")));
		NexoVisionHost.until(() -> text(a, R.id.scblind_middlelabel2).equals("Rising"));
		a.findViewById(R.id.SCBlindButton_Stop).performClick();
		NexoVisionHost.until(() -> text(a, R.id.scblind_middlelabel2).equals("Stopped"));
	}

	@Test
	public void thermostatKnobActivates() throws Exception {
		final SwitchControl_Thermostate a = open("Living room thermostat", SwitchControl_Thermostate.class);
		// The setpoint the controller reports first is shown before the knob is turned.
		NexoVisionHost.until(() -> text(a, R.id.scthermostate_middlelabel2).equals("Active, heating (Setpoint: 21.0°C)"));
		// The middle of 10..28; the room's 19.5 is above it, so the output goes off
		knobUp(a);
		// Turning the knob straight up yields the state "1 0 19", and the label shows the 19.0
		// setpoint.
		NexoVisionHost.until(() -> "1 0 19".equals(c.state("Living room thermostat")));
		NexoVisionHost.until(() -> text(a, R.id.scthermostate_middlelabel2).equals("Active, not heating (Setpoint: 19.0°C)"));
	}

	@Test
	public void logicListsEventsAndClears() throws Exception {
		// The event is fired before the screen opens, so the screen builds its list from the
		// events the logic already holds.
		c.event("ring");
		NexoVisionHost.until(() -> logic.getLastEvents().size() == 1);
		final SwitchControl_Logic a = open("Doorbell", SwitchControl_Logic.class);
		assertTrue(text(a, R.id.sclogic_events_list).endsWith(" ring"));
		assertEquals("Events", text(a, R.id.sclogic_middlelabel2));
		a.findViewById(R.id.SCLogicButton_Clear).performClick();
		// Clearing empties the list and the middle label at once, with no wait.
		assertEquals("Last events:\n---", text(a, R.id.sclogic_events_list));
		assertEquals("No events", text(a, R.id.sclogic_middlelabel2));
	}

	@Test
	public void blindAnimationEndsWithTheScreen() throws Exception {
		final SwitchControl_Blind a = open("Living room blind", SwitchControl_Blind.class);
		a.findViewById(R.id.SCBlindButton_Up).performClick();
		NexoVisionHost.until(() -> text(a, R.id.scblind_middlelabel2).equals("Rising"));
		// The screen is destroyed while the blind rises, and screen is set to null so tearDown
		// does not destroy it again.
		screen.pause().stop().destroy();
		screen = null;
		// the rising animation's thread holds the permit until it ends
		NexoVisionHost.until(() -> SwitchControl_Blind.ANIM_SEM.availablePermits() == 1);
	}

	@Test
	public void controlsRecreatedWithoutCurrentElementShowTheirLast() throws Exception {
		// The names, screens and top labels are kept in matching order, one index per control.
		final List<String> names = List.of("Fan", "Sofa strip", "Living room thermostat", "Living room blind", "Living room dimmer", "Doorbell");
		final List<Class<? extends Activity>> screens = List.of(SwitchControl_AnalogOutput.class, SwitchControl_RGBW.class,
				SwitchControl_Thermostate.class, SwitchControl_Blind.class, SwitchControl_Dimmer.class, SwitchControl_Logic.class);
		final int[] labels = { R.id.scanalogoutput_toplabel2, R.id.scrgbw_toplabel2, R.id.scthermostate_toplabel2, R.id.scblind_toplabel2,
				R.id.scdimmer_toplabel2, R.id.sclogic_toplabel2 };
		for (int i = 0; i < labels.length; i++) {
			open(names.get(i), screens.get(i));
			screen.pause().stop().destroy();
			// With CURR_ELEMENT cleared, each screen is rebuilt without an intent and must still
			// show the name of the element it showed last.
			NVModel.CURR_ELEMENT = null;
			screen = Robolectric.buildActivity(screens.get(i)).setup();
			assertEquals(names.get(i), text(screen.get(), labels[i]));
			screen.pause().stop().destroy();
			screen = null;
		}
		// a swipe on the recreated blind screen moves its blind
		final Activity b = (screen = Robolectric.buildActivity(SwitchControl_Blind.class).setup()).get();
		final View w = b.findViewById(R.id.SCBlindViewGroup);
		drag(w, w.getWidth() / 2, w.getHeight() / 4, w.getWidth() / 2, w.getHeight() * 3 / 4, 1500);
		NexoVisionHost.until(() -> "down".equals(c.state("Living room blind")));
	}

	@Test
	public void partitionCodeArms() throws Exception {
		final Partition p = (Partition) NVModel.getElement("Ground floor");
		// The partition tile opens a code dialog, not a screen.
		tap("Ground floor");
		final AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("1234");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		NexoVisionHost.until(() -> "armed".equals(c.state("Ground floor")));
		// Both the controller and the model must report the partition as armed.
		NexoVisionHost.until(() -> Partition.ARM.equals(p.getState(0)));
	}
}
