package eu.brirevel.android.nexovision.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A tile's label: one line that scrolls as a marquee while the label is selected, so long names
 * can be read whole.
 */
public class IconLabel extends TextView {

	public IconLabel(Context context) {
		super(context);
		initialize();
	}

	public IconLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	/**
	 * The marquee works only on single-line text and scrolls only while the label is selected.
	 */
	private void initialize() {
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 repeats the marquee for as long as the label stays selected.
		setMarqueeRepeatLimit(-1);
	}
}
