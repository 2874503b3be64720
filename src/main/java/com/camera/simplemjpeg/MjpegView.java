package com.camera.simplemjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the frames of an MjpegInputStream. A thread takes the frames one after another, keeps
 * the newest for getBitmap and draws it whenever the surface is there.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Scales the picture to the view, keeping the resolution's aspect ratio. Any other mode draws
	 * it at the resolution, centred.
	 */
	public final static int SIZE_BEST_FIT = 4;

	/**
	 * The screen holding the view, told when a frame could not be decoded.
	 */
	public interface ImageErrorListener {
		public void setImageError();
	}

	private MjpegInputStream mIn = null;
	/**
	 * Volatile because stopPlayback clears it from another thread, and the running thread checks
	 * it after every frame.
	 */
	private volatile MjpegViewThread thread = null;
	// While frozen the thread goes on reading, so the picture is live again at once on unfreeze
	private volatile boolean freeze = false;
	private boolean surfaceDone = false;
	private boolean showFps = false;
	private int displayMode = SIZE_BEST_FIT;
	private int dispWidth, dispHeight;
	private Bitmap bitmap = null;
	private String fps = "";
	private Paint fpsPaint;

	public MjpegView(Context context) {
		super(context);
		init();
	}

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		getHolder().addCallback(this);
		fpsPaint = new Paint();
		fpsPaint.setColor(Color.WHITE);
		fpsPaint.setTextSize(24);
	}

	public void setResolution(int width, int height) {
		dispWidth = width;
		dispHeight = height;
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
	}

	public void showFps(boolean b) {
		showFps = b;
	}

	/**
	 * A null source leaves the view as it is; a stream starts playing at once.
	 */
	public void setSource(MjpegInputStream source) {
		mIn = source;
		if (source != null) {
			startPlayback();
		}
	}

	/**
	 * Does nothing until there is a source: setSource starts the playback then.
	 */
	public void startPlayback() {
		// Only one thread runs at a time; a live thread is left as it is.
		if ((mIn != null) && !isStreaming()) {
			thread = new MjpegViewThread(mIn);
			thread.start();
		}
	}

	/**
	 * Ends the thread and closes the source, which frees its connection or port.
	 */
	public void stopPlayback() {
		// Clearing the field makes the thread stop after its current frame. Closing the source
		// makes a blocked read throw, so the thread ends sooner.
		thread = null;
		if (mIn != null) {
			try {
				mIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isStreaming() {
		// Read once, so that a stop between the null check and isAlive cannot make the check use
		// null.
		MjpegViewThread t = thread;
		return (t != null) && t.isAlive();
	}

	public void freezePlayback() {
		freeze = true;
	}

	public void unfreezePlayback() {
		freeze = false;
	}

	public boolean isFreezedPlayback() {
		return freeze;
	}

	/**
	 * Returns once the thread has put up the frame it was on when the playback was frozen: it
	 * changes the frame only while it holds this view's lock.
	 */
	public synchronized void waitFreezed() {
	}

	/**
	 * Synchronized because the thread swaps the frame while holding this lock.
	 */
	public synchronized Bitmap getBitmap() {
		return bitmap;
	}

	public void freeCameraMemory() {
		stopPlayback();
		// The thread is detached by now and no longer stores frames, so the bitmap stays cleared.
		synchronized (this) {
			bitmap = null;
		}
	}

	public synchronized void surfaceCreated(SurfaceHolder holder) {
		surfaceDone = true;
	}

	/**
	 * Redraws the last frame at the new surface size.
	 */
	public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		draw();
	}

	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		surfaceDone = false;
	}

	/**
	 * Draws the frame, when there are a frame and a surface. Called with this view's lock held.
	 */
	private void draw() {
		if (!surfaceDone || (bitmap == null)) {
			return;
		}
		SurfaceHolder holder = getHolder();
		// Returns null while the surface is not ready; the frame is then skipped.
		Canvas c = holder.lockCanvas();
		if (c == null) {
			return;
		}
		try {
			int width = dispWidth;
			int height = dispHeight;
			if (displayMode == SIZE_BEST_FIT) {
				width = c.getWidth();
				// For example, a 1080-wide canvas with a 640x480 resolution gives 1080x810. If the
				// canvas is only 600 high, it becomes 800x600. This needs a resolution with
				// nonzero sizes.
				height = width * dispHeight / dispWidth;
				if (height > c.getHeight()) {
					height = c.getHeight();
					width = height * dispWidth / dispHeight;
				}
			}
			int x = (c.getWidth() - width) / 2;
			int y = (c.getHeight() - height) / 2;
			c.drawColor(Color.BLACK);
			c.drawBitmap(bitmap, null, new Rect(x, y, x + width, y + height), null);
			if (showFps) {
				// ascent is negative, so the top of the text sits 8 px below the picture's corner.
				c.drawText(fps, x + 8, y + 8 - fpsPaint.ascent(), fpsPaint);
			}
		} finally {
			// Posted even when drawing throws; otherwise the surface would stay locked.
			holder.unlockCanvasAndPost(c);
		}
	}

	private class MjpegViewThread extends Thread {
		private final MjpegInputStream in;

		MjpegViewThread(MjpegInputStream in) {
			this.in = in;
		}

		public void run() {
			long start = SystemClock.uptimeMillis();
			int frames = 0;

			try {
				// Ends once the view clears this thread or starts another one.
				while (thread == this) {
					Bitmap b = in.readMjpegFrame();
					// A frame that cannot be decoded is reported to the context, if it listens,
					// and reading goes on.
					if (b == null) {
						if (getContext() instanceof ImageErrorListener) {
							((ImageErrorListener) getContext()).setImageError();
						}
						continue;
					}
					frames++;
					// Counts the decoded frames over windows of at least one second.
					if (SystemClock.uptimeMillis() - start >= 1000) {
						fps = frames + " fps";
						frames = 0;
						start = SystemClock.uptimeMillis();
					}
					synchronized (MjpegView.this) {
						// While frozen, or after a stop, the frame shown stays the same, but it is
						// still redrawn.
						if (!freeze && (thread == this)) {
							bitmap = b;
						}
						draw();
					}
				}
			} catch (IOException e) {
				// The end of the stream, or stopPlayback closed it
			}
		}
	}
}
