/*
 * Callback reporting that an item moved from oldIndex to newIndex.
 */
package eu.brirevel.android.nexovision.ui;

public interface OnRearrangeListener {
	public void onRearrange(int oldIndex, int newIndex);
}
