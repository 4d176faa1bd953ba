/*
 * Builds the filter page of a gallery pager: each call returns a new FilterFragment, and the given
 * bundle becomes its arguments only when it is non-null.
 */
package mobile9.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import mobile9.adapter.model.PagerItem;
import mobile9.fragment.FilterFragment;

public class FilterPagerCallback implements PagerItem.Callback {
    public FilterPagerCallback(GalleryPagerAdapter galleryPagerAdapter) {
    }

    @Override
    public Fragment onGetFragment(Bundle bundle) {
        FilterFragment fragment = new FilterFragment();
        if (bundle != null)
            fragment.setArguments(bundle);
        return fragment;
    }
}
