package eu.brirevel.android.nexovision.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round knob with its value and unit in the middle and an on/off toggle below it.
 * The toggle is the bottom quarter of the view (y >= 3/4 of getHeight()); a press and release
 * inside it fires the listener with the knob's value and the opposite of the device's state.
 * With zeroIsOff there is no toggle and the knob fills the whole view.
 * The knob is the rest of the view, centred at (getWidth()/2, knob height/2). While dragging,
 * the value follows the finger's angle about that centre, measured clockwise from 12 o'clock:
 * -135 deg is min, 0 (straight up) is the middle of the range, +135 deg is max; the gap at the
 * bottom clamps to the nearer end, and the hub (a quarter of the radius) keeps the value. Releasing
 * the finger fires the listener with that value and on = true (with zeroIsOff, on = value > 0).
 */
public class RotaryKnobViewU extends View {

	public interface RotaryKnobListener {
		void onKnobChanged(int value, boolean on);
	}

	private RotaryKnobListener listener = null;
	private String unit = "";
	private int mode = 0;
	private boolean zeroIsOff = false;
	private int min = 0, max = 100;
	/** The user's knob. */
	private int value = 0;
	/** The device's value and states, as last given to setValue. */
	private int dev_value = 0;
	private boolean dev_on = false, dev_output = false;
	private boolean dragging = false, toggle_down = false;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	public RotaryKnobViewU(Context context) {
		super(context);
	}

	public RotaryKnobViewU(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Mode 1 is the thermostat style: a warm arc, and the toggle lights orange while the output
	 * heats. zeroIsOff is the dimmer style: no toggle, and 0 means off.
	 */
	public void initialize(String unit, int mode, boolean zeroIsOff) {
		this.unit = unit;
		this.mode = mode;
		this.zeroIsOff = zeroIsOff;
		invalidate();
	}

	public void setBorderValues(int min, int max) {
		this.min = min;
		this.max = max;
		// Only the user's knob is clamped here. angleOf clamps the device value when it is drawn.
		value = clamp(value);
		invalidate();
	}

	public void setKnobListener(RotaryKnobListener listener) {
		this.listener = listener;
	}

	/**
	 * Device state; on/off follows v > 0. Never calls the listener; only the first call
	 * (first == true) moves the user's knob, and not while it is dragged.
	 */
	public void setValue(int v, boolean first) {
		setValue(v, v > 0, first, false);
	}

	public void setValue(int v, boolean on, boolean first) {
		setValue(v, on, first, false);
	}

	public void setValue(int v, boolean on, boolean first, boolean outputOn) {
		dev_value = v;
		dev_on = on;
		dev_output = outputOn;
		if (first && !dragging) value = clamp(v);
		invalidate();
	}

	private int clamp(int v) {
		return Math.max(min, Math.min(max, v));
	}

	private float knobHeight() {
		// Example: a view 200 px tall gives 150 px to the knob and 50 px to the toggle.
		return zeroIsOff ? getHeight() : getHeight() * 3 / 4f;
	}

	private float radius() {
		// Half the stroke is r/12, so the arc reaches 0.42 + 0.035 of the smaller side, which
		// stays under half of it.
		return Math.min(getWidth(), knobHeight()) * 0.42f;
	}

	/** Angle in degrees, clockwise from 12 o'clock, of value v on the knob's 270 deg sweep. */
	private float angleOf(int v) {
		// Example: min 10, max 30, v 20 gives -135 + 270 * 10 / 20 = 0. Equal ends would divide by
		// zero, so they sit at min.
		return max == min ? -135 : -135 + 270f * (clamp(v) - min) / (max - min);
	}

	private int valueAt(float x, float y) {
		// dy is flipped so that up is positive, and atan2(dx, dy) then gives the clockwise angle
		// from 12 o'clock.
		float dx = x - getWidth() / 2f, dy = knobHeight() / 2f - y;
		// The hub has no angle: a finger there leaves the value as it is.
		if (dx * dx + dy * dy < radius() * radius() / 16) return value;
		double a = Math.toDegrees(Math.atan2(dx, dy));
		a = Math.max(-135, Math.min(135, a));
		// Example: the finger at 3 o'clock (a = 90) on 0..100 gives round(225 / 270 * 100) = 83.
		return min + (int) Math.round((a + 135) / 270 * (max - min));
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Worked out for each event, so a drag that strays below the knob still turns it, and a
		// toggle press counts only if it is also released inside the toggle.
		boolean in_toggle = !zeroIsOff && me.getY() >= knobHeight();
		switch (me.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (in_toggle) toggle_down = true;
			else dragging = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				value = valueAt(me.getX(), me.getY());
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				value = valueAt(me.getX(), me.getY());
				invalidate();
				// Turning the knob switches on (with the dimmer, 0 is off).
				if (listener != null) listener.onKnobChanged(value, zeroIsOff ? value > 0 : true);
			} else if (toggle_down && in_toggle) {
				toggle_down = false;
				// The toggle sends the user's knob value, not the device's, together with the
				// flipped state.
				if (listener != null) listener.onKnobChanged(value, !dev_on);
			}
			// Cleared on every release, so a press that slid out of the toggle cannot fire on a
			// later one.
			toggle_down = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			toggle_down = false;
			invalidate();
			break;
		}
		// Consuming ACTION_DOWN is what brings the move and up events of the gesture to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas c) {
		float cx = getWidth() / 2f, cy = knobHeight() / 2f, r = radius();
		int lit = mode == 1 ? Color.rgb(240, 120, 40) : Color.rgb(250, 200, 60);
		// Track, then the device's value as a lit arc (grey when off).
		oval.set(cx - r, cy - r, cx + r, cy + r);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(r / 6);
		paint.setColor(Color.rgb(70, 70, 70));
		// Canvas angles run clockwise from 3 o'clock, so 135 is the knob's -135 deg and 270 covers
		// the whole track.
		c.drawArc(oval, 135, 270, false, paint);
		paint.setColor(dev_on ? lit : Color.rgb(140, 140, 140));
		// Sweep = knob angle + 135: 0 at min, 270 at max.
		c.drawArc(oval, 135, angleOf(dev_value) + 135, false, paint);
		// Knob body with a pointer at the user's value.
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.rgb(45, 45, 50));
		c.drawCircle(cx, cy, r * 0.8f, paint);
		double a = Math.toRadians(angleOf(value));
		paint.setColor(Color.WHITE);
		// sin for x and -cos for y, because the angle is measured from 12 o'clock and screen y
		// grows downward.
		c.drawCircle(cx + (float) Math.sin(a) * r * 0.65f, cy - (float) Math.cos(a) * r * 0.65f, r / 10, paint);
		// The user's value while dragging, otherwise the device's.
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(r / 3);
		c.drawText((dragging ? value : dev_value) + unit, cx, cy + r / 9, paint);
		if (!zeroIsOff) {
			// Toggle: green when on, orange while the thermostat's output heats, grey when off.
			float top = knobHeight(), h = getHeight() - top;
			oval.set(cx - h, top + h * 0.15f, cx + h, getHeight() - h * 0.15f);
			paint.setColor(!dev_on ? Color.rgb(110, 110, 110) : (mode == 1 && dev_output ? lit : Color.rgb(80, 170, 80)));
			c.drawRoundRect(oval, h / 3, h / 3, paint);
			paint.setColor(Color.WHITE);
			paint.setTextSize(h / 3);
			c.drawText(dev_on ? "I" : "O", cx, top + h * 0.62f, paint);
		}
	}
}
