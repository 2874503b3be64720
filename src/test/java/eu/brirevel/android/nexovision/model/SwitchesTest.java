/*
 * For element types made through NVModel.newElement, checks the exact command strings, each ending
 * in a NUL character, and how parseResp applies replies of the form "~00000000:~source fields".
 * parseResp must return true only for a well-formed reply to the element's own source. Rejected
 * replies must leave the state as it was. Logic matches events instead of sources, and
 * "videophone" must be registered like a camera type.
 */
package eu.brirevel.android.nexovision.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each type's commands, and the replies that change its state as the screens read it. */
@RunWith(RobolectricTestRunner.class)
public class SwitchesTest {

	/**
	 * The cast is unchecked; a wrong T fails with ClassCastException at the caller's assignment,
	 * not here.
	 */
	private static <T extends Switch> T make(String type, String src) {
		@SuppressWarnings("unchecked")
		final T sw = (T) NVModel.newElement(type);
		sw.setSource(src);
		return sw;
	}

	@Test
	public void outputTogglesAndTakesOnlyItsOwnReplies() {
		final Output o = make("output", "lamp");
		assertEquals("lamp ?\0", o.getUpdateCommand());
		assertEquals("lamp on\0", o.switchState());
		// A "1" reply makes the lamp ON, after which switchState offers "off": the command depends
		// on the current state.
		assertTrue(o.parseResp("~00000000:~lamp 1"));
		assertEquals(Output.ON, o.getSimpleState(0));
		assertEquals("lamp off\0", o.switchState());
		// "lamp2" starts with "lamp" but must still be refused, so the whole source name has to
		// match.
		assertFalse(o.parseResp("~00000000:~lamp2 0"));
		assertFalse(o.parseResp("~00000000:"));
		assertFalse(o.parseResp("SO_TIMEOUT"));
		assertFalse(o.parseResp("~00000000:~lamp x y"));
		// The malformed replies above changed nothing; the state is still ON from the first reply.
		assertEquals(Output.ON, o.getState(0));
	}

	@Test
	public void dimmerFoldsItsLevelIntoTheState() {
		final Dimmer d = make("dimmer", "dim");
		assertEquals("dim on 40\0", d.on(40));
		assertEquals("dim off\0", d.off());
		assertTrue(d.parseResp("~00000000:~dim 40"));
		// The level sits above the low 8 bits of the state: level 40 reads back as state >> 8 ==
		// 40.
		assertEquals(40, d.getState(0) >> 8);
		assertEquals(Integer.valueOf(40), d.getValue());
		assertEquals(Dimmer.ON, d.getSimpleState(0));
		// A level of 0 counts as off.
		assertTrue(d.parseResp("~00000000:~dim 0"));
		assertEquals(Dimmer.OFF, d.getSimpleState(0));
	}

	@Test
	public void analogOutputKeepsOnAndLevelApart() {
		final AnalogOutput a = make("analogoutput", "fan");
		assertEquals("fan on 70\0", a.on(70));
		// The fields are the on flag, then the level: "0 70" is off, and level 70 is still kept.
		assertTrue(a.parseResp("~00000000:~fan 0 70"));
		assertFalse(a.isOn());
		assertEquals(Integer.valueOf(70), a.getValue());
	}

	@Test
	public void rgbwChannelsOnTheSliderScale() {
		final RGBW l = make("rgbw", "strip");
		// Channel values from 0 to 255 are sent unchanged.
		assertEquals("strip set 255 128 0\0", l.set(255, 128, 0));
		assertEquals("strip on\0", l.on());
		assertTrue(l.parseResp("~00000000:~strip 1 255 128 0"));
		assertTrue(l.isOn());
		assertArrayEquals(new Integer[] { 255, 128, 0 }, l.getValue());
		assertTrue(l.parseResp("~00000000:~strip 0 255 128 0"));
		assertFalse(l.isOn());
	}

	@Test
	public void blindInvertedLogicSwapsCommandsAndReading() {
		final Blind b = make("blind", "win");
		assertEquals("win up\0", b.up());
		assertTrue(b.parseResp("~00000000:~win down"));
		assertTrue(b.isLowering());
		assertTrue(b.parseResp("~00000000:~win stop"));
		assertFalse(b.isLowering() || b.isRising());
		// Once inverted, up sends "down" and a "down" reply reads as rising; stop is unchanged,
		// and toXML keeps the setting.
		b.setInvertedLogic(true);
		assertEquals("win down\0", b.up());
		assertEquals("win stop\0", b.stop());
		assertTrue(b.parseResp("~00000000:~win down"));
		assertTrue(b.isRising());
		assertTrue(b.toXML(null, null).contains("invertLogic=\"true\""));
	}

	@Test
	public void partitionArmsWhenDisarmedAndDisarmsOtherwise() {
		final Partition p = make("partition", "zone");
		assertEquals("zone arm 1234\0", p.switchState("1234"));
		// After an "alarm" reply the partition no longer counts as disarmed, so the same call now
		// disarms.
		assertTrue(p.parseResp("~00000000:~zone alarm"));
		assertEquals("zone disarm 1234\0", p.switchState("1234"));
	}

	@Test
	public void thermostatReadsActivityOutputAndSetpoint() {
		final Thermostat t = make("thermostat", "heat");
		assertEquals("heat activate 22\0", t.activate(22));
		assertEquals("heat deactivate\0", t.deactivate());
		// The fields are the active flag, the output flag and the value, so 21.5 comes back from
		// getValue.
		assertTrue(t.parseResp("~00000000:~heat 1 0 21.5"));
		assertTrue(t.isActive());
		assertFalse(t.isOn());
		assertEquals(21.5f, t.getValue(), 0.001f);
		assertTrue(t.parseResp("~00000000:~heat 0 0 21.5"));
		assertFalse(t.isActive());
		// Without setBorder-style changes the range written out is 10 to 30.
		assertTrue(t.toXML(null, null).contains("min=\"10.0\" max=\"30.0\""));
	}

	@Test
	public void thermometerValueChangesTheState() {
		final Thermometer t = make("thermometer", "temp");
		assertTrue(t.parseResp("~00000000:~temp 21.5"));
		final Integer first = t.getState(0);
		assertEquals("21.5°C", t.getInfo());
		assertTrue(t.parseResp("~00000000:~temp 21.6"));
		// A 0.1 degree change must give a different state; the Integer values are compared with
		// equals, not by identity.
		assertFalse(first.equals(t.getState(0)));
	}

	@Test
	public void logicRecordsOnlyItsEvent() {
		final Logic l = (Logic) NVModel.newElement("logic");
		l.setEvent("doorbell");
		// Event replies carry no "~" before the name, and an event other than the one set is
		// refused.
		assertFalse(l.parseResp("~00000000:event garage"));
		assertTrue(l.parseResp("~00000000:event doorbell"));
		assertEquals(1, l.getLastEvents().size());
		assertTrue(l.getLastEvents().get(0).endsWith(" doorbell"));
		assertEquals(Logic.EVENTS, l.getState());
		// Clearing the recorded events takes the state back to NONE.
		l.clearLastEvents();
		assertEquals(Logic.NONE, l.getState());
	}

	@Test
	public void videophoneIsAnElementTypeLikeACamera() {
		final IElement v = NVModel.newElement("videophone");
		assertTrue(v instanceof VidIP);
		assertEquals("videophone", v.getType());
		assertTrue(NVModel.getElementTypes().contains("videophone"));
		assertEquals(NVModel.CATEGORY_CAMERAS, NVModel.getElementDefaultCategoryByType("videophone"));
		assertEquals(1, NVModel.getElementStateNames("videophone").size());
	}
}
