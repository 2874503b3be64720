/*
 * Pager adapter with three kinds of pages in order: one TypeFragment per used category, then a
 * single GroupsFragment at index POS_0, then one RoomFragment per group. Each fragment it creates
 * is recorded in a static map by page position so other screens can reach it, and it is removed
 * when the pager destroys that page.
 */
package eu.brirevel.android.nexovision.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import eu.brirevel.android.nexovision.model.NVModel;

import java.util.HashMap;

public class MyPagerAdapter extends FragmentStatePagerAdapter {
    public static HashMap<Integer, Fragment> fragReferenceMap = new HashMap<Integer, Fragment>();
    private int POS_0 = 0;

    public MyPagerAdapter(FragmentManager fm) {
        super(fm);
        // The category count is read only once, so the page layout is fixed when this adapter is
        // built.
        POS_0 = NVModel.getUsedCategories().size();
    }

    @Override
    public Fragment getItem(int pos) {
        Log.e("MyPagerAdapter", "getItem(" + pos + ")");
        if (pos < POS_0) {
            // indexOf(get(pos)) gives pos back unless an equal category appears earlier in the
            // list, in which case the earlier index is used.
            Fragment ret = TypeFragment.newInstance(NVModel.getUsedCategories()
                    .indexOf(NVModel.getUsedCategories().get(pos)));

            fragReferenceMap.put(pos, ret);
            return ret;
        } else if (pos == POS_0) {
            Fragment ret = new GroupsFragment();

            fragReferenceMap.put(pos, ret);
            return ret;
        } else {
            // With POS_0 = 3, page 5 maps to room index 5 - 3 - 1 = 1.
            Fragment ret = RoomFragment.newInstance(pos - POS_0 - 1);

            fragReferenceMap.put(pos, ret);
            return ret;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.e("MyPagerAdapter", "destroyItem(" + position + ")");
        super.destroyItem(container, position, object);
        fragReferenceMap.remove(position);
    }

    @Override
    public int getCount() {
        // With 3 categories and 4 groups there are 3 + 1 + 4 = 8 pages.
        return POS_0 + 1 + NVModel.getGroupsCount();
    }

    public Fragment getFragment(int position) {
        return fragReferenceMap.get(position);
    }

    public int getPos0() {
        return POS_0;
    }

    public void clearCache() {
        fragReferenceMap.clear();
    }
}
