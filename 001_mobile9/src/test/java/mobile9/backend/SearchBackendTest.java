package mobile9.backend;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import mobile9.AppRun;
import mobile9.backend.model.SearchResponse;
import mobile9.backend.model.TagResult;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.core.Result;
import mobile9.database.SearchTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The search rules that the home search rests on: which results become suggestions, and how long a search is kept. */
@RunWith(RobolectricTestRunner.class)
public class SearchBackendTest {

    /**
     * Of the 26 results, the first is a member rather than a tag and is dropped. Only 19 of the 25
     * tags become suggestion rows.
     */
    @Test
    public void suggestionsAreTheTagResultsAtMostNineteen() {
        StringBuilder results = new StringBuilder("{id:7,name:alice,avatar:a,link:p}");
        for (int i = 0; i < 25; i++) {
            results.append(",{tag:t").append(i).append(",en_tag:e").append(i).append(",link:'l").append(i).append("'}");
        }
        SearchResponse response = App.getGson().fromJson("{status:ok,messages:[],results:[" + results + "]}", SearchResponse.class);
        Cursor cursor = (Cursor) new SearchBackend().buildResult(response, new Bundle()).data;
        assertEquals(19, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("t0", cursor.getString(cursor.getColumnIndex("title")));
        // Each row's result column holds the whole tag result as JSON, so the chosen suggestion
        // can be read back with its English tag and link.
        TagResult chosen = App.getGson().fromJson(cursor.getString(cursor.getColumnIndex("result")), TagResult.class);
        assertEquals(asList("t0", "e0", "l0"), asList(chosen.tag, chosen.en_tag, chosen.link));
    }

    @Test
    public void aSearchIsKeptForADayThenAskedAgain() throws Exception {
        AppRun.startServer();
        SearchTable kept = new SearchTable();
        kept.setQuery("oce");
        kept.setSectionId("wallpapers");
        kept.setJsonData("{status:ok,messages:[],results:[{tag:kept,en_tag:kept,link:l}]}");
        // 86000 seconds is under the day's 86400, so the kept answer is used. At 86500 the server
        // is asked again and its answer replaces the same row.
        kept.setTimestamp(ScreenSize.getCurrentTimeSeconds() - 86000);
        kept.save();
        assertEquals(asList("kept"), titles(search("oce", "wallpapers")));
        kept.setTimestamp(ScreenSize.getCurrentTimeSeconds() - 86500);
        kept.save();
        assertEquals(asList("ocean"), titles(search("oce", "wallpapers")));
        assertEquals(1, SearchTable.count(SearchTable.class));

        // With no section or family nothing is searched; with no query the answer is empty.
        assertNull(search("oce", null));
        // A missing section gives a null Result, while a missing query gives success with no data.
        Result none = search(null, "wallpapers");
        assertTrue(none.isSuccess() && none.data == null);
    }

    static Result search(String query, String section) {
        Bundle args = new Bundle();
        args.putString("query", query);
        args.putString("section_id", section);
        return new SearchBackend().search(args);
    }

    static List<String> titles(Result result) {
        List<String> out = new ArrayList<>();
        Cursor cursor = (Cursor) result.data;
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            out.add(cursor.getString(cursor.getColumnIndex("title")));
        }
        return out;
    }
}
