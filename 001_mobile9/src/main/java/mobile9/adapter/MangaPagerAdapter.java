/*
 * Supplies manga reader pages to a state-saving fragment pager. loadChapters appends one page per
 * chapter URL, each producing a MangaFragment whose arguments carry that URL. When chapter info is
 * given, it adds one trailing page whose bundle holds the info under chapter_info, then notifies
 * the pager. Pages are only appended, so a second call keeps the first batch in front.
 */
package mobile9.adapter;

import android.os.Bundle;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.tools.r8.Utils2;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.model.PagerItem;
import mobile9.backend.model.MangaChapter;
import mobile9.fragment.MangaFragment;

public class MangaPagerAdapter extends FragmentStatePagerAdapter {
    public List<PagerItem> pages = new ArrayList<>();

    public MangaPagerAdapter(FragmentManager fm) { super(fm); }

    public void loadChapters(List<String> chapters, MangaChapter info) {
        for (String ch : chapters) {
            Bundle b = Utils2.bundleOf("url", ch);
            PagerItem item = new PagerItem(b, new PagerItem.Callback() {
                @Override
                public Fragment onGetFragment(Bundle b) {
                    Fragment frag = new MangaFragment();
                    // A null bundle still gives the fragment empty arguments rather than none.
                    frag.setArguments(b == null ? new Bundle() : b);
                    return frag;
                }
            });
            pages.add(item);
        }
        // The info page is optional and always follows every chapter page.
        if (info != null) {
            Bundle b = new Bundle();
            Utils2.putJsonBundle(info, MangaChapter.class, b, "chapter_info");
            PagerItem item = new PagerItem(b, new PagerItem.Callback() {
                @Override
                public Fragment onGetFragment(Bundle b) {
                    Fragment frag = new MangaFragment();
                    frag.setArguments(b == null ? new Bundle() : b);
                    return frag;
                }
            });
            pages.add(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() { return pages.size(); }

    @Override
    public Fragment getItem(int pos) { return pages.get(pos).getFragment(); }
}
