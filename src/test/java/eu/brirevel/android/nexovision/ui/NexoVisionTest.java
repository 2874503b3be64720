/*
 * Drives the NexoVision activity under Robolectric: each test starts the app with the sample
 * project through NexoVisionHost, then works it by menu ids, pager positions, tile taps, touch
 * events and key presses, and checks the static state that NexoVision and NVModel expose. Saving
 * with the save menu and reparsing defaultProject through XMLProject is the round trip that shows
 * a change persists, not just that it is on screen. tearDown clears the static DDMODE flag that
 * the reorder tests set, then stops the app, so every test begins from a freshly built activity.
 */
package eu.brirevel.android.nexovision.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;

import eu.brirevel.android.nexovision.misc.XMLProject;
import eu.brirevel.android.nexovision.model.Group;
import eu.brirevel.android.nexovision.model.IElement;
import eu.brirevel.android.nexovision.model.IPCam;
import eu.brirevel.android.nexovision.model.Logic;
import eu.brirevel.android.nexovision.model.NVModel;
import eu.brirevel.android.nexovision.model.Switch;
import eu.brirevel.android.nexovision.model.Thermostat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The start, the pages, the menu, the exit dialog and the preferences. */
@RunWith(RobolectricTestRunner.class)
public class NexoVisionTest {

	/**
	 * Built anew in setUp for each test; the lifecycle test uses it to pause, stop and restart the
	 * activity.
	 */
	private ActivityController<NexoVision> app;
	/**
	 * The activity itself; menu items, key presses and activity results are handed straight to its
	 * methods rather than through the framework.
	 */
	private NexoVision nv;

	@Before
	public void setUp() throws Exception {
		// A null controller writes no connection preferences, so the app starts without
		// connecting.
		app = NexoVisionHost.start(null, null);
		nv = app.get();
	}

	@After
	public void tearDown() throws Exception {
		// DDMODE is static, so it is cleared here before the app is stopped.
		NexoVision.DDMODE = false;
		NexoVisionHost.stop(app);
	}

	/**
	 * No real menu is inflated: a RoboMenuItem carrying only the id is passed in, and 100 ms of
	 * idling lets the work the item posts run.
	 */
	private void menu(int id) throws Exception {
		nv.onOptionsItemSelected(new RoboMenuItem(id));
		NexoVisionHost.idle(100);
	}

	/**
	 * smoothScroll false makes the jump immediate, and 200 ms of idling lets the page's fragment
	 * be built before getCurrFragment is read.
	 */
	private void page(int pos) throws Exception {
		NexoVision.mViewPager.setCurrentItem(pos, false);
		NexoVisionHost.idle(200);
	}

	/**
	 * Builds a fresh tile view from the adapter and passes pos as both position and id, so the
	 * grid's item click listener fires as for a user's tap.
	 */
	private static void tap(android.widget.AbsListView grid, int pos) {
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
	}

	@Test
	public void startShowsTheSampleProjectsPagesAndTheGroupsPageJumps() throws Exception {
		// This local shadows the field of the same name.
		final File app = new File(Environment.getExternalStorageDirectory(), "NexoVision");
		// The host creates Projects itself, so Camshots is the folder that shows the app's own
		// start-up work.
		assertTrue(new File(app, "Projects").isDirectory() && new File(app, "Camshots").isDirectory());
		// six used categories, the Groups page, two rooms
		assertEquals(9, NexoVision.mMyPagerAdapter.getCount());
		// Categories take positions 0 to 5, so the Groups page sits at 6 and the two rooms at 7
		// and 8; the app opens on the Groups page.
		assertEquals(6, NexoVision.mMyPagerAdapter.getPos0());
		assertEquals(6, NexoVision.mViewPager.getCurrentItem());

		final GroupsFragment groups = (GroupsFragment) NexoVision.getCurrFragment();
		assertEquals(3, groups.GV[1].getAdapter().getCount()); // two places and "+"
		// The tap moves the pager to the room's page, so getCurrFragment then returns a
		// RoomFragment.
		tap(groups.GV[1], 1);
		assertEquals("Kitchen", ((RoomFragment) NexoVision.getCurrFragment()).GroupName);
		final RoomFragment kitchen = (RoomFragment) NexoVision.getCurrFragment();
		assertEquals(4, kitchen.AA.getCount()); // three elements and "+"
		assertEquals("Hall motion", ((IElement) kitchen.AA.getItem(0)).getName());

		// Back on the Groups page, tapping the first tile on the other tab opens a category page;
		// its name must match the used category at the pager's new position.
		page(6);
		final GroupsFragment home = (GroupsFragment) NexoVision.getCurrFragment();
		tap(home.GV[0], 0);
		final String type = ((TypeFragment) NexoVision.getCurrFragment()).TypeName;
		assertEquals(NVModel.getUsedCategories().get(NexoVision.mViewPager.getCurrentItem()).getName(), type);
	}

	@Test
	public void columnsWrapWithin1To8() throws Exception {
		// Starting at the top tests the wrap: 8 plus one gives 1, 1 minus one gives 8, and 8 minus
		// one gives 7.
		NexoVision.numOfColumns = 8;
		menu(R.id.menu_room_inc_cols);
		assertEquals(1, NexoVision.numOfColumns);
		menu(R.id.menu_room_dec_cols);
		assertEquals(8, NexoVision.numOfColumns);
		menu(R.id.menu_room_dec_cols);
		assertEquals(7, NexoVision.numOfColumns);
	}

	@Test
	public void savedProjectLoadsBackTheSame() throws Exception {
		// Both values are changed only in memory before saving, so finding them again after the
		// reparse shows the save wrote them and parsing restored them into these static fields.
		NexoVision.numOfColumns = 5;
		NexoVision.RGBWColors[3] = 0xFF102030;
		menu(R.id.menu_room_save_project);
		// The XML is captured after saving; reparsing the file replaces the model, and equal
		// strings mean nothing was lost.
		final String model = NVModel.toXML();

		XMLProject.parse(NexoVision.defaultProject);
		assertEquals(model, NVModel.toXML());
		assertEquals(5, NexoVision.numOfColumns);
		assertEquals(0xFF102030, NexoVision.RGBWColors[3]);
	}

	@Test
	public void namesSourcesAndPathsWithMarkupLoadBackTheSame() throws Exception {
		// Quotes, ampersands, apostrophes and angle brackets in names, sources, paths, events and
		// actions must be escaped on save and restored on parse.
		final IElement gate = NVModel.getElement("Gate");
		gate.setName("Gate \"A\" & <B>");
		((Switch) gate).setSource("Gate's <1>");
		final Group kitchen = NVModel.getGroup("Kitchen");
		kitchen.setName("Tom & Ann's");
		kitchen.setBackground("/sdcard/R&D \"1\".png");
		final IPCam cam = (IPCam) NVModel.newElement(NVModel.EL_TYPE_CAMERA);
		cam.setSource("http://127.0.0.1:8888/?a=1&b=<2>");
		final Logic logic = (Logic) NVModel.newElement(NVModel.EL_TYPE_LOGIC);
		logic.setEvent("door & gate");
		logic.setAction("<\"on\">");
		// Each new element takes its type as its name and the next id, 8 then 9, and is added to
		// the model, the Kitchen group and the automation category.
		int id = 8;
		for (IElement el : new IElement[] { cam, logic }) {
			el.setName(el.getType());
			el.setId(id++);
			NVModel.addElement(el);
			kitchen.addElement(el);
			NVModel.getCategory(NVModel.CATEGORY_AUTOMATION).addElement(el);
		}
		menu(R.id.menu_room_save_project);
		final String model = NVModel.toXML();

		XMLProject.parse(NexoVision.defaultProject);
		assertEquals(model, NVModel.toXML());
	}

	@Test
	public void thermostatWithoutLimitsLoadsWithItsDefaults() throws Exception {
		final File f = new File(NexoVision.defaultProject);
		// Removes the min and max attributes from the saved file's text and writes it back in
		// place. The default min of 10 equals the value removed, so the max of 30 against the
		// removed 28 is what shows the defaults were used.
		Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath()), "UTF-8").replace(" min=\"10.0\" max=\"28.0\"", "").getBytes("UTF-8"));
		XMLProject.parse(f.getPath());
		final Thermostat t = (Thermostat) NVModel.getElement("Living room thermostat");
		assertEquals(10f, t.getMin(), 0);
		assertEquals(30f, t.getMax(), 0);
	}

	@Test
	public void reorderedRoomKeepsItsOrder() throws Exception {
		page(7); // Living room
		// Turns on reorder mode, so the room page holds the DDGV grid that handles drags.
		menu(R.id.menu_room_reorder);
		final DragAndDropGridView grid = ((RoomFragment) NexoVision.getCurrFragment()).DDGV;
		NexoVisionHost.idle(100);
		final ArrayList<String> names = new ArrayList<String>();
		// Records the tiles' names in their on-screen order from each child's tag before the drag.
		for (int i = 0; i < grid.getChildCount(); i++)
			names.add(((IElement) grid.getChildAt(i).getTag()).getName());

		// long-press the first tile and drop it on the third
		final View from = grid.getChildAt(0), to = grid.getChildAt(2);
		final long down = SystemClock.uptimeMillis();
		// ACTION_DOWN on the first tile's centre, then idling past the long-press timeout so the
		// long press that starts the drag fires; the move and up events share the same down time.
		grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from.getLeft() + from.getWidth() / 2f, from.getTop() + from.getHeight() / 2f, 0));
		NexoVisionHost.idle(ViewConfiguration.getLongPressTimeout() + 50);
		final float x = to.getLeft() + to.getWidth() / 2f, y = to.getTop() + to.getHeight() / 2f;
		grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		menu(R.id.menu_room_reorder); // Save order
		assertFalse(NexoVision.DDMODE);

		// The expected order moves the first name to index 2, for example A, B, C becomes B, C, A.
		names.add(2, names.remove(0));
		// Saving and reparsing checks that the group's stored order matches, not only the grid.
		menu(R.id.menu_room_save_project);
		XMLProject.parse(NexoVision.defaultProject);
		final ArrayList<String> kept = new ArrayList<String>();
		for (IElement el : NVModel.getGroup("Living room").getElements())
			kept.add(el.getName());
		assertEquals(names, kept);
	}

	@Test
	public void emptyTileListsCanBeShown() {
		// Passes if attaching each adapter with an empty array to a GridView throws nothing.
		for (BaseAdapter tiles : new BaseAdapter[] { new GroupListAdapter(nv, R.layout.cell, new Object[0]),
				new TypeListAdapter(nv, R.layout.cell, new Object[0]), new RoomSwitchListAdapter(nv, R.layout.cell, new Object[0]) })
			new GridView(nv).setAdapter(tiles);
	}

	@Test
	public void pagesBuiltInReorderModeWorkOnceItEnds() throws Exception {
		page(7);
		menu(R.id.menu_room_reorder);
		// Home and back twice: each return drops the pages and builds them anew, in reorder mode
		for (int i = 0; i < 2; i++) {
			app.pause().stop().restart().start().resume();
			NexoVisionHost.idle(100);
		}
		// Ends reorder mode on pages that were rebuilt while it was on.
		menu(R.id.menu_room_reorder);
		page(6);
		final GroupsFragment groups = (GroupsFragment) NexoVision.getCurrFragment();
		final TabHost tabs = (TabHost) groups.getView().findViewById(android.R.id.tabhost);
		// Switching to the first tab and back makes the second tab's content shown again before
		// its tiles are counted.
		tabs.setCurrentTab(0);
		tabs.setCurrentTab(1);
		assertEquals(3, groups.GV[1].getAdapter().getCount()); // two places and "+"
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void roomWallpaperIsPickedOrCleared() throws Exception {
		page(7);
		final RoomFragment page = (RoomFragment) NexoVision.getCurrFragment();
		final Group room = NVModel.getGroup("Living room");
		// In the dialog that opens, item 0 picks an image and item 1 clears the wallpaper.
		menu(R.id.menu_room_chg_wallpaper);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(0);
		// The pick intent is taken here so that receiveResult can later deliver the result back
		// under its own request code.
		final Intent pick = shadowOf(nv).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		final File image = new File(Environment.getExternalStorageDirectory(), "wall.png");
		final Bitmap red = Bitmap.createBitmap(64, 96, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(image)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Robolectric.setupContentProvider(Gallery.class, "media");
		// a provider that gives no file path leaves the room as it is
		final String before = room.getBackground();
		// With a null image, Gallery's cursor has only a display name column and no file path.
		Gallery.image = null;
		nv.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertEquals(before, room.getBackground());
		Gallery.image = image.getPath();
		// Now the cursor gives the PNG's path, and the room's background must become that path.
		shadowOf(nv).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertEquals(image.getPath(), room.getBackground());
		// Polled with until, since the page's image may only change once the looper has run; 64 is
		// the width of the PNG written above.
		NexoVisionHost.until(() -> wallpaper(page).getWidth() == 64);
		assertEquals(Color.RED, wallpaper(page).getPixel(0, 0));

		menu(R.id.menu_room_chg_wallpaper);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		// Clearing sets the background to null.
		assertNull(room.getBackground());
		assertEquals(16, wallpaper(page).getWidth()); // the page's own bg_miejsca_3d
	}

	/**
	 * The cast to BitmapDrawable throws ClassCastException if the page shows another kind of
	 * drawable.
	 */
	private static Bitmap wallpaper(RoomFragment page) {
		return ((BitmapDrawable) page.WP.getDrawable()).getBitmap();
	}

	/** The gallery's media store: every image is the one file. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by the test before each query; null switches the query to a cursor without a file
		 * path.
		 */
		static String image;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// without an image, it has only a display name
			final MatrixCursor cursor = new MatrixCursor(new String[] { image != null ? MediaStore.Images.Media.DATA : MediaStore.Images.Media.DISPLAY_NAME });
			cursor.addRow(new Object[] { image != null ? image : "wall.png" });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void backOnTheHomePageAsksToSaveAndExit() throws Exception {
		// Deleting the project first means its existence afterwards proves the dialog's positive
		// button saved it.
		new File(NexoVision.defaultProject).delete();
		page(7);
		// The first Back, from a room page, only returns the pager to the Groups page at 6; the
		// second one, on that page, is consumed and shows the exit dialog.
		nv.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(6, NexoVision.mViewPager.getCurrentItem());
		assertTrue(nv.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		final AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		NexoVisionHost.idle(100);
		assertTrue(new File(NexoVision.defaultProject).exists());
		assertTrue(nv.isFinishing());
	}

	@Test
	public void preferencesButtonOpensTheListsAndVersion() throws Exception {
		// Finds the preferences button by its visible label, as a user would, and clicks it.
		NexoVisionHost.find(nv.getWindow().getDecorView(), nv.getString(R.string.MainActivity_PreferencesButton)).performClick();
		final Intent intent = shadowOf(nv).getNextStartedActivityForResult().intent;
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());

		// Builds the Preferences activity from the very intent the button started, then checks six
		// languages, five polling choices with 100 selected, version 1.0 and a non-empty list.
		final Preferences prefs = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		final DynamicListPreferenceWithCurrentEntry language = (DynamicListPreferenceWithCurrentEntry) prefs.findPreference("pref_language");
		final DynamicListPreferenceWithCurrentEntry polling = (DynamicListPreferenceWithCurrentEntry) prefs.findPreference("pref_pollingfreq");
		assertEquals(6, language.getEntries().length);
		assertEquals(5, polling.getEntries().length);
		assertEquals("100", polling.getValue());
		assertEquals("1.0", prefs.findPreference("pref_version").getSummary());
		assertTrue(((ListView) prefs.findViewById(android.R.id.list)).getCount() > 0);
	}
}
