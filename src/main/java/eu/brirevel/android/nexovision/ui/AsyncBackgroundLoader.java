package eu.brirevel.android.nexovision.ui;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

/**
 * Loads a page's background off the UI thread, one page at a time under NexoVision.BKGSET_SEM, and
 * sets it on the page when done, if the page is still added. viewIdx names the Groups page's tab;
 * the pages load the background of the tab that they show.
 */
public class AsyncBackgroundLoader extends AsyncTask<Void, Void, Boolean> {

	private final Fragment frag;
	private final int divider;

	public AsyncBackgroundLoader(Fragment frag, int viewIdx, int divider) {
		this.frag = frag;
		this.divider = divider;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// The permit is taken here and given back in onPostExecute, so it is held from the
			// decode until the bitmap is set.
			NexoVision.BKGSET_SEM.acquire();
		} catch (InterruptedException e) {
			return false;
		}
		if (frag.isAdded()) {
			if (frag instanceof GroupsFragment)
				((GroupsFragment) frag).loadBackground(divider);
			else if (frag instanceof ElementsFragment)
				((ElementsFragment) frag).loadBackground(divider);
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean acquired) {
		// An interrupted wait took no permit, so there is nothing to release.
		if (!acquired)
			return;
		if (frag.isAdded()) {
			if (frag instanceof GroupsFragment)
				((GroupsFragment) frag).setBackground();
			else if (frag instanceof ElementsFragment)
				((ElementsFragment) frag).setBackground();
		}
		// Released only after the set, so the next page's decode waits until this one is shown.
		NexoVision.BKGSET_SEM.release();
	}
}
