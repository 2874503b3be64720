package eu.brirevel.android.nexovision.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal slider over a gradient track, with a round handle for the user's value and a small
 * mark under the track for the device's value.
 * The track runs from x = getHeight()/2 (min) to x = getWidth() - getHeight()/2 (max); a touch
 * left or right of it clamps to the end. Down and each move fire the listener with done false,
 * the release fires it with done true.
 */
public class SliderViewU extends View {

	public interface SliderListener {
		void onSliderChanged(int value, boolean done);
	}

	private SliderListener listener = null;
	private String unit = "";
	private int min = 0, max = 255;
	/** The user's handle and the device's value. */
	private int value = 0, dev_value = 0;
	private int color_min = Color.BLACK, color_max = Color.WHITE;
	private boolean on = true, dragging = false;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF track = new RectF();

	public SliderViewU(Context context) {
		super(context);
	}

	public SliderViewU(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Same arguments as the knob's; only the unit is used, drawn after the value on the handle.
	 */
	public void initialize(String unit, int mode, boolean zeroIsOff) {
		this.unit = unit;
		invalidate();
	}

	public void setBorderValues(int min, int max) {
		this.min = min;
		this.max = max;
		invalidate();
	}

	public void setSliderListener(SliderListener listener) {
		this.listener = listener;
	}

	public void setGradientColor(int atMin, int atMax) {
		color_min = atMin;
		color_max = atMax;
		invalidate();
	}

	/**
	 * Device value: never calls the listener; only the first call moves the handle, and not while
	 * it is dragged.
	 */
	public void setValue(int v, boolean first) {
		dev_value = v;
		if (first && !dragging) value = clamp(v);
		invalidate();
	}

	/**
	 * Moves the handle; the listener hears of it only when notify is true.
	 */
	public void setUserValue(int v, boolean notify) {
		value = clamp(v);
		invalidate();
		// Reported as done, the same as a release.
		if (notify && listener != null) listener.onSliderChanged(value, true);
	}

	/**
	 * A device that is off greys the track.
	 */
	public void setOn(boolean on) {
		this.on = on;
		invalidate();
	}

	private int clamp(int v) {
		return Math.max(min, Math.min(max, v));
	}

	private float xOf(int v) {
		float pad = getHeight() / 2f;
		// Example: a 100 x 20 view with range 0..255 and v 128 gives pad 10 and 10 + 80 * 128 /
		// 255 ≈ 50.2.
		return max == min ? pad : pad + (getWidth() - 2 * pad) * (clamp(v) - min) / (max - min);
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		int action = me.getActionMasked();
		if (action == MotionEvent.ACTION_CANCEL) {
			dragging = false;
			// A cancel leaves the handle where the last move put it and tells the listener
			// nothing.
			return true;
		}
		float pad = getHeight() / 2f, len = getWidth() - 2 * pad;
		// The inverse of xOf. Math.max(1, len) avoids dividing by zero or by a negative length
		// when the view is no wider than it is tall.
		value = clamp(min + Math.round((me.getX() - pad) / Math.max(1, len) * (max - min)));
		// Every action other than up, down and moves alike, counts as still dragging.
		dragging = action != MotionEvent.ACTION_UP;
		invalidate();
		if (listener != null) listener.onSliderChanged(value, !dragging);
		return true;
	}

	@Override
	protected void onDraw(Canvas c) {
		float h = getHeight(), pad = h / 2f, w = getWidth();
		// Track
		track.set(pad / 2, h * 0.3f, w - pad / 2, h * 0.6f);
		paint.setStyle(Paint.Style.FILL);
		// The gradient spans only the handle's range, pad to w - pad. The rounded track ends
		// beyond it take the end colours through CLAMP.
		paint.setShader(new LinearGradient(pad, 0, w - pad, 0, color_min, color_max, Shader.TileMode.CLAMP));
		c.drawRoundRect(track, h * 0.15f, h * 0.15f, paint);
		paint.setShader(null);
		if (!on) {
			paint.setColor(Color.argb(170, 90, 90, 90));
			c.drawRoundRect(track, h * 0.15f, h * 0.15f, paint);
		}
		// Device mark
		paint.setColor(on ? Color.WHITE : Color.GRAY);
		// The mark sits under the track at the device's value, 1/10 of the height wide.
		c.drawRect(xOf(dev_value) - h / 20, h * 0.65f, xOf(dev_value) + h / 20, h * 0.95f, paint);
		// Handle
		float x = xOf(value);
		paint.setColor(Color.rgb(230, 230, 230));
		c.drawCircle(x, h * 0.45f, h * 0.3f, paint);
		paint.setColor(Color.rgb(40, 40, 40));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(h * 0.22f);
		c.drawText(value + unit, x, h * 0.53f, paint);
	}
}
