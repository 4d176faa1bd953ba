package mobile9.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import mobile9.AppRun;
import mobile9.WebPage;
import mobile9.activity.MainActivity;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.HeaderItem;
import mobile9.backend.model.File;
import mobile9.backend.model.TagResult;
import mobile9.dialog.PremiumDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A topic page from a submitted search; a suggestion opens its gallery; a premium family waits for the premium check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPage.class)
public class TopicTest {

    @Test
    public void topicPageShowsItsItemsAndGatesPremiumFamilies() throws Exception {
        MainActivity activity = AppRun.startToHome();
        // Submitting the query (second argument true), rather than picking a suggestion, opens the
        // topic page.
        SearchTest.searchIn(activity, "wallpapers").searchView.setQuery("nature", true);
        TopicFragment topic = topicPage(activity, "nature");
        assertEquals(asList("suggestion Nature category", "topic nature 1 2", "collection Blue hour", "header nature in other galleries",
                "family Videos videos"), describe(topic.adapter.items));

        // The category suggestion opens the category's gallery: its folders tab, then its files by sort.
        GalleryTest.tapRow(topic.recyclerView, topic.adapter.items, it -> it instanceof ButtonItem && ((ButtonItem) it).mType == 203);
        GalleryPagerFragment category = GalleryTest.pagerAfter(activity, null);
        assertEquals("Nature Wallpapers", activity.getToolbar().getTitle().toString());
        assertEquals(asList("Categories", "Popular", "Newest", "Featured"), GalleryTest.tabs(activity));
        // The category's Popular tab lists only four files, so the wait is for four.
        assertEquals(asList(1, 2, 4, 3), GalleryTest.ids(category, 1, 4));
        assertEquals(asList("Mountains", "Ocean", "Beach"), GalleryTest.names((FilterFragment) category.pagerAdapter.getFragment(0)));

        // "classic" is only in the premium audiobooks family: its button asks the premium page first, which answers
        // unpaid, and the family's topic gallery stays closed.
        TagResult classic = new TagResult();
        classic.tag = "classic";
        // Submits the tag directly, as a search from the wallpapers section would.
        activity.onTagSubmitted(classic, null, "wallpapers");
        TopicFragment other = topicPage(activity, "classic");
        // The row is "blank" because the wallpapers section has no files tagged "classic"; only
        // the other-galleries header and the Audiobooks family button follow.
        assertEquals(asList("blank", "header classic in other galleries", "family Audiobooks audiobooks"), describe(other.adapter.items));
        // The type 202 button is the family button.
        GalleryTest.tapRow(other.recyclerView, other.adapter.items, it -> it instanceof ButtonItem && ((ButtonItem) it).mType == 202);
        answerPremiumPage(activity);
        // The unpaid answer leaves the topic page current, and no gallery fragment exists anywhere
        // in the activity.
        assertEquals(other, AppRun.current(activity));
        assertFalse(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof GalleryFragment));
    }

    static TopicFragment topicPage(MainActivity activity, String tag) {
        // Needs more than one row, so the page for the right tag has loaded content. The result is
        // cast without a check, so a timeout ends in a ClassCastException or in a page for the
        // wrong tag.
        AppRun.waitFor(() -> AppRun.current(activity) instanceof TopicFragment && ((TopicFragment) AppRun.current(activity)).tagResult.tag.equals(tag)
                && ((TopicFragment) AppRun.current(activity)).adapter != null && ((TopicFragment) AppRun.current(activity)).adapter.items.size() > 1, 10000);
        return (TopicFragment) AppRun.current(activity);
    }

    /** The premium dialog shows the stand-in's premium page, whose answer (unpaid) the page hands the app; the dialog closes. */
    static void answerPremiumPage(MainActivity activity) throws Exception {
        // The dialog is up only once its WebView has loaded a url; that url is read below.
        assertTrue("premium check shown", AppRun.waitFor(() -> premiumDialog(activity) != null
                && shadowOf(premiumDialog(activity).webView).getLastLoadedUrl() != null, 5000));
        PremiumDialog dialog = premiumDialog(activity);
        String page = shadowOf(dialog.webView).getLastLoadedUrl();
        // Uses '&' if the page url already has a query string. Element 1 of the fetch result is
        // the answer text checked next.
        String answer = WebPage.fetch(page + (page.contains("?") ? "&" : "?") + "format=json")[1];
        assertTrue(answer, answer.contains("\"success\":false"));
        // The page reads its answer through the expression "m9"; every other expression evaluates
        // to an empty string.
        WebPage.play(dialog.webView, page, expr -> expr.equals("m9") ? answer : "");
        assertTrue(AppRun.waitFor(() -> premiumDialog(activity) == null, 5000));
    }

    static PremiumDialog premiumDialog(MainActivity activity) {
        return (PremiumDialog) activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PremiumDialog).findFirst().orElse(null);
    }

    /** The topic page's rows, in order: suggestions, the topic with its file ids, collections, other families. */
    static List<String> describe(List<Object> items) {
        List<String> out = new ArrayList<>();
        for (Object item : items) {
            // A button row is a suggestion when mSuggestion is set and a family otherwise. Header
            // rows are split into topic, collection and plain rows, and items of any other type
            // are left out.
            ButtonItem button = item instanceof ButtonItem ? (ButtonItem) item : null;
            HeaderItem header = item instanceof HeaderItem ? (HeaderItem) item : null;
            if (button != null) {
                out.add(button.mSuggestion != null ? "suggestion " + button.mSuggestion.name + " " + button.mSuggestion.gallery
                        : "family " + button.mTopic.name + " " + button.mTopic.family);
            } else if (header != null && header.getTopic() != null) {
                StringBuilder topic = new StringBuilder("topic " + header.getTopic().name);
                for (File file : header.getTopic().files) {
                    topic.append(' ').append(file.id);
                }
                out.add(topic.toString());
            } else if (header != null) {
                out.add(header.getCollection() != null ? "collection " + header.getCollection().name : "header " + header.mName);
            } else if (item instanceof mobile9.adapter.model.TopicBlank) {
                out.add("blank");
            }
        }
        return out;
    }
}
