/*
 * Drives the app under Robolectric. It puts an IPCam in the first room, taps its tile and builds
 * the screen that the tap started. Those screens are then checked against local MJPEG and RTP
 * cameras: frames shown, freezing on a click, and snapshot files. Further tests use RTPInputStream
 * and RTPlistener directly over loopback sockets: gap filling, a timestamp wrap, an interrupted
 * listener, and a broken or refused connection. The model and the activity are static, shared
 * state. Each test therefore closes its screen, stops its camera and stops the app in a finally
 * block.
 */
package eu.brirevel.android.nexovision.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.camera.simplemjpeg.RTPInputStream;
import com.camera.simplemjpeg.RTPlistener;
import com.camera.simplemjpeg.RTPnode;

import eu.brirevel.android.nexovision.model.IPCam;
import eu.brirevel.android.nexovision.model.NVModel;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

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
		// Uri.encode escapes every reserved character, ':' and '/' included, and the tests expect
		// the screen to open a source stored in this form.
		cam.setSource(Uri.encode(source));
		cam.setSize(new Point(160, 120));
		NVModel.addElement(cam);
		NVModel.getGroups().get(0).addElement(cam);
		// Moves the pager to the page after getPos0(), and idle gives it time to build that page
		// before it is read.
		NexoVision.setFragments(NexoVision.mMyPagerAdapter.getPos0() + 1, true);
		NexoVisionHost.idle(300);
		final ElementsFragment frag = (ElementsFragment) NexoVision.getCurrFragment();
		int pos = 0;
		// Tiles are found by identity; the loop has no bound, so the camera must be on the page.
		while (frag.AA.getItem(pos) != cam)
			pos++;
		frag.GV.performItemClick(frag.AA.getView(pos, null, frag.GV), pos, pos);
		// Only the recorded intent comes back; the caller builds the screen from it.
		return shadowOf(app.get()).getNextStartedActivity();
	}

	/** Waits for a frame other than the one given. */
	private static Bitmap frame(Activity screen, Bitmap old) throws Exception {
		final MjpegView mv = (MjpegView) screen.findViewById(R.id.mv);
		// A null old accepts any first frame; otherwise a different Bitmap object is needed, which
		// means a newer frame.
		NexoVisionHost.until(() -> mv.getBitmap() != null && mv.getBitmap() != old);
		return mv.getBitmap();
	}

	/** Closes the screen, which refreshes the page that it leaves. */
	private static void close(ActivityController<?> screen) throws Exception {
		// Accepts null so finally blocks can run after a screen was already closed and cleared.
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

			// The first click freezes the view and waitFreezed blocks until it has; 400 ms later
			// the same Bitmap object must still be shown.
			mv.performClick();
			mv.waitFreezed();
			final Bitmap frozen = mv.getBitmap();
			NexoVisionHost.idle(400);
			assertSame(frozen, mv.getBitmap());
			mv.performClick();
			// The second click resumes, so a newer frame has to arrive.
			frame(a, frozen);

			a.findViewById(R.id.titlebar_button_snapshot).performClick();
			// Exactly one file must exist, so the shots directory has to hold nothing else at this
			// point.
			final File[] shots = new File(NexoVision.sharedPrefs.getString("pref_systemcamshotspath", "")).listFiles();
			assertEquals(1, shots.length);
			// The name is IPCAM_, eight digits, six digits, then the camera name with its space
			// turned into an underscore.
			assertTrue(shots[0].getName().matches("IPCAM_\\d{8}_\\d{6}_Door_cam\\.jpg"));
			// ImageIO must decode the saved file as an image at the camera's width.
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
			// The same intent opens again after the camera has stopped; 300 ms gives it time to
			// try and fail before the snapshot.
			screen = Robolectric.buildActivity(ElementControl_VideophoneIP.class, intent).setup();
			NexoVisionHost.idle(300);
			screen.get().findViewById(R.id.titlebar_button_snapshot).performClick();
			// With no frame the snapshot must write nothing, and the first part of this test took
			// none, so the count is 0.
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
		// The fixed port 5004 must match the one in the source below.
		final RtpCamera cam = new RtpCamera(5004, 160, 120);
		ActivityController<ElementControl_Camera> screen = null;
		try {
			final Intent intent = tap(app, "rtp://127.0.0.1:5004");
			assertEquals(ElementControl_Camera.class.getName(), intent.getComponent().getClassName());
			// Opened twice, so closing the screen must release its stream and port for the next
			// opening.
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

	/** Sends a datagram for each n: sequence number n, timestamp base + 500 n, 500 bytes n. */
	private static void send(int port, int base, int... seqs) throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			for (int n : seqs) {
				// Header bytes 8 to 11 stay zero, because the fill starts at byte 12; each payload
				// is 500 copies of n.
				final byte[] packet = new byte[512];
				Arrays.fill(packet, 12, 512, (byte) n);
				ByteBuffer.wrap(packet).put((byte) 0x80).put((byte) 26).putShort((short) n).putInt(base + 500 * n);
				s.send(new DatagramPacket(packet, 512, InetAddress.getLoopbackAddress(), port));
			}
		}
	}

	/** Waits until the stream reports this much queued. */
	private static void queued(RTPInputStream in, int words) throws Exception {
		// Polls every 20 ms and fails the test after 5 seconds.
		for (long end = System.currentTimeMillis() + 5000; in.available() < words; Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	@Test
	public void rtpStreamGoesOnPastATimestampWrapAndFillsAGap() throws Exception {
		// Port 0 lets the system pick a free port, which port() reports for send.
		final RTPInputStream in = new RTPInputStream(0);
		final ServerSocket gone = new ServerSocket(0);
		// A ServerSocket opened and closed yields a local port with nothing listening, and
		// creating the second stream must not fail.
		gone.close();
		// A stream of another packet size, whose camera is not there
		final RTPInputStream other = new RTPInputStream(InetAddress.getLoopbackAddress(), gone.getLocalPort());
		try {
			// The timestamp passes 2^31 after packet 6; packet 7 is lost
			send(in.port(), Integer.MAX_VALUE - 3000, 1, 2, 3, 4, 5, 6, 8);
			queued(in, 1750);
			final byte[] b = new byte[4028];
			// readNBytes blocks until all 4028 bytes have been read or the stream ends.
			in.readNBytes(b, 0, b.length);
			// 32 header bytes, the rest of packet 1, packets 2 to 6, 500 of silence, packet 8
			assertEquals(6, b[3027]);
			assertEquals(127, b[3527]);
			// So b[3027] is the last byte of packet 6, b[3527] the last of the 500-byte gap filled
			// with 127, and b[3528] the first byte of packet 8.
			assertEquals(8, b[3528]);
		} finally {
			in.close();
			other.close();
		}
	}

	@Test
	public void rtpStreamGoesOnAfterItsListenerIsInterrupted() throws Exception {
		final RTPInputStream in = new RTPInputStream(0);
		try {
			send(in.port(), 0, 1, 2, 3, 4, 5);
			queued(in, 1000);
			// Interrupts every RTPlistener thread in the JVM, not only this stream's.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t instanceof RTPlistener)
					t.interrupt();
			// Packet 6 is taken before the listener sees the interrupt; it starts again at packet 7
			send(in.port(), 0, 6, 7, 8, 9, 10, 11, 12, 13);
			queued(in, 1500);
			final byte[] b = new byte[32];
			in.readNBytes(b, 0, b.length);
			// Byte 28 must come from packet 7, the first one taken after the restart.
			assertEquals(7, b[28]);
		} finally {
			in.close();
		}
	}

	@Test
	public void rtpListenerEndsWhenItsConnectionBreaksOrFails() throws Exception {
		final ServerSocket camera = new ServerSocket(0);
		final RTPlistener listener = new RTPlistener(InetAddress.getLoopbackAddress(), camera.getLocalPort(), new RTPnode(1460));
		listener.start();
		// accept completes the TCP connection that the listener thread opened on start.
		final Socket link = camera.accept();
		// Lingering with a timeout of 0 makes close reset the connection instead of ending it
		// normally.
		link.setSoLinger(true, 0);
		// Resets the connection
		link.close();
		listener.join(2000);
		// The listener must end within 2 seconds of the reset.
		assertFalse(listener.isAlive());
		// Closing the server frees the port so the next connection is refused; run() executes on
		// this thread, so the test only returns if run ends on that refusal.
		camera.close();
		// A camera that refuses the connection
		new RTPlistener(InetAddress.getLoopbackAddress(), camera.getLocalPort(), new RTPnode(1460)).run();
	}
}
