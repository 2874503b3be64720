/*
 * Drives Creator, GroupCreator and IconPicker with the app disconnected and checks what they leave
 * in NVModel, on the pages and in a saved project. The helpers imitate Android: open pauses and
 * stops the main activity before it builds the screen the app started, close requires that screen
 * to have finished and brings the main activity back before it destroys the screen, and pick
 * returns the IconPicker result to its caller through receiveResult. Rooms are found by walking
 * the pager, tiles are tapped through performItemClick, and long-press menus and confirmations are
 * driven through the latest AlertDialog.
 */
package eu.brirevel.android.nexovision.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import eu.brirevel.android.nexovision.misc.XMLProject;
import eu.brirevel.android.nexovision.model.Group;
import eu.brirevel.android.nexovision.model.Logic;
import eu.brirevel.android.nexovision.model.NVModel;
import eu.brirevel.android.nexovision.model.Thermostat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Creator, GroupCreator and the icons that IconPicker returns to both, while disconnected. */
@RunWith(RobolectricTestRunner.class)
public class EditingTest {

	/**
	 * Started disconnected before each test and stopped after it.
	 */
	private ActivityController<NexoVision> app;

	@Before
	public void start() throws Exception {
		app = NexoVisionHost.start(null, null);
	}

	@After
	public void stop() throws Exception {
		// stop() drops the link, and the refresh that this posts runs once the app is gone: the
		// pages around Kitchen take it in place, the Groups page would rebuild its grid
		room("Kitchen");
		// Kitchen is shown before the stop, as the comment above explains, so the refresh posted
		// by the stop does not hit the Groups page.
		NexoVisionHost.stop(app);
	}

	/**
	 * Walks the pages after getPos0, shows each without animation and idles 40 ms so its fragment
	 * exists, then compares its GroupName; a missing room fails with its name.
	 */
	private static ElementsFragment room(String name) throws Exception {
		for (int p = NexoVision.mMyPagerAdapter.getPos0() + 1; p < NexoVision.mMyPagerAdapter.getCount(); p++) {
			NexoVision.mViewPager.setCurrentItem(p, false);
			NexoVisionHost.idle(40);
			if (name.equals(((RoomFragment) NexoVision.getCurrFragment()).GroupName))
				return (ElementsFragment) NexoVision.getCurrFragment();
		}
		throw new AssertionError(name);
	}

	/**
	 * The page at getPos0 is the GroupsFragment, and index 1 of its GV array is the grid that
	 * these tests use for rooms.
	 */
	private static AbsListView places() throws Exception {
		NexoVision.mViewPager.setCurrentItem(NexoVision.mMyPagerAdapter.getPos0(), false);
		NexoVisionHost.idle(40);
		return ((GroupsFragment) NexoVision.getCurrFragment()).GV[1];
	}

	/** Taps the trailing "+" tile. */
	private static void plus(AbsListView grid) {
		// The "+" tile is always the adapter's last item.
		final int p = grid.getAdapter().getCount() - 1;
		grid.performItemClick(grid.getAdapter().getView(p, null, grid), p, p);
	}

	/** The screen that the app started, shown over it as Android does. */
	private <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
		// Uses the intent that the app last started; getNextStartedActivity consumes it, so each
		// started screen can be opened once.
		final ActivityController<T> c = Robolectric.buildActivity(screen, shadowOf(app.get()).getNextStartedActivity());
		// The caller is paused and stopped before the new screen is set up, the order Android uses
		// when one screen covers another.
		app.pause().stop();
		c.setup();
		NexoVisionHost.idle(40);
		return c;
	}

	private void close(ActivityController<? extends Activity> c) throws Exception {
		// The screen must have finished itself; close does not finish it.
		assertTrue(c.get().isFinishing());
		c.pause();
		// The main activity restarts and resumes before the closed screen is stopped and
		// destroyed, and the idle lets the refresh it posts run.
		app.restart().resume();
		c.stop().destroy();
		NexoVisionHost.idle(100);
	}

	private static void longPress(AbsListView grid, Object tile, int item) throws Exception {
		// Finds the tile by identity with the object, not by equals.
		int p = 0;
		while (grid.getAdapter().getItem(p) != tile)
			p++;
		// Calls the long-click listener directly with the tile's adapter view, which opens the
		// tile's menu dialog.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(p, null, grid), p, p);
		// item is the index of the entry in that dialog's list.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
		NexoVisionHost.idle(40);
	}

	private static void confirm() throws Exception {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		NexoVisionHost.idle(40);
	}

	/** Taps an icon slot, then icon p of the given style in IconPicker, and hands its result back. */
	private static String pick(Activity caller, int slot, int style, int p) throws Exception {
		caller.findViewById(slot).performClick();
		// IconPicker is started for a result, and the record holds the intent that is needed to
		// send the result back.
		final ShadowActivity.IntentForResult r = shadowOf(caller).getNextStartedActivityForResult();
		final ActivityController<IconPicker> picker = Robolectric.buildActivity(IconPicker.class, r.intent).setup();
		((Spinner) picker.get().findViewById(R.id.SpinnerIP01)).setSelection(style);
		// The idle lets the picker rebuild its grid for the chosen style before the grid is read.
		NexoVisionHost.idle(40);
		// The icon grid is the first child of LL4Grid.
		final GridView grid = (GridView) ((LinearLayout) picker.get().findViewById(R.id.LL4Grid)).getChildAt(0);
		grid.performItemClick(grid.getChildAt(p), p, p);
		assertTrue(picker.get().isFinishing());
		picker.pause().stop().destroy();
		// Hands the picker's result code and intent back to the caller, as Android would when the
		// picker finishes.
		shadowOf(caller).receiveResult(r.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
		// Returns the resource entry name of the picked resId, so assertions can compare names.
		return caller.getResources().getResourceEntryName(shadowOf(picker.get()).getResultIntent().getIntExtra("resId", 0));
	}

	private static void type(Activity c, String type) throws Exception {
		((Spinner) c.findViewById(R.id.SpinnerCR01)).setSelection(NVModel.getElementTypes().indexOf(type));
		NexoVisionHost.idle(40);
	}

	private static void text(Activity c, int id, String s) {
		// Fails the test if the field is hidden for the current type, rather than typing into a
		// hidden view.
		assertTrue(c.findViewById(id).isShown());
		((EditText) c.findViewById(id)).setText(s);
	}

	@Test
	public void creatorAddsEditsAndRemovesElementsAndSaveKeepsThem() throws Exception {
		plus(room("Kitchen").GV);
		ActivityController<Creator> c = open(Creator.class);
		Activity a = c.get();
		// A new element starts with Save and Remove disabled, since there is nothing to save or
		// remove yet.
		assertFalse(a.findViewById(R.id.CreatorButton_Save).isEnabled() || a.findViewById(R.id.CreatorButton_Remove).isEnabled());
		// The room the "+" tile belongs to is preselected.
		assertEquals("Kitchen", ((Spinner) a.findViewById(R.id.SpinnerCR04)).getSelectedItem());
		// Going through the other types first checks that switching layouts leaves the thermostat
		// form usable.
		for (String t : new String[] { "logic", "blind", "light", "thermostat" })
			type(a, t);
		text(a, R.id.EditTextCR02, "Radiator");
		text(a, R.id.EditTextCR03, "rad1");
		// With "-" in EditTextCR08, Add must not create the element.
		text(a, R.id.EditTextCR08, "-");
		text(a, R.id.EditTextCR09, "26.5");
		a.findViewById(R.id.CreatorButton_Add).performClick();
		assertNull(NVModel.getElement("Radiator"));
		text(a, R.id.EditTextCR08, "15");
		// Style 2, icon 0, goes into the first image slot.
		final String flat = pick(a, R.id.ImageViewCR01, 2, 0);
		a.findViewById(R.id.CreatorButton_Add).performClick();
		close(c);
		final Thermostat th = (Thermostat) NVModel.getElement("Radiator");
		assertEquals("rad1", th.getSource());
		// The max comes from EditTextCR09, "26.5"; the thermostat also lands in Kitchen and in the
		// automation category.
		assertEquals(26.5f, th.getMax(), 0);
		assertEquals("Kitchen", NVModel.getGroupsByElementId(th.getId()).get(0).getName());
		assertEquals(NVModel.CATEGORY_AUTOMATION, NVModel.getCategoriesByElementId(th.getId()).get(0).getName());

		// Menu entry 0 on a tile opens Creator to edit that element.
		longPress(room("Kitchen").GV, th, 0);
		a = (c = open(Creator.class)).get();
		// The value typed earlier, "15", is shown again.
		assertEquals("15", ((EditText) a.findViewById(R.id.EditTextCR08)).getText().toString());
		type(a, "logic");
		text(a, R.id.EditTextCR02, "Evening");
		text(a, R.id.EditTextCR05, "dusk");
		text(a, R.id.EditTextCR07, "lights on");
		final String icon = pick(a, R.id.ImageViewCR02, 0, 4);
		// Changing the type and saving replaces the thermostat with a logic element under the same
		// id, so "Radiator" no longer exists.
		a.findViewById(R.id.CreatorButton_Save).performClick();
		close(c);
		assertNull(NVModel.getElement("Radiator"));
		final Logic lg = (Logic) NVModel.getElement("Evening");
		assertEquals(th.getId(), lg.getId());
		assertEquals("dusk", lg.getEvent());
		assertEquals("Kitchen", NVModel.getGroupsByElementId(lg.getId()).get(0).getName());

		final AbsListView kitchen = room("Kitchen").GV;
		// Menu entry 1 asks to remove the tile, and confirm accepts it.
		longPress(kitchen, NVModel.getElement("Outdoor"), 1);
		confirm();
		longPress(kitchen, NVModel.getElement("Hall motion"), 0);
		a = (c = open(Creator.class)).get();
		// Remove in Creator also asks for confirmation before the element goes.
		a.findViewById(R.id.CreatorButton_Remove).performClick();
		confirm();
		close(c);
		// Three tiles remain, the "+" tile counted.
		assertEquals(3, room("Kitchen").AA.getCount());

		// The save menu item writes the project, and parsing defaultProject reloads the model from
		// what was written.
		shadowOf(app.get()).clickMenuItem(R.id.menu_room_save_project);
		XMLProject.parse(NexoVision.defaultProject);
		final Logic saved = (Logic) NVModel.getElement("Evening");
		assertEquals("lights on", saved.getAction());
		// Both icons survive the save in slot order.
		assertArrayEquals(new String[] { flat, icon }, saved.getImagesList().toArray());
		assertNull(NVModel.getElement("Outdoor"));
		assertNull(NVModel.getElement("Hall motion"));
		// as the app does once it has loaded a project
		NexoVision.setFragments(-1, true);
	}

	@Test
	public void groupCreatorAddsRenamesReiconsAndRemovesARoom() throws Exception {
		// The "+" tile of the rooms grid opens GroupCreator.
		plus(places());
		ActivityController<GroupCreator> c = open(GroupCreator.class);
		Activity a = c.get();
		// Remove is disabled for a room that does not exist yet.
		assertFalse(a.findViewById(R.id.CreatorButton_Remove).isEnabled());
		text(a, R.id.EditTextCR02, "Garage");
		final String icon3d = pick(a, R.id.ImageViewCR01, 1, 0);
		a.findViewById(R.id.CreatorButton_Add).performClick();
		close(c);
		final Group garage = NVModel.getGroup("Garage");
		assertEquals(icon3d, garage.getImage(0));
		// The new room's page holds only its "+" tile.
		assertEquals(1, room("Garage").AA.getCount());

		longPress(places(), garage, 0);
		a = (c = open(GroupCreator.class)).get();
		text(a, R.id.EditTextCR02, "Workshop");
		final String flat = pick(a, R.id.ImageViewCR01, 3, 1);
		a.findViewById(R.id.CreatorButton_Save).performClick();
		close(c);
		// Saving renames the same Group object and replaces its icon instead of making a new one.
		assertEquals("Workshop", garage.getName());
		assertEquals(flat, garage.getImage(0));
		// Fails unless a page for the new name exists.
		room("Workshop");

		// The page count before removal, to check that exactly one page goes.
		final int pages = NexoVision.mMyPagerAdapter.getCount();
		longPress(places(), garage, 0);
		a = (c = open(GroupCreator.class)).get();
		final int rooms = NVModel.getGroups().size();
		// Adding under the room's own name must leave the number of rooms unchanged.
		a.findViewById(R.id.CreatorButton_Add).performClick(); // its own name again
		assertEquals(rooms, NVModel.getGroups().size());
		a.findViewById(R.id.CreatorButton_Remove).performClick();
		confirm();
		close(c);
		assertNull(NVModel.getGroup("Workshop"));
		// Removing the room removes its page as well.
		assertEquals(pages - 1, NexoVision.mMyPagerAdapter.getCount());
	}

	@Test
	public void typeChangesAndPicksSetTheRightSlotsAndRows() throws Exception {
		plus(room("Kitchen").GV);
		final ActivityController<Creator> c = open(Creator.class);
		final Activity a = c.get();
		type(a, "logic");
		// The source row is hidden for logic and shown for thermostat.
		assertFalse(a.findViewById(R.id.CreatorRow_Source).isShown());
		type(a, "thermostat");
		assertTrue(a.findViewById(R.id.CreatorRow_Source).isShown());
		type(a, "logic");
		type(a, "blind");
		// A blind shows the source row and a third icon slot.
		assertTrue(a.findViewById(R.id.CreatorRow_Source).isShown() && a.findViewById(R.id.ImageViewCR03).isShown());
		// The second slot is picked before the first, so the assertion checks that slots, not the
		// order of the picks, decide the stored order.
		final String second = pick(a, R.id.ImageViewCR02, 0, 1), first = pick(a, R.id.ImageViewCR01, 0, 0);
		type(a, "light");
		// The third slot is disabled for a light, while the two icons already picked stay.
		assertFalse(a.findViewById(R.id.ImageViewCR03).isEnabled());
		text(a, R.id.EditTextCR02, "Lamp");
		text(a, R.id.EditTextCR03, "lamp");
		a.findViewById(R.id.CreatorButton_Add).performClick();
		close(c);
		// Both picks survive the type change and are stored in slot order.
		assertArrayEquals(new String[] { first, second }, NVModel.getElement("Lamp").getImagesList().toArray());
	}
}
