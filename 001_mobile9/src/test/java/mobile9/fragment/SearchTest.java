package mobile9.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import mobile9.AppRun;
import mobile9.WebPage;
import mobile9.activity.MainActivity;
import mobile9.database.SearchTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home search: suggestions as the user types, a chosen one opens its topic page; searches are kept; the premium search gate. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPage.class)
public class SearchTest {

    @Test
    public void typingSuggestsChoosingOpensTheTopicAndPremiumSearchIsGated() throws Exception {
        MainActivity activity = AppRun.startToHome();
        SectionPagerFragment home = searchIn(activity, "wallpapers");
        // Searching wallpapers is not gated, so no premium dialog opens.
        assertNull(TopicTest.premiumDialog(activity));

        // An empty query lists the section's tags (19 at most); one or two letters list nothing; three search.
        assertEquals(19, suggestions(home, "").size());
        assertTrue(home.emptyQueryShown);
        home.searchView.setQuery("o", false);
        // The condition is never true, so this is a fixed 300 ms pause. It gives the one-letter
        // query time to clear the cursor left by the empty query.
        AppRun.waitFor(() -> false, 300);
        assertNull(home.suggestionsAdapter.getCursor());
        assertEquals(asList("sun", "sunset"), suggestions(home, "sun"));
        assertEquals(asList("ocean"), suggestions(home, "oce"));
        // Each query is stored once per section; the row is matched by query and section id
        // together.
        assertEquals(1, SearchTable.count(SearchTable.class, "query = ? AND section_id = ?", new String[] {"oce", "wallpapers"}));

        // Choosing a suggestion opens its topic page.
        home.onSuggestionClick(0);
        TopicFragment topic = TopicTest.topicPage(activity, "ocean");
        // Row 1 is the topic row; 2 and 3 are its file ids.
        assertEquals("topic ocean 2 3", TopicTest.describe(topic.adapter.items).get(1));

        // The books section asks for premium before searching; the page answers unpaid and the search closes.
        activity.onBackPressed();
        AppRun.waitFor(() -> AppRun.current(activity) instanceof SectionPagerFragment, 5000);
        SectionPagerFragment books = searchIn(activity, "books");
        TopicTest.answerPremiumPage(activity);
        // The unpaid answer collapses the search view and drops its suggestions.
        assertFalse(books.searchItem.isActionViewExpanded());
        assertNull(books.suggestionsAdapter.getCursor());
    }

    static SectionPagerFragment searchIn(MainActivity activity, String sectionId) {
        AppRun.selectSection(activity, sectionId);
        SectionPagerFragment home = (SectionPagerFragment) AppRun.current(activity);
        // The search item is checked only once the section's menu has it visible.
        AppRun.waitFor(() -> home.searchItem != null && home.searchItem.isVisible(), 5000);
        home.searchItem.expandActionView();
        return home;
    }

    static List<String> suggestions(SectionPagerFragment home, String query) {
        home.searchView.setQuery(query, false);
        AppRun.waitFor(() -> home.suggestionsAdapter.getCursor() != null, 5000);
        List<String> out = new ArrayList<>();
        Cursor cursor = home.suggestionsAdapter.getCursor();
        // On an empty cursor moveToFirst leaves isAfterLast true, so an empty list is returned.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            out.add(cursor.getString(cursor.getColumnIndex("title")));
        }
        return out;
    }
}
