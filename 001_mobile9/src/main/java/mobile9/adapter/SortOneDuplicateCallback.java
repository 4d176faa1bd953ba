/*
 * Also sort type 1: puts sort_type 1 into the caller's non-null bundle, changing it in place, and
 * returns a GalleryFragment built from it.
 */
package mobile9.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import mobile9.adapter.model.PagerItem;
import mobile9.fragment.GalleryFragment;

public class SortOneDuplicateCallback implements PagerItem.Callback {
    public SortOneDuplicateCallback(GalleryPagerAdapter galleryPagerAdapter) {
    }

    @Override
    public Fragment onGetFragment(Bundle b) {
        b.putInt("sort_type", 1);
        return GalleryFragment.newInstance(b);
    }
}
