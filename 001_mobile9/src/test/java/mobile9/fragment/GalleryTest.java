package mobile9.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mobile9.market.ggs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import mobile9.AppRun;
import mobile9.activity.MainActivity;
import mobile9.adapter.holder.GalleryViewHolder;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.FilterItem;
import mobile9.adapter.model.HeaderItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From home, a family gallery with its tabs, its folder list and a folder; a collection; the manga family. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Test
    public void familyFolderCollectionAndMangaGalleriesOpenFromHome() throws Exception {
        MainActivity activity = AppRun.startToHome();
        SectionFragment wallpapers = AppRun.selectSection(activity, "wallpapers");
        // Type 2 headers carry a folder; the one with folder id 0 opens the whole family rather
        // than one folder.
        tapRow(wallpapers.list, wallpapers.adapter.items, it -> it instanceof HeaderItem && ((HeaderItem) it).mType == 2 && ((HeaderItem) it).getFolder().id == 0);
        // null, because no gallery pager is open yet, so any pager that appears counts.
        GalleryPagerFragment family = pagerAfter(activity, null);
        assertEquals(asList("Categories", "Popular", "Newest", "Featured"), tabs(activity));

        // Each sort tab lists the family's files in its order, six a page; the second page follows by itself.
        assertEquals(asList(1, 2, 4, 3, 7, 5, 6, 8), ids(family, 1, 8));
        // No smooth scroll, so the page switches at once.
        family.viewPager.setCurrentItem(2, false);
        assertEquals(asList(8, 7, 6, 5, 4, 3, 2, 1), ids(family, 2, 8));
        family.viewPager.setCurrentItem(3, false);
        // Featured holds only three files, so wait for three, not eight.
        assertEquals(asList(7, 3, 1), ids(family, 3, 3));

        // The family filter covers the filtered file (Sunny Shore, in the Beach folder) and no other.
        GalleryFragment popular = (GalleryFragment) family.pagerAdapter.getFragment(1);
        // Eight cards are bound because ids(family, 1, 8) already waited for both pages of Popular
        // (6 + 2).
        for (int i = 0; i < 8; i++) {
            FileCardItem.ViewHolder card = ((GalleryViewHolder) popular.recyclerView.findViewHolderForAdapterPosition(i)).fileCardHolder;
            boolean filtered = ((FileCardItem) popular.adapter.items.get(i)).getFile().id == 4;
            assertEquals("card " + i, filtered ? View.VISIBLE : View.GONE, card.overlay.getVisibility());
        }

        // The categories tab lists the family's folders; one opens its own gallery, with no categories tab,
        // on the sort last viewed (Featured).
        FilterFragment folders = (FilterFragment) family.pagerAdapter.getFragment(0);
        assertEquals(asList("Mountains", "Ocean", "Beach", "Shapes", "Gradients"), names(folders));
        // Row 1 is Ocean, the second folder listed above.
        AppRun.clickInRow(folders.recyclerView, 1, R.id.tap);
        // Passing the family pager keeps the wait from returning while the family is still
        // current.
        GalleryPagerFragment folder = pagerAfter(activity, family);
        assertEquals(asList("Popular", "Newest", "Featured"), tabs(activity));
        assertEquals("Ocean Wallpapers", activity.getToolbar().getTitle().toString());
        // Index 2 is Featured, because a folder gallery has no categories tab (Popular 0, Newest
        // 1, Featured 2).
        assertEquals(2, folder.viewPager.getCurrentItem());
        assertEquals(asList(3), ids(folder, 2, 1));

        // A collection on the home feed opens its gallery.
        activity.onBackPressed();
        // Two backs: one closes the folder gallery, one closes the family gallery.
        activity.onBackPressed();
        AppRun.waitFor(() -> AppRun.current(activity) instanceof SectionPagerFragment, 5000);
        wallpapers = AppRun.selectSection(activity, "wallpapers");
        // The type 3 header is the collection row on the home feed.
        tapRow(wallpapers.list, wallpapers.adapter.items, it -> it instanceof HeaderItem && ((HeaderItem) it).mType == 3);
        AppRun.waitFor(() -> AppRun.current(activity) instanceof GalleryFragment, 5000);
        GalleryFragment collection = (GalleryFragment) AppRun.current(activity);
        // A collection opens a single gallery, not a pager, so the wait is on its item count
        // directly.
        assertTrue(AppRun.waitFor(() -> ids(collection).size() == 3, 10000));
        assertEquals(asList(2, 3, 8), ids(collection));
        assertEquals("Blue hour", activity.getToolbar().getTitle().toString());

        // The manga family has a newest tab only, and its categories tab lists the manga series.
        activity.onBackPressed();
        AppRun.waitFor(() -> AppRun.current(activity) instanceof SectionPagerFragment, 5000);
        SectionFragment books = AppRun.selectSection(activity, "books");
        tapRow(books.list, books.adapter.items, it -> it instanceof HeaderItem && ((HeaderItem) it).mType == 2 && "manga".equals(((HeaderItem) it).getFolder().family));
        GalleryPagerFragment manga = pagerAfter(activity, null);
        assertEquals(asList("Categories", "Newest"), tabs(activity));
        FilterFragment series = (FilterFragment) manga.pagerAdapter.getFragment(0);
        assertTrue(AppRun.waitFor(() -> names(series).size() == 3, 10000));
        assertEquals(asList("Sky Courier", "Tea House Nine", "Iron Garden"), names(series));
    }

    /**
     * Taps the first row that matches. Throws IndexOutOfBoundsException if no row matches.
     */
    static void tapRow(RecyclerView list, List<Object> items, Predicate<Object> which) {
        int row = 0;
        while (!which.test(items.get(row))) {
            row++;
        }
        AppRun.clickInRow(list, row, R.id.tap);
    }

    static GalleryPagerFragment pagerAfter(MainActivity activity, GalleryPagerFragment previous) {
        // Compares by identity with previous, so a new pager of the same class is still detected.
        assertTrue(AppRun.waitFor(() -> AppRun.current(activity) instanceof GalleryPagerFragment && AppRun.current(activity) != previous, 5000));
        return (GalleryPagerFragment) AppRun.current(activity);
    }

    static List<String> tabs(MainActivity activity) {
        return AppRun.texts(activity.getTabLayout());
    }

    /** The file ids a pager's page lists, once it lists at least count. */
    static List<Integer> ids(GalleryPagerFragment pager, int page, int count) {
        // The wait's result is ignored; if fewer than count files arrive in time, the caller's
        // assert shows the shorter list.
        AppRun.waitFor(() -> pager.pagerAdapter.getFragment(page).isResumed()
                && ids((GalleryFragment) pager.pagerAdapter.getFragment(page)).size() >= count, 10000);
        return ids((GalleryFragment) pager.pagerAdapter.getFragment(page));
    }

    static List<Integer> ids(GalleryFragment gallery) {
        List<Integer> out = new ArrayList<>();
        // Iterates a copy because the adapter may still be appending pages. A fragment with no
        // adapter yet counts as empty.
        for (Object item : gallery.adapter == null ? new ArrayList<>() : new ArrayList<>(gallery.adapter.items)) {
            if (item instanceof FileCardItem) {
                out.add(((FileCardItem) item).getFile().id);
            }
        }
        return out;
    }

    static List<String> names(FilterFragment filters) {
        // The wait's result is ignored; a timeout is reported by the caller's assert on the
        // returned names.
        AppRun.waitFor(() -> filters.adapter != null && filters.adapter.items.size() > 1, 10000);
        List<String> out = new ArrayList<>();
        for (Object item : new ArrayList<>(filters.adapter.items)) {
            if (item instanceof FilterItem) {
                out.add(((FilterItem) item).getFilter().name);
            }
        }
        return out;
    }
}
