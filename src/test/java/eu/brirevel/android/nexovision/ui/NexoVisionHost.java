package eu.brirevel.android.nexovision.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.brirevel.android.nexovision.communication.NexoTalk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's host, not a test: Robolectric builds NexoVision through create, start and resume as
 * Android does, with the sample project as default.xml in its projects folder, runs its main
 * looper for a while and saves a picture of the screen as target/nexovision.png. README.md tells
 * how to run it; the tests start the app through start().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NexoVisionHost {

	/**
	 * Puts the sample project in place and builds NexoVision; prefs may set a controller to
	 * connect to at start.
	 */
	public static ActivityController<NexoVision> start(String controller, String password) throws Exception {
		// The storage must read as mounted before the folder is made and before setup, so the app
		// finds its projects folder in place.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final File projects = new File(Environment.getExternalStorageDirectory(), "NexoVision/Projects");
		projects.mkdirs();
		// The copy fails with a NullPointerException if default.xml is not on the test classpath.
		try (InputStream in = NexoVisionHost.class.getResourceAsStream("/default.xml")) {
			// Replacing the file on every start means a project saved or edited by one test never
			// reaches the next.
			Files.copy(in, new File(projects, "default.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// A null controller leaves the preferences untouched, and the password is then unused.
		if (controller != null)
			prefs.edit().putString("pref_systemlastip", controller).putString("pref_systemlastpass", password)
					.putBoolean("pref_connectonstart", true).commit();
		// setup() runs create, start, postCreate, resume and visible in the order Android does.
		final ActivityController<NexoVision> activity = Robolectric.buildActivity(NexoVision.class).setup();
		// Gives the start's posted work and worker threads time to settle before a test looks at
		// the screen.
		idle(200);
		return activity;
	}

	/** Drops the link and ends the app, so that the next test starts afresh. */
	public static void stop(ActivityController<NexoVision> activity) throws Exception {
		NexoTalk.stopCheckConnection();
		NexoTalk.stopAutoReconnect();
		NexoTalk.disconnect(false);
		// The refreshes that the link's last reports posted run while the pages are still there
		idle(100);
		// NexoTalk is used through static calls and outlives the activity, so without this it
		// would still hold the destroyed one.
		NexoTalk.removeNexoTalkListener(activity.get());
		activity.pause().stop().destroy();
	}

	/** Waits up to 15 s for the condition, running the main looper. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each step, so one that already holds costs no wait. Each
		// miss runs at least 50 ms, until 15000 ms of wall time have passed.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); idle(50))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	/** Runs the main looper in step with the real time that the app's worker threads take. */
	public static void idle(long millis) throws InterruptedException {
		// The looper clock and the real clock move together in 20 ms steps. A length that is not a
		// multiple of 20 rounds up: 50 gives steps at 0, 20 and 40, so 60 ms.
		for (long t = 0; t < millis; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		// Runs whatever the workers posted during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view showing the text, as a user finds a button. */
	public static View find(View root, String text) {
		// Matches only the exact full text. The search is depth first in child order, so the first
		// match wins; null when none matches.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			final View found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	public static void screenshot(View root, File png) throws Exception {
		// createBitmap throws for a width or height of 0, as in a view never laid out, so each
		// side is at least 1.
		final Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void run() throws Exception {
		// Without host.controller no connection is set up; the password defaults to empty.
		final ActivityController<NexoVision> activity = start(System.getProperty("host.controller"), System.getProperty("host.password", ""));
		// host.seconds is in seconds (default 5, so 5000 ms). A value that is not a number throws
		// NumberFormatException.
		idle(1000L * Long.parseLong(System.getProperty("host.seconds", "5")));
		screenshot(activity.get().getWindow().getDecorView(), new File("target/nexovision.png"));
		stop(activity);
	}
}
