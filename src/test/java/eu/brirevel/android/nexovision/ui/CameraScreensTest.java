package eu.brirevel.android.nexovision.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;

import camera.MjpegCamera;
import camera.RtpCamera;

import com.camera.simplemjpeg.MjpegView;

import eu.brirevel.android.nexovision.model.IPCam;
import eu.brirevel.android.nexovision.model.NVModel;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The camera screens opened from a room page, against the camera stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreensTest {

	/** Puts a camera with this source in the first room, taps its tile and returns what the tap starts. */
	private static Intent tap(ActivityController<NexoVision> app, String source) throws Exception {
		final IPCam cam = (IPCam) NVModel.newElement(NVModel.EL_TYPE_CAMERA);
		cam.setName("Door cam");
		cam.setId(99);
		cam.setSource(Uri.encode(source));
		cam.setSize(new Point(160, 120));
		NVModel.addElement(cam);
		NVModel.getGroups().get(0).addElement(cam);
		NexoVision.setFragments(NexoVision.mMyPagerAdapter.getPos0() + 1, true);
		NexoVisionHost.idle(300);
		final ElementsFragment frag = (ElementsFragment) NexoVision.getCurrFragment();
		int pos = 0;
		while (frag.AA.getItem(pos) != cam)
			pos++;
		frag.GV.performItemClick(frag.AA.getView(pos, null, frag.GV), pos, pos);
		return shadowOf(app.get()).getNextStartedActivity();
	}

	/** Waits for a frame other than the one given. */
	private static Bitmap frame(Activity screen, Bitmap old) throws Exception {
		final MjpegView mv = (MjpegView) screen.findViewById(R.id.mv);
		NexoVisionHost.until(() -> mv.getBitmap() != null && mv.getBitmap() != old);
		return mv.getBitmap();
	}

	/** Closes the screen, which refreshes the page that it leaves. */
	private static void close(ActivityController<?> screen) throws Exception {
		if (screen != null)
			screen.pause().stop().destroy();
		NexoVisionHost.idle(100);
	}

	@Test
	public void httpCameraShowsFreezesAndSnapshots() throws Exception {
		final ActivityController<NexoVision> app = NexoVisionHost.start(null, null);
		final MjpegCamera cam = new MjpegCamera(0, 160, 120);
		ActivityController<ElementControl_VideophoneIP> screen = null;
		try {
			final Intent intent = tap(app, "http://127.0.0.1:" + cam.port() + "/");
			assertEquals(ElementControl_VideophoneIP.class.getName(), intent.getComponent().getClassName());
			screen = Robolectric.buildActivity(ElementControl_VideophoneIP.class, intent).setup();
			final Activity a = screen.get();
			final MjpegView mv = (MjpegView) a.findViewById(R.id.mv);
			assertEquals(160, frame(a, null).getWidth());

			mv.performClick();
			mv.waitFreezed();
			final Bitmap frozen = mv.getBitmap();
			NexoVisionHost.idle(400);
			assertSame(frozen, mv.getBitmap());
			mv.performClick();
			frame(a, frozen);

			a.findViewById(R.id.titlebar_button_snapshot).performClick();
			final File[] shots = new File(NexoVision.sharedPrefs.getString("pref_systemcamshotspath", "")).listFiles();
			assertEquals(1, shots.length);
			assertTrue(shots[0].getName().matches("IPCAM_\\d{8}_\\d{6}_Door_cam\\.jpg"));
			assertEquals(160, ImageIO.read(shots[0]).getWidth());
		} finally {
			close(screen);
			cam.stop();
			NexoVisionHost.stop(app);
		}
	}

	@Test
	public void httpCameraPathWithSpaceShowsAndNoFrameSavesNoSnapshot() throws Exception {
		final ActivityController<NexoVision> app = NexoVisionHost.start(null, null);
		final MjpegCamera cam = new MjpegCamera(0, 160, 120);
		ActivityController<ElementControl_VideophoneIP> screen = null;
		try {
			// a source typed with a space in its path
			final Intent intent = tap(app, "http://127.0.0.1:" + cam.port() + "/door cam");
			screen = Robolectric.buildActivity(ElementControl_VideophoneIP.class, intent).setup();
			assertEquals(160, frame(screen.get(), null).getWidth());
			close(screen);
			screen = null;

			// with the camera gone there is no frame, and a snapshot leaves no file
			cam.stop();
			screen = Robolectric.buildActivity(ElementControl_VideophoneIP.class, intent).setup();
			NexoVisionHost.idle(300);
			screen.get().findViewById(R.id.titlebar_button_snapshot).performClick();
			assertEquals(0, new File(NexoVision.sharedPrefs.getString("pref_systemcamshotspath", "")).listFiles().length);
		} finally {
			close(screen);
			cam.stop();
			NexoVisionHost.stop(app);
		}
	}

	@Test
	public void rtpCameraShowsAndOpensAgain() throws Exception {
		final ActivityController<NexoVision> app = NexoVisionHost.start(null, null);
		final RtpCamera cam = new RtpCamera(5004, 160, 120);
		ActivityController<ElementControl_Camera> screen = null;
		try {
			final Intent intent = tap(app, "rtp://127.0.0.1:5004");
			assertEquals(ElementControl_Camera.class.getName(), intent.getComponent().getClassName());
			for (int i = 0; i < 2; i++) {
				screen = Robolectric.buildActivity(ElementControl_Camera.class, intent).setup();
				assertEquals(160, frame(screen.get(), null).getWidth());
				close(screen);
				screen = null;
			}
		} finally {
			close(screen);
			cam.stop();
			NexoVisionHost.stop(app);
		}
	}
}
