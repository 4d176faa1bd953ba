package mobile9.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import mobile9.adapter.model.PagerItem;
import mobile9.fragment.SectionFragment;

/**
 * Gives the SectionFragment of one section page.
 */
public class SectionPagerAdapter$1 implements PagerItem.Callback {
    public final String sectionId;

    public SectionPagerAdapter$1(SectionPagerAdapter sectionPagerAdapter, String sectionId) {
        this.sectionId = sectionId;
    }

    @Override
    public Fragment onGetFragment(Bundle args) {
        // The id is added to the Bundle passed in, which becomes the fragment's arguments; the
        // caller's keys stay.
        args.putString("section_id", sectionId);
        SectionFragment fragment = new SectionFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
