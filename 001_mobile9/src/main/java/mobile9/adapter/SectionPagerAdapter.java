package mobile9.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.model.PagerItem;
import mobile9.backend.model.UpdateResponse;
import mobile9.common.Update;

/**
 * Home pager with one page per section. Each PagerItem is titled with its section id, so a page
 * index gives the section id.
 */
public class SectionPagerAdapter extends FragmentPagerAdapter {
    public List<PagerItem> items = new ArrayList<>();
    public UpdateResponse update;

    public SectionPagerAdapter(FragmentActivity activity, FragmentManager fm) {
        super(fm);
        // The saved update response decides how some tabs are labelled.
        update = Update.getSavedResponse(activity);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only for pages that have no fragment yet; later visits
        // reuse the attached fragment.
        return items.get(position).getFragment();
    }

    @Override
    public int getCount() {
        // The owner drops the item list on destroy; the adapter is then empty.
        return items != null ? items.size() : 0;
    }

    /**
     * Relies on each item's title being its section id. position must be in range.
     */
    public String getSectionId(int position) {
        return items.get(position).getTitle();
    }
}
