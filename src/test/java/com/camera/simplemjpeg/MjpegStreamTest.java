package com.camera.simplemjpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.os.SystemClock;

import camera.MjpegCamera;
import camera.RtpCamera;

import java.net.DatagramSocket;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A frame from each camera stand-in, read the way the camera screens read it.
 */
@RunWith(RobolectricTestRunner.class)
public class MjpegStreamTest {

	@Test
	public void httpFrameIsShown() throws Exception {
		MjpegCamera cam = new MjpegCamera(0, 160, 120);
		MjpegView mv = new MjpegView(RuntimeEnvironment.getApplication());
		try {
			HttpResponse res = new DefaultHttpClient().execute(new HttpGet(URI.create("http://127.0.0.1:" + cam.port() + "/video")));
			mv.setResolution(160, 120);
			mv.startPlayback();
			mv.setSource(new MjpegInputStream(res.getEntity().getContent()));
			long end = SystemClock.uptimeMillis() + 5000;
			while ((mv.getBitmap() == null) && (SystemClock.uptimeMillis() < end)) {
				Thread.sleep(20);
			}
			assertEquals(160, mv.getBitmap().getWidth());
			assertEquals(120, mv.getBitmap().getHeight());
		} finally {
			mv.freeCameraMemory();
			cam.stop();
		}
	}

	@Test
	public void rtpFrameIsDecodedAndPortFreed() throws Exception {
		MjpegInputStream in = new MjpegInputStream(new RTPInputStream(5004));
		RtpCamera cam = new RtpCamera(5004, 160, 120);
		try {
			Bitmap b = in.readMjpegFrame();
			assertNotNull(b);
			assertEquals(160, b.getWidth());
		} finally {
			cam.stop();
			in.close();
		}
		new DatagramSocket(5004).close();
	}
}
