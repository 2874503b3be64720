/*
 * Runs the videophone path end to end against a Videophone door station and an MjpegCamera served
 * on localhost. The first test starts the reroute service the app asked for, waits for the door to
 * see its reader, then has the door ring and checks that the screen opens, shows 160 pixel wide
 * frames and sends start, stop and decline back to the door, and that the reader reconnects to a
 * restarted door. The finally block stops every server, the service and the app even when an
 * assertion fails. The second test opens and closes the screen with no videophone element in the
 * project.
 */
package eu.brirevel.android.nexovision.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.View;

import camera.MjpegCamera;

import com.camera.simplemjpeg.MjpegView;

import eu.brirevel.android.nexovision.model.NVModel;
import eu.brirevel.android.nexovision.model.VidIP;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.mini.Communication;
import org.linphone.mini.LinphoneMiniManager;
import org.linphone.mini.VoipRRService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import videophone.Videophone;

/** The reroute service started by the app, a ring and the videophone screen, against the door stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideophoneTest {

	@Test
	public void rerouteCallOpensTheScreenAndItsButtonsReachTheDoor() throws Exception {
		// Written before the app starts and the service is built, so both see the door's address.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_videophone_address", "127.0.0.1").commit();
		final Videophone door = new Videophone(8080, 1023);
		// Serves 160 by 120 frames, the size given to the element and the width checked on the
		// screen.
		final MjpegCamera cam = new MjpegCamera(8888, 160, 120);
		door.start();
		final ActivityController<NexoVision> app = NexoVisionHost.start(null, null);
		ServiceController<VoipRRService> service = null;
		ActivityController<ElementControl_Videophone> screen = null;
		Videophone restarted = null;
		try {
			final VidIP vp = (VidIP) NVModel.newElement(NVModel.EL_TYPE_VIDEOPHONE);
			vp.setName("Door");
			vp.setSource("127.0.0.1");
			vp.setSize(new Point(160, 120));
			NVModel.addElement(vp);
			// Robolectric does not run started services itself, so the intent the app started is
			// taken and the service is built and started by hand.
			service = Robolectric.buildService(VoipRRService.class, shadowOf(app.get()).getNextStartedService()).create().startCommand(0, 1);
			// The door must see the service's reader connect before it rings.
			assertTrue(door.waitForReader(5000));

			assertTrue(door.call());
			// Once any activity has been started, intents are taken off one by one until the
			// videophone screen's intent is found.
			NexoVisionHost.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			Intent intent;
			do
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			while (!intent.getComponent().getClassName().equals(ElementControl_Videophone.class.getName()));
			screen = Robolectric.buildActivity(ElementControl_Videophone.class, intent).setup();
			final ElementControl_Videophone vps = screen.get();
			final MjpegView mv = (MjpegView) vps.findViewById(R.id.mv);
			NexoVisionHost.until(() -> mv.getBitmap() != null);
			assertEquals(160, mv.getBitmap().getWidth());

			// The first click starts the call, recorded by the door as "start", with the call
			// address below; the second ends it as "stop".
			vps.buttonAcceptMakeCall.performClick();
			NexoVisionHost.until(() -> door.getActions().size() == 1);
			assertEquals("sip:root@127.0.0.1", LinphoneMiniManager.getLc().getCallAddress().toString());
			vps.buttonAcceptMakeCall.performClick();
			NexoVisionHost.until(() -> door.getActions().size() == 2);
			assertNull(LinphoneMiniManager.getLc().getCallAddress());

			// the open screen takes the next ring and its cancel itself
			assertTrue(door.call());
			NexoVisionHost.until(() -> vps.buttonDeclineCall.getVisibility() == View.VISIBLE);
			assertTrue(door.cancel());
			NexoVisionHost.until(() -> vps.buttonDeclineCall.getVisibility() != View.VISIBLE);
			assertTrue(door.call());
			NexoVisionHost.until(() -> vps.buttonDeclineCall.getVisibility() == View.VISIBLE);
			vps.buttonDeclineCall.performClick();
			NexoVisionHost.until(() -> door.getActions().size() == 3);
			assertEquals(Arrays.asList("start", "stop", "decline"), door.getActions());

			// the reader comes back to a restarted door station, and its ring reaches the screen
			door.stop();
			// A new door on the same ports; the longer 10 s wait leaves time for the reader to
			// reconnect.
			restarted = new Videophone(8080, 1023);
			restarted.start();
			assertTrue(restarted.waitForReader(10000));
			assertTrue(restarted.call());
			NexoVisionHost.until(() -> vps.buttonDeclineCall.getVisibility() == View.VISIBLE);

			// the service is destroyed while its reader retries a door that is gone
			restarted.stop();
			// Waits until the link is down, so the service is destroyed while its reader is
			// retrying.
			NexoVisionHost.until(() -> !Communication.isConnected());
			service.destroy();
			// Cleared so the finally block does not destroy the service a second time.
			service = null;
		} finally {
			// Each item is released only if it was created, so a failure partway through still
			// stops the rest.
			if (screen != null)
				screen.pause().stop().destroy();
			door.stop();
			if (restarted != null)
				restarted.stop();
			cam.stop();
			if (service != null)
				service.destroy();
			NexoVisionHost.stop(app);
		}
	}

	@Test
	public void screenOpensAndClosesWithoutAVideophoneInTheProject() throws Exception {
		final ActivityController<NexoVision> app = NexoVisionHost.start(null, null);
		try {
			assertTrue(NVModel.getElementsByType(NVModel.EL_TYPE_VIDEOPHONE).isEmpty());
			// Builds the screen through its whole lifecycle without an intent; the test passes if
			// nothing throws.
			Robolectric.buildActivity(ElementControl_Videophone.class).setup().pause().stop().destroy();
		} finally {
			NexoVisionHost.stop(app);
		}
	}
}
