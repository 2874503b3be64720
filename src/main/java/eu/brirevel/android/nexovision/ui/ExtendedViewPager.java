package eu.brirevel.android.nexovision.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off, so the page stays put while its tiles are being
 * reordered.
 */
public class ExtendedViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public ExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * While false, the pager neither intercepts nor handles touches, so the current page stays put
	 * and its views get every gesture.
	 */
	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// When disabled, touches go on to the page's own views untouched.
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false while disabled means touches landing on the pager itself never scroll
		// it.
		return pagingEnabled && super.onTouchEvent(event);
	}
}
