package mobile9.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.mobile9.market.ggs.R;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import mobile9.AppRun;
import mobile9.backend.MangaBackend;
import mobile9.backend.model.GalleryFile;
import mobile9.common.ScreenSize;
import mobile9.core.Result;
import mobile9.database.MangaChapterTable;
import mobile9.fragment.FileFragment;
import mobile9.fragment.MangaFragment;
import mobile9.fragment.MangaPagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The manga reader, from the manga's file page to the next chapter, against the content stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MangaActivityTest {

    /**
     * Waits up to 15 s for a pager other than previous whose pages are known. The wait's result is
     * ignored, and whatever pager is shown is returned.
     */
    static MangaPagerFragment loaded(MangaActivity activity, MangaPagerFragment previous) {
        AppRun.waitFor(() -> {
            MangaPagerFragment p = (MangaPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
            return p != previous && p.adapter != null && p.adapter.pages.size() > 0;
        }, 15000);
        return (MangaPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static MangaFragment turnTo(MangaPagerFragment pager, int position) {
        pager.pager.setCurrentItem(position);
        // A condition that is never true just lets 100 ms pass, so the page change settles.
        AppRun.waitFor(() -> false, 100);
        // For a position already shown, the adapter hands back its existing fragment.
        return (MangaFragment) pager.adapter.instantiateItem(pager.pager, position);
    }

    /**
     * Index of the first adapter item matching which; throws AssertionError if there is none.
     */
    static int row(FileFragment page, Predicate<Object> which) {
        for (int i = 0; i < page.adapter.items.size(); i++) {
            if (which.test(page.adapter.items.get(i))) {
                return i;
            }
        }
        throw new AssertionError("no such row");
    }

    static MangaActivity openChapter(MainActivity main, String chapterId) {
        // Pops the whole back stack so each call starts again from the home pager.
        main.getSupportFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Manga cards carry file id 0; the first on the books tab is Sky Courier (mg37).
        FileFragment page = AppRun.openFromFeed(main, "books", 0);
        AppRun.waitFor(() -> page.adapter.loaded, 10000);
        RecyclerView list = page.getView().findViewById(R.id.list);
        // Volumes come newest first and the newest is open: Volume 1 opens on a tap.
        AppRun.clickInRow(list, row(page, o -> o instanceof mobile9.adapter.model.FileVolume
                && ((mobile9.adapter.model.FileVolume) o).mVolume.name.equals("Volume 1")), R.id.tap);
        AppRun.clickInRow(list, row(page, o -> o instanceof mobile9.adapter.model.FileChapter
                && ((mobile9.adapter.model.FileChapter) o).getChapter().chapter_id.equals(chapterId)), R.id.tap);
        // Robolectric only records the start, so the activity is built by hand from the captured
        // intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MangaActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MangaActivity.class, intent).setup().get();
    }

    @Test
    public void aChapterOpensFromTheFilePageItsPagesTurnAndTheLastOneOpensTheNextChapter() throws Exception {
        MangaActivity activity = openChapter(AppRun.startToHome(), "1");
        MangaPagerFragment chapter1 = loaded(activity, null);
        assertEquals("Sky Courier - Chapter 1", activity.getSupportActionBar().getTitle().toString());
        // 24 pages, found by probing the chapter's page urls, then the page that offers the next chapter
        assertEquals(25, chapter1.adapter.pages.size());
        MangaFragment second = turnTo(chapter1, 1);
        assertTrue(second.chapterUrl.endsWith("/mc/mg37/1/1"));
        assertTrue(shadowOf(second.webView).getLastLoadDataWithBaseURL().data.contains("<img src=\"" + second.chapterUrl + "\""));
        // Position 24 is the extra page offering the next chapter.
        MangaFragment end = turnTo(chapter1, 24);
        assertEquals(Arrays.asList("Chapter 2", "Read"), AppRun.texts(end.getView()));

        end.getView().findViewById(R.id.read).performClick();
        MangaPagerFragment chapter2 = loaded(activity, chapter1);
        assertEquals("Sky Courier - Chapter 2", activity.getSupportActionBar().getTitle().toString());
        // Max page 20 gives 21 pages plus the next-chapter page, which is 22. Its end page is at
        // position 21.
        assertEquals(22, chapter2.adapter.pages.size());
        assertEquals(Arrays.asList("Chapter 3", "Read"), AppRun.texts(turnTo(chapter2, 21).getView()));
        // the page counts are kept per chapter
        List<MangaChapterTable> rows = new Select<>(MangaChapterTable.class).where(new Condition("manga_id").eq("mg37")).orderBy("chapter_id").list();
        assertEquals(2, rows.size());
        assertEquals(23, rows.get(0).getMaxPage());
        assertEquals(20, rows.get(1).getMaxPage());
    }

    @Test
    public void aChapterPageCountIsTakenFromTheCacheForSixHoursThenProbedAgain() throws Exception {
        MainActivity main = AppRun.startToHome();
        MangaChapterTable row = new MangaChapterTable();
        row.setMangaId("mg37");
        row.setChapterId("1");
        row.setMaxPage(4);
        // One minute inside the six-hour limit, so the cached max page 4 is used: 5 pages plus the
        // end page is 6.
        row.setTimestamp(ScreenSize.getCurrentTimeSeconds() - 6 * 3600 + 60);
        row.save();
        MangaActivity activity = openChapter(main, "1");
        assertEquals(6, loaded(activity, null).adapter.pages.size());

        // One minute past the limit, so the chapter is probed again and the row is updated to 23.
        row.setTimestamp(ScreenSize.getCurrentTimeSeconds() - 6 * 3600 - 60);
        row.save();
        MangaActivity again = openChapter(main, "1");
        assertEquals(25, loaded(again, null).adapter.pages.size());
        assertEquals(23, new Select<>(MangaChapterTable.class).where(new Condition("chapter_id").eq("1")).first().getMaxPage());
    }

    /** The probe from page 20 stops at the last page whatever the chapter's length; no page 0 is no chapter. */
    @Test
    public void pageProbingFindsTheLastPageOfShortAndLongChapters() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path is /c/<pages>/<n>, which splits to ["", "c", pages, n]. Page n exists only
            // for n < pages, so the last page is pages - 1.
            String[] path = exchange.getRequestURI().getPath().split("/");
            boolean page = Integer.parseInt(path[3]) < Integer.parseInt(path[2]);
            exchange.getResponseHeaders().add("Content-Type", page ? "image/png" : "text/html");
            exchange.sendResponseHeaders(page ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        try {
            MangaBackend backend = new MangaBackend("mg1");
            backend.file = new GalleryFile();
            backend.file.manga_id = "mg1";
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/c/";
            // The counts lie below, at and above the starting page 20, so probing must go both up
            // and down.
            for (int pages : new int[]{1, 7, 10, 11, 19, 20, 21, 30, 31, 45}) {
                Result result = backend.findPage(base + pages + "/", 20, 0);
                assertEquals("pages " + pages, Integer.valueOf(pages - 1), result.data);
            }
            // A chapter of 0 pages has no page 0, so the probe gives a DATA error instead of a
            // page index.
            assertEquals(mobile9.core.Error.DATA, backend.findPage(base + "0/", 20, 0).error);
        } finally {
            server.stop(0);
        }
    }
}
