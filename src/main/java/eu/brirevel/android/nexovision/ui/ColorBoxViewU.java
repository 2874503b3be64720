package eu.brirevel.android.nexovision.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Colour swatch. Style 0 is a preset: a press released inside the box fires onColorBoxChanged
 * with its colour; held at least ViewConfiguration.getLongPressTimeout() ms (release time minus
 * down time) it fires onColorBoxRequest, the store gesture. Style 1 is the preview: the chosen
 * colour (setValue) on the left half and the device's colour (setDeviceValue) on the right.
 */
public class ColorBoxViewU extends View {

	public interface ColorBoxListener {
		void onColorBoxChanged(int color);
		void onColorBoxRequest();
	}

	private ColorBoxListener listener = null;
	private int style = 0;
	private int value = Color.BLACK, dev_value = Color.BLACK;
	private boolean on = true, pressed = false;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF box = new RectF();

	public ColorBoxViewU(Context context) {
		super(context);
	}

	public ColorBoxViewU(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setStyle(int style) {
		this.style = style;
		invalidate();
	}

	public void initialize() {
		pressed = false;
		invalidate();
	}

	public void setColorBoxListener(ColorBoxListener listener) {
		this.listener = listener;
	}

	public void setValue(int color) {
		value = color;
		invalidate();
	}

	public void setDeviceValue(int color) {
		dev_value = color;
		invalidate();
	}

	/**
	 * A device that is off dims the device half of the preview.
	 */
	public void setOn(boolean on) {
		this.on = on;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		switch (me.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			break;
		case MotionEvent.ACTION_UP:
			// A release dragged off the box fires nothing.
			boolean inside = me.getX() >= 0 && me.getY() >= 0 && me.getX() < getWidth() && me.getY() < getHeight();
			if (pressed && inside && listener != null) {
				// The time is measured from the events themselves, so the request fires on
				// release, not while the finger is still down.
				if (me.getEventTime() - me.getDownTime() >= ViewConfiguration.getLongPressTimeout())
					listener.onColorBoxRequest();
				else
					listener.onColorBoxChanged(value);
			}
			pressed = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			pressed = false;
			break;
		}
		// Redraws so the border lights or dims with pressed.
		invalidate();
		// Consumes DOWN, so the UP and CANCEL of the same gesture reach this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas c) {
		// The margin is a twelfth of the shorter side. For example, 120×60 gives m = 5, corner
		// radius 5 and stroke 2.5.
		float w = getWidth(), h = getHeight(), m = Math.min(w, h) / 12;
		box.set(m, m, w - m, h - m);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(value);
		c.drawRoundRect(box, m, m, paint);
		if (style == 1) {
			// The right half is painted over the left. The extra rect squares off its rounded left
			// corners so the seam in the middle is straight.
			box.left = w / 2;
			paint.setColor(dev_value);
			c.drawRoundRect(box, m, m, paint);
			c.drawRect(w / 2, m, w / 2 + m, h - m, paint);
			if (!on) {
				// A translucent grey veil over the device half.
				paint.setColor(Color.argb(170, 90, 90, 90));
				c.drawRoundRect(box, m, m, paint);
				c.drawRect(w / 2, m, w / 2 + m, h - m, paint);
			}
			// Restored so the border goes round the whole box.
			box.left = m;
		}
		// Border, lit while pressed
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(m / 2);
		paint.setColor(pressed ? Color.WHITE : Color.GRAY);
		c.drawRoundRect(box, m, m, paint);
	}
}
