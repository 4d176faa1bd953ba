/*
 * Writes sort_type 2 into the given bundle, which must be non-null and is changed in place, then
 * builds a GalleryFragment from it.
 */
package mobile9.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import mobile9.adapter.model.PagerItem;
import mobile9.fragment.GalleryFragment;

public class SortTwoCallback implements PagerItem.Callback {
    public SortTwoCallback(GalleryPagerAdapter galleryPagerAdapter) {
    }

    @Override
    public Fragment onGetFragment(Bundle bundle) {
        bundle.putInt("sort_type", 2);
        return GalleryFragment.newInstance(bundle);
    }
}
