package mobile9.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.n;
import androidx.fragment.app.z;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.model.PagerItem;

/**
 * Fragment pager whose pages come from PagerItem entries; every page receives its own copy of the
 * constructor arguments.
 */
public class GalleryPagerAdapter extends z {
    public String familyId;
    public boolean filterNotFolders;
    public Bundle arguments;
    public List<PagerItem> pages = new ArrayList<>();

    public GalleryPagerAdapter(n fm, Bundle args) {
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
    public Fragment a(int position) {
        // Cloned per page so a callback's putInt("sort_type", ...) cannot leak into the shared
        // arguments or into other pages.
        Bundle bundle = (Bundle)arguments.clone();
        return pages.get(position).getFragment(bundle);
    }

    @Override
    public int getCount() { return pages.size(); }
}
