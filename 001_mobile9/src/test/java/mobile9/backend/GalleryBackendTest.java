package mobile9.backend;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import mobile9.AppRun;
import mobile9.backend.model.*;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.core.Config;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.CollectionTable;
import mobile9.database.GalleryTable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The gallery rules that a family gallery rests on: sort and page in the request, the last-file id, what is shown, the page cache. */
@RunWith(RobolectricTestRunner.class)
public class GalleryBackendTest {

    @Test
    public void pageNumbersReplaceTheSegmentThatTheModeNames() {
        assertEquals("https://gallery.example/c/wallpapers/3/?s=1", GalleryBackend.withPageNumber(1, "https://gallery.example/c/wallpapers/1/?s=1", 3));
        assertEquals("https://gallery.example/cl/12/blue/4/", GalleryBackend.withPageNumber(2, "https://gallery.example/cl/12/blue/1/", 4));
        // The port and fragment go; a path too short keeps its segments; another prefix or mode leaves the URL alone.
        assertEquals("https://gallery.example/c/a/2/", GalleryBackend.withPageNumber(1, "https://gallery.example:8080/c/a/1#top", 2));
        assertEquals("https://gallery.example/cl/12/", GalleryBackend.withPageNumber(2, "https://gallery.example/cl/12", 5));
        assertEquals("https://gallery.example/g/a/1/", GalleryBackend.withPageNumber(1, "https://gallery.example/g/a/1/", 2));
        assertEquals("https://gallery.example/c/a/1/", GalleryBackend.withPageNumber(3, "https://gallery.example/c/a/1/", 2));
    }

    @Test
    public void requestsCarryTheSortThePageAndTheLastFileSeenAfterEveryFifthPage() throws Exception {
        AppRun.startServer();
        assertTrue(LinksBackend.getInstance().loadLinks(null).isSuccess());
        GalleryBackend newest = new GalleryBackend("wallpapers", 2);
        newest.mPageNum = 6;
        newest.mLastFileId = "8";
        String url = newest.buildUrl();
        assertTrue(url, url.contains("/g/wallpapers/newest/") && url.contains("pg=6") && url.contains("lfid=8"));
        newest.mPageNum = 7;
        assertFalse(newest.buildUrl().contains("lfid="));

        // A filter's own link for the sort is used.
        Filter folder = App.getGson().fromJson("{id:'202',links:{popular:'https://gallery.example/g/w/popular/?folder=202',"
                + "featured:'https://gallery.example/g/w/featured/?folder=202'}}", Filter.class);
        url = new GalleryBackend("wallpapers", 3, folder, "folders").buildUrl();
        assertTrue(url, url.startsWith("https://gallery.example/g/w/featured/?") && url.contains("folder=202"));

        // Page 5 keeps the last file shown, for page 6; files of another family, paid or private are not shown.
        GalleryBackend popular = new GalleryBackend("wallpapers", 1);
        popular.mPageNum = 5;
        MemberFavoritesResponse page = App.getGson().fromJson("{status:ok,files:[{id:1,family:wallpapers,kind:free},"
                + "{id:2,family:wallpapers,kind:premium},{id:9,family:icons,kind:free},{id:3,family:wallpapers,kind:paid},"
                + "{id:4,family:wallpapers,kind:private}]}", GalleryCategoryResponse.class);
        popular.filterResponse(page, new Bundle());
        assertEquals(asList(1, 2), ids(page));
        assertEquals("2", popular.mLastFileId);
    }

    @Test
    public void pagesComeFromTheCacheForAnHourOrWhenOffline() throws Exception {
        AppRun.startServer();
        GalleryTable row = new GalleryTable();
        row.setFamilyId("wallpapers");
        row.setSortType(1);
        row.setPageNum(1);
        row.setLang(Config.getLanguageCode());
        keep(row, "{status:ok,files:[{id:99,family:wallpapers,kind:free}]}", ScreenSize.getCurrentTimeSeconds() - 3500);
        assertEquals(asList(99), load(new GalleryBackend("wallpapers", 1)));

        // Older than an hour: asked again, and the one row holds the new page.
        keep(row, row.getJsonData(), ScreenSize.getCurrentTimeSeconds() - 3700);
        assertEquals(asList(1, 2, 4, 3, 7, 5), load(new GalleryBackend("wallpapers", 1)));
        assertEquals(1, GalleryTable.count(GalleryTable.class));

        // Offline, a page of any age is shown; collections are kept the same way, in their own table.
        keep(GalleryTable.first(GalleryTable.class), "{status:ok,files:[{id:98,family:wallpapers,kind:free}]}", 0);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(asList(98), load(new GalleryBackend("wallpapers", 1)));
        CollectionTable kept = new CollectionTable();
        kept.setCollectionId(301);
        kept.setPageNum(1);
        kept.setLang(Config.getLanguageCode());
        keep(kept, "{status:ok,name:Kept,files:[{id:97,family:wallpapers,kind:free}]}", 0);
        assertEquals(asList(97), load(new GalleryBackend(App.getGson().fromJson("{id:301,family:wallpapers}", Collection.class))));
    }

    /** Leaving a gallery cancels its own request; a running call without a tag, such as a download, is passed over. */
    @Test
    public void cancellingAGallerysRequestPassesOverCallsWithoutATag() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            Http.Request download = Http.newRequest();
            download.requestBuilder.url(url);
            Call untagged = download.buildCall();
            untagged.enqueue(NO_ANSWER);
            Http.Request page = Http.newRequest();
            page.requestBuilder.url(url).tag("gallery.wallpapers");
            Call tagged = page.buildCall();
            tagged.enqueue(NO_ANSWER);
            Throwable[] thrown = new Throwable[1];
            Thread leaving = new Thread(() -> {
                try {
                    Http.cancelRequests("gallery.wallpapers");
                } catch (Throwable e) {
                    thrown[0] = e;
                }
            });
            leaving.start();
            leaving.join();
            assertEquals(null, thrown[0]);
            assertTrue(tagged.isCanceled());
            assertFalse(untagged.isCanceled());
            untagged.cancel();
        }
    }

    static final Callback NO_ANSWER = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
        }

        @Override
        public void onResponse(Call call, Response response) {
        }
    };

    static void keep(com.orm.SugarRecord row, String json, int timestamp) throws Exception {
        row.getClass().getMethod("setJsonData", String.class).invoke(row, json);
        row.getClass().getMethod("setTimestamp", int.class).invoke(row, timestamp);
        row.save();
    }

    static List<Integer> load(GalleryBackend backend) {
        Bundle args = new Bundle();
        args.putInt("mode", 1);
        Result result = backend.loadPage(args);
        assertTrue(String.valueOf(result.error), result.isSuccess());
        return ids((MemberFavoritesResponse) result.data);
    }

    static List<Integer> ids(MemberFavoritesResponse response) {
        List<Integer> out = new ArrayList<>();
        for (File file : response.files) {
            out.add(file.id);
        }
        return out;
    }
}
