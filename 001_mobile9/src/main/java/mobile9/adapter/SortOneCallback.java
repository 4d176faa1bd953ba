/*
 * Writes sort_type 1 into the given bundle, which must be non-null and is changed in place, then
 * builds a GalleryFragment from it.
 */
package mobile9.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import mobile9.adapter.model.PagerItem;
import mobile9.fragment.GalleryFragment;

public class SortOneCallback implements PagerItem.Callback {
    public SortOneCallback(GalleryPagerAdapter galleryPagerAdapter) {
    }

    @Override
    public Fragment onGetFragment(Bundle bundle) {
        bundle.putInt("sort_type", 1);
        return GalleryFragment.newInstance(bundle);
    }
}
