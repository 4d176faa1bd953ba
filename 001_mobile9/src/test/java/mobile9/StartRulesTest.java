package mobile9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orm.SugarRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import mobile9.activity.MainActivity;
import mobile9.backend.LinksBackend;
import mobile9.backend.SectionBackend;
import mobile9.core.Result;
import mobile9.database.LinksTable;
import mobile9.database.SectionTable;
import mobile9.fragment.FileFragment;
import mobile9.fragment.GalleryFragment;
import mobile9.fragment.GalleryPagerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ContentServer;

/** The rules the start and the home pager rest on: the links and section feed caches, the landing-content routing. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    @Before
    public void freshProcess() throws Exception {
        LinksBackend.reset();
        AppRun.startServer();
    }

    static Result loadSection(String sectionId) {
        Bundle args = new Bundle();
        // Every section load in these tests uses mode 1.
        args.putInt("mode", 1);
        return new SectionBackend(sectionId).load(args);
    }

    @Test
    public void linksAreReusedFromTheCacheAndRefreshedInTheBackgroundAfter24Hours() throws Exception {
        assertTrue(LinksBackend.getInstance().loadLinks(null).isSuccess());
        LinksTable row = SugarRecord.first(LinksTable.class);
        // This timestamp is in seconds, as the 25 * 3600 offset below assumes.
        int fetchedAt = row.getTimestamp();
        LinksBackend.reset();
        // With the server unreachable, success can only come from the stored row.
        StartTest.standInDown();
        assertTrue("a new process has the cached links", LinksBackend.getInstance().loadLinks(null).isSuccess());

        // Backdates the row by 90000 s (25 h), past the 24 h limit. Stale links are still returned
        // at once.
        row.setTimestamp(fetchedAt - 25 * 3600);
        row.save();
        LinksBackend.reset();
        AppRun.startServer();
        assertTrue("a day later they are still given at once", LinksBackend.getInstance().loadLinks(null).isSuccess());
        // The background fetch rewrites the timestamp to now, at least the original fetch time.
        assertTrue("and fetched again behind", AppRun.waitFor(() -> SugarRecord.first(LinksTable.class).getTimestamp() >= fetchedAt, 10000));
        // The refresh replaces the row rather than adding a second one.
        assertEquals(1, SugarRecord.count(LinksTable.class));
    }

    @Test
    public void sectionFeedsAreReusedFor30MinutesThenAskedForAgain() throws Exception {
        assertTrue(LinksBackend.getInstance().loadLinks(null).isSuccess());
        assertTrue(loadSection("wallpapers").isSuccess());
        SectionTable row = SugarRecord.first(SectionTable.class);
        StartTest.standInDown();
        Result cached = loadSection("wallpapers");
        assertTrue(cached.isSuccess());
        // A cached result carries the stored row's timestamp in its extras.
        assertEquals(row.getTimestamp(), cached.extras.getInt("timestamp"));

        // 31 * 60 = 1860 s, one minute past the 30 minute limit.
        row.setTimestamp(row.getTimestamp() - 31 * 60);
        row.save();
        // With the row stale and the server down, the cache is not used, so the load fails.
        assertFalse("a stale feed is asked for again", loadSection("wallpapers").isSuccess());
        AppRun.startServer();
        Result fetched = loadSection("wallpapers");
        assertTrue(fetched.isSuccess() && fetched.extras.getInt("timestamp") > row.getTimestamp());
    }

    /** A stand-in whose links document names the given landing content. */
    static ContentServer standInWithLanding(String type, int id) throws Exception {
        // A temporary data directory holds the edited catalog and an unchanged files.json.
        Path dir = Files.createTempDirectory("landing");
        Path data = Paths.get("stubs", "server", "data");
        JsonObject catalog = JsonParser.parseString(Files.readString(data.resolve("catalog.json"))).getAsJsonObject();
        JsonObject landing = new JsonObject();
        landing.addProperty("type", type);
        landing.addProperty("id", id);
        catalog.add("landing", landing);
        Files.writeString(dir.resolve("catalog.json"), catalog.toString());
        Files.copy(data.resolve("files.json"), dir.resolve("files.json"));
        // Read when the server starts, and cleared in the finally block so later servers use the
        // default data. Port 0 takes any free port.
        System.setProperty("stubs.data", dir.toString());
        try {
            return ContentServer.start(0);
        } finally {
            System.clearProperty("stubs.data");
        }
    }

    @Test
    public void theLandingContentNamedByTheLinksOpensInsteadOfTheHomePager() throws Exception {
        Object[][] routes = {{"file", 1, FileFragment.class}, {"folder", 201, GalleryPagerFragment.class},
                {"category", 101, GalleryPagerFragment.class}, {"collection", 301, GalleryFragment.class}};
        for (Object[] route : routes) {
            ContentServer server = standInWithLanding((String) route[0], (Integer) route[1]);
            try {
                System.setProperty("custom.host", server.baseUrl());
                // Without this the cached links, which have no landing entry, would be reused
                // instead of the new server's.
                SugarRecord.deleteAll(LinksTable.class);
                MainActivity activity = AppRun.launch().get();
                Class<?> page = (Class<?>) route[2];
                // Answers the data-saving prompt if it appears. This wait's result is ignored; the
                // next line makes the check.
                AppRun.waitFor(() -> AppRun.answerDataSavingPrompt(true) || page.isInstance(AppRun.current(activity)), 20000);
                assertTrue((String) route[0], AppRun.waitFor(() -> page.isInstance(AppRun.current(activity)), 5000));
                // Each route starts a fresh activity, so the previous one is destroyed first.
                AppRun.controller.pause().stop().destroy();
            } finally {
                server.stop();
            }
        }
    }
}
