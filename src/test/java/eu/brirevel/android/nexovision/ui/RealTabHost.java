package eu.brirevel.android.nexovision.ui;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the host run the real TabHost and TabSpec: Robolectric's own shadow of it looks for the tabs in the
 * activity, where the Groups page's tabs are not while the page is being built.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/**
	 * The empty TabSpec shadow likewise leaves the real TabSpec code running.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
