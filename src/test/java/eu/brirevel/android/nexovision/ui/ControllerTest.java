/*
 * Runs the app under Robolectric against a Controller started on a free local port with the
 * password "secret" and a resource list read from a file. The tests check password and uSSL login,
 * the connection screen and its toggle, tiles that follow polled states, reconnecting without user
 * action, and resource import. Each test either starts the host through NexoVisionHost or speaks
 * to a bare ServerSocket that supplies exact bytes, and waits on conditions with
 * NexoVisionHost.until and idle. Connection, Communication, NexoTalk and NVModel are used through
 * static members, so what one call leaves there is seen by the next.
 */
package eu.brirevel.android.nexovision.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import controller.Controller;
import eu.brirevel.android.nexovision.communication.Communication;
import eu.brirevel.android.nexovision.communication.EthPortCommunication;
import eu.brirevel.android.nexovision.communication.NexoTalk;
import eu.brirevel.android.nexovision.model.IElement;
import eu.brirevel.android.nexovision.model.ISwitch;
import eu.brirevel.android.nexovision.model.NVModel;
import eu.brirevel.android.nexovision.model.Light;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Connect, live status, switching and the import, against the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

	/**
	 * Started afresh before each test; the reconnect test replaces it with a new controller on the
	 * same port.
	 */
	private Controller c;
	/**
	 * Stays null in the two socket-level tests, which never start the host; tearDown checks for
	 * that.
	 */
	private ActivityController<NexoVision> app;

	@Before
	public void setUp() throws Exception {
		// Port 0 is passed and the tests read the actual port back through getPort; the resource
		// path is relative to the working directory.
		c = Controller.start(0, "secret", Files.readAllLines(Paths.get("stubs/devices/controller/resources.txt")).toArray(new String[0]));
	}

	@After
	public void tearDown() throws Exception {
		// Skipped when the test never started the host, so the socket-level tests can use the same
		// tearDown.
		if (app != null)
			NexoVisionHost.stop(app);
		c.stop();
	}

	/**
	 * Moves the pager to the page two past getPos0 without animation, which these tests treat as
	 * the Kitchen room, then runs the main looper for 300 ms so the fragment exists before it is
	 * cast and returned.
	 */
	private RoomFragment kitchen() throws Exception {
		NexoVision.mViewPager.setCurrentItem(NexoVision.mMyPagerAdapter.getPos0() + 2, false);
		NexoVisionHost.idle(300);
		return (RoomFragment) NexoVision.getCurrFragment();
	}

	@Test
	public void loginPlainAndUSSLAndWrongPasswordRefused() throws Exception {
		// No saved address or password, so the app does not connect by itself and each connect
		// below is explicit.
		app = NexoVisionHost.start(null, null);
		final String port = "" + c.getPort();
		// A wrong password must return false and leave neither the Connection nor the
		// Communication layer connected.
		assertFalse(Connection.connect("127.0.0.1", port, "wrong", false, app.get(), NexoVision.handler, null));
		assertFalse(Connection.isConnected() || Communication.isConnected());
		// The fourth argument set to true asks for uSSL, which isUSSL then confirms.
		assertTrue(Connection.connect("127.0.0.1", port, "secret", true, app.get(), NexoVision.handler, null));
		assertTrue(Connection.isConnected() && Communication.isUSSL());
		// Drops the link so the next connect starts from a disconnected state.
		NexoTalk.disconnect(false);
		assertTrue(Connection.connect("127.0.0.1", port, "secret", false, app.get(), NexoVision.handler, null));
		assertTrue(Connection.isConnected() && !Communication.isUSSL());
	}

	@Test
	public void connectionScreenAndToggle() throws Exception {
		app = NexoVisionHost.start(null, null);
		// The toggle is the action view of the connection menu item, not a view in the activity
		// layout.
		final ToggleButton toggle = (ToggleButton) NexoVision.menuItem_connection.getActionView().findViewById(R.id.titlebar_button_connection);
		// A long press starts the Connection screen for a result; Robolectric does not launch it,
		// so the test builds it from the recorded intent.
		toggle.performLongClick();
		final Intent intent = shadowOf(app.get()).getNextStartedActivityForResult().intent;
		final Connection screen = Robolectric.buildActivity(Connection.class, intent).setup().get();
		((EditText) screen.findViewById(R.id.EditTextCN01)).setText("127.0.0.1:" + c.getPort());
		((EditText) screen.findViewById(R.id.EditTextCN02)).setText("nope");
		screen.findViewById(R.id.ConnectionButton_Connect).performClick();
		// A refused login is reported by a toast, so its arrival marks the attempt as finished.
		NexoVisionHost.until(() -> ShadowToast.getLatestToast() != null);
		assertFalse(screen.isFinishing() || Connection.isConnected());

		((EditText) screen.findViewById(R.id.EditTextCN02)).setText("secret");
		screen.findViewById(R.id.ConnectionButton_Connect).performClick();
		// A successful login finishes the screen and turns the toggle on.
		NexoVisionHost.until(() -> screen.isFinishing() && toggle.isChecked());
		// The address is stored as host:port under pref_systemlastip, which the toggle later uses
		// to reconnect.
		assertEquals("127.0.0.1:" + c.getPort(), NexoVision.sharedPrefs.getString("pref_systemlastip", ""));

		toggle.performClick(); // disconnects
		NexoVisionHost.until(() -> !toggle.isChecked() && !Connection.isConnected());
		toggle.performClick(); // connects with the saved address and password
		NexoVisionHost.until(() -> toggle.isChecked() && Connection.isConnected());
	}

	@Test
	public void tilesFollowThePolledStatesAndALightSwitchesOnTap() throws Exception {
		// Passing an address and password makes the app connect as it starts.
		app = NexoVisionHost.start("127.0.0.1:" + c.getPort(), "secret");
		NexoVisionHost.until(Connection::isConnected);
		final RoomFragment kitchen = kitchen();
		final ISwitch motion = (ISwitch) NVModel.getElement("Hall motion");
		final Light light = (Light) NVModel.getElement("Kitchen light");
		// Waits for the first poll to fill both elements so that the initial state the controller
		// reports can be asserted.
		NexoVisionHost.until(() -> motion.isUpdated() && light.isUpdated());
		assertEquals(Light.ON, light.getState(0));

		// A change made on the controller's side reaches the app only through polling, hence the
		// wait.
		c.set("Hall motion", "1");
		NexoVisionHost.until(() -> motion.getState(0) == 1);

		// The tile position is the light's index in the fragment's current elements, and
		// performItemClick with the adapter's view for that position acts as a tap.
		final int pos = kitchen.CURR_ELEMENTS.indexOf(light);
		kitchen.GV.performItemClick(kitchen.AA.getView(pos, null, kitchen.GV), pos, pos);
		// The tap must change both the controller's state and the model's state.
		NexoVisionHost.until(() -> "0".equals(c.state("Kitchen light")) && Light.OFF.equals(light.getState(0)));
	}

	@Test
	public void reconnectsByItselfAfterTheControllerComesBack() throws Exception {
		app = NexoVisionHost.start("127.0.0.1:" + c.getPort(), "secret");
		NexoVisionHost.until(Connection::isConnected);
		// The port is kept so the new controller listens where the app tries to reconnect.
		final int port = c.getPort();
		c.stop();
		NexoVisionHost.until(() -> !Connection.isConnected());
		// A one-line resource list is enough, because only the link matters here.
		c = Controller.start(port, "secret", "7 Kitchen light = 1");
		// AutoReconnect counts down 10 s before each try
		for (int i = 0; i < 20 && !Connection.isConnected(); i++)
			NexoVisionHost.idle(1000);
		// The loop allows up to 20 idle seconds, room for two of the 10 s countdowns.
		assertTrue(Connection.isConnected());
	}

	@Test
	public void importedResourcesAreAddedWithTheirCategoryAndIcons() throws Exception {
		app = NexoVisionHost.start("127.0.0.1:" + c.getPort(), "secret");
		NexoVisionHost.until(Connection::isConnected);
		final RoomFragment kitchen = kitchen();
		// The last tile of the room grid is the "+" tile, and tapping it starts the Resources
		// screen for a result.
		final int plus = kitchen.AA.getCount() - 1;
		kitchen.GV.performItemClick(kitchen.AA.getView(plus, null, kitchen.GV), plus, plus);
		final Intent intent = shadowOf(app.get()).getNextStartedActivityForResult().intent;
		assertEquals(Resources.class.getName(), intent.getComponent().getClassName());
		final ActivityController<Resources> rc = Robolectric.buildActivity(Resources.class, intent).setup();
		Resources screen = rc.get();
		final ListView list = (ListView) screen.findViewById(R.id.ResourcesList);
		try {
			// outputs (row 5), imported alone, then both of them checked and added
			list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
			// The list holds two rows once the outputs have been imported.
			NexoVisionHost.until(() -> list.getAdapter().getCount() == 2);
			// Clicking each row checks it, and Add is enabled only after that.
			for (int i = 0; i < 2; i++)
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			final View add = screen.findViewById(R.id.ResourcesButton_Add);
			assertTrue(add.isEnabled());
			add.performClick();
			// turned while the outputs are listed: the root list, with the outputs kept, and Back
			// closes it
			screen = rc.recreate().get();
			// Row 5 of the root list names the output type with the count of the kept outputs,
			// here 2.
			assertEquals(screen.getString(R.string.ResourceTypeName_Output) + " (2)", ((ListView) screen.findViewById(R.id.ResourcesList)).getAdapter().getItem(5));
			// Back is sent as a down event followed by an up event, as a key press produces.
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertTrue(screen.isFinishing());
		} finally {
			// The screen is a NexoTalk listener, and it is removed in finally so that no later
			// callback reaches it even when an assertion fails; screen holds the recreated
			// instance by then.
			NexoTalk.removeNexoTalkListener(screen);
		}

		final IElement pump = NVModel.getElement("Garden pump");
		// An imported output gets its resource name as its source, goes into the automation
		// category and gets the switch icons for on and off.
		assertEquals("Garden pump", ((ISwitch) pump).getSource());
		assertTrue(NVModel.getCategory(NVModel.CATEGORY_AUTOMATION).getElements().contains(pump));
		assertEquals("i_1_3d_automatyka_lacznik_on", pump.getImage(0));
		assertEquals("i_1_3d_automatyka_lacznik_off", pump.getImage(1));
	}

	@Test
	public void keyExchangeReadTakesAMessageThatFillsTheBuffer() throws Exception {
		// Backlog 1 on loopback; only one client ever connects.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// Points EthPortCommunication at this server and opens the port without any login.
			EthPortCommunication.SetupPort("127.0.0.1", "" + server.getLocalPort());
			assertTrue(EthPortCommunication.OpenPort());
			try (Socket s = server.accept()) {
				// Sends 300 'k' bytes, more than the 255-byte buffer passed below can take.
				s.getOutputStream().write(new String(new char[300]).replace('\0', 'k').getBytes());
				// The pause lets all 300 bytes arrive before read is called.
				Thread.sleep(200);
				// With more waiting than fits, read must return 254, one byte short of the buffer
				// length.
				assertEquals(254, EthPortCommunication.read(new byte[255], false));
			}
		} finally {
			// Closed in finally so a failed OpenPort or assertion does not leave the port open for
			// later tests.
			EthPortCommunication.ClosePort();
		}
	}

	@Test
	public void importEndsWhenTheLastTypeCountsFewerThanItListed() throws Exception {
		// A one-element array lets the anonymous listener record the end of the import.
		final boolean[] ended = { false };
		final NexoTalk.NexoTalkListener listener = new NexoTalk.NexoTalkListener() {
			public void onStatusUpdate(IElement el, boolean finish) {}
			public void onImport(int type, int iterator) {}
			public void onImportEnd(ArrayList<Integer> types) { ended[0] = true; }
			public void connectionStatus(boolean connected) {}
		};
		NexoTalk.addNexoTalkListener(listener);
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// The scripted controller runs on its own thread, because connect blocks on the main
			// thread until the login replies come.
			new Thread(() -> outputRemovedWhileListed(server)).start();
			// No activity is given, and the handler runs on the main looper.
			assertTrue(Connection.connect("127.0.0.1", "" + server.getLocalPort(), "secret", false, null, new Handler(Looper.getMainLooper()), null));
			// Imports type 5 only; waitForResImport blocks until the import is over.
			NexoTalk.startResImport(new ArrayList<Integer>(Arrays.asList(5)));
			NexoTalk.waitForResImport();
			assertTrue(ended[0]);
			// Only the output listed before its removal, "Gate", is imported, yet the import still
			// ends.
			assertEquals(Arrays.asList("Gate"), NexoTalk.getImportedResources().get(5));
		} finally {
			NexoTalk.removeNexoTalkListener(listener);
			Communication.ClosePort();
		}
	}

	/** A controller (plain text, any password) whose only output is removed once it was listed. */
	private static void outputRemovedWhileListed(ServerSocket server) {
		// Accepts exactly one client; the socket closes when the script ends or fails.
		try (Socket s = server.accept()) {
			final DataInputStream in = new DataInputStream(s.getInputStream());
			final OutputStream out = s.getOutputStream();
			// Login script: greeting, then the plain reply, then no uSSL, then the hash, then the
			// login confirmation, each message ending in a zero byte.
			out.write("controller\0".getBytes());
			in.readFully(new byte[7]); // "plain\n\0"
			out.write("NO uSSL\0".getBytes());
			in.readFully(new byte[18]); // the password's hash, "\n\0"
			out.write("LOGIN OK\0".getBytes());
			String next = null;
			// Each iteration reads one zero-terminated message into m and clears it for the next.
			for (StringBuilder m = new StringBuilder();; m.setLength(0)) {
				// Bytes are collected up to the zero byte; -1 means the client closed the link and
				// ends the thread.
				for (int b; (b = in.read()) != 0; m.append((char) b))
					if (b < 0)
						return;
				// The body follows the first colon; when there is no colon, indexOf gives -1 and
				// the whole message is taken.
				final String body = m.substring(m.indexOf(":") + 1);
				// A ping gets a pong, and any other message gets an empty reply unless it is
				// answered below.
				String reply = body.equals("ping") ? "~00000000:pong" : "~00000000:";
				// A listing request for type 5 at index 0 prepares "Gate", and any later index
				// prepares an empty listing, so the output seems gone after it was listed.
				if (body.startsWith("system T 5 "))
					next = body.startsWith("system T 5 0 ") ? "~00000000:~T 5 0 Gate" : "~00000000:~T 5 0";
				else if (body.equals("get") && next != null) {
					reply = next;
					next = null;
				}
				out.write((reply + "\0").getBytes());
			}
		} catch (IOException e) {
			// the test is over
		}
	}
}
