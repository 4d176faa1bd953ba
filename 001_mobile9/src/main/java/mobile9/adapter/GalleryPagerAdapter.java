package mobile9.adapter;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.model.PagerItem;

/**
 * Fragment pager whose pages come from PagerItem entries; every page receives its own copy of the
 * constructor arguments.
 */
public class GalleryPagerAdapter extends FragmentPagerAdapter {
    public String familyId;
    public boolean filterNotFolders;
    public Bundle arguments;
    public List<PagerItem> pages = new ArrayList<>();
    public SparseArray<Fragment> fragments = new SparseArray<>();

    public GalleryPagerAdapter(FragmentManager fm, Bundle args) {
        super(fm);
        arguments = args;
        if (arguments == null)
            arguments = new Bundle();
        familyId = arguments.getString("family_id");
        String filterType = arguments.getString("filter_type");
        // True unless filter_type is exactly "folders"; a missing filter_type also counts as true.
        filterNotFolders = filterType == null || !filterType.equals("folders");
    }

    @Override
    public Fragment getItem(int position) {
        // A page that getFragment already made is the one the pager adds.
        Fragment fragment = fragments.get(position);
        if (fragment != null)
            return fragment;
        // Cloned per page so a callback's putInt("sort_type", ...) cannot leak into the shared
        // arguments or into other pages.
        Bundle bundle = (Bundle)arguments.clone();
        return pages.get(position).getFragment(bundle);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Keeps the live page fragment, which getFragment hands back.
        Fragment fragment = (Fragment)super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    /**
     * The live page fragment; a page the pager has not instantiated yet is made and kept here, so
     * tracking the page selected before the first layout finds it.
     */
    public Fragment getFragment(int position) {
        Fragment fragment = fragments.get(position);
        if (fragment == null) {
            fragment = getItem(position);
            fragments.put(position, fragment);
        }
        return fragment;
    }

    @Override
    public int getCount() { return pages.size(); }
}
