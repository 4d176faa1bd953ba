/*
 * Answers search queries with a MatrixCursor whose rows hold _ID, title and result, where result
 * is the matched item serialized as JSON. The manga family is searched locally by filtering the
 * first page of a GalleryBackend by name. Other families and sections query a remote search URL
 * resolved through LinksBackend. Each ok response is cached in SearchTable for one day, keyed by
 * query, family and section. buildResult turns a SearchResponse into the cursor, whether it came
 * from the cache or the network.
 */
package mobile9.backend;

import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;

import com.google.gson.JsonSyntaxException;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import mobile9.backend.model.MangaFolder;
import mobile9.backend.model.SearchResponse;
import mobile9.backend.model.TagResult;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.core.Error;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.SearchTable;

/**
 * SearchBackend
 */
public class SearchBackend {

    /**
     * Tag set on every remote search request built here.
     */
    public String backendTag = "search_backend";

    /**
     * Created by the first manga search and reused by every later one on this instance.
     */
    public GalleryBackend galleryBackend;

    public SearchBackend() {
    }

    public Result search(final Bundle arg) {

        String query = arg.getString("query");
        String section_id = arg.getString("section_id");
        String family_id = arg.getString("family_id");

        // With neither a section nor a family there is nothing to search, and the caller gets null
        // rather than a Result.
        if (section_id == null && family_id == null) {
            return null;
        }

        if(family_id != null && family_id.equals("manga"))
        {
            MatrixCursor res = new MatrixCursor(new String[] {BaseColumns._ID, "title", "result"});
            String q = arg.getString("query");
            if (q != null)
            {
                q = q.toLowerCase();
            }

            // A null query gives an empty cursor. Otherwise matching is a case-insensitive
            // substring test, so "one" matches a folder named "One Piece".
            if (q != null) {

                if (galleryBackend == null) {
                    galleryBackend = new GalleryBackend("manga", 1);
                }
                int cnt = 0;
                // Only the first page is searched. A failed load also gives an empty cursor rather
                // than the error.
                Result r = galleryBackend.loadFirstPage(null);
                if (r.isSuccess()) {
                    MangaFolder[] fds = (MangaFolder[])r.data;
                    if(fds != null)
                    {
                        for (MangaFolder fd: fds)
                        {
                            if (fd.name.toLowerCase().contains(q))
                            {
                                res.addRow(new Object[]{ cnt, fd.name, App.getGson().toJson(fd, MangaFolder.class) });
                                cnt++;
                            }
                        }
                    }
                }
            }
            return new Result(null, res, arg);
        }
        else if (query != null) {
            SearchTable tab = null;
            SearchResponse data = null;

            Select param = new Select<SearchTable>(SearchTable.class);
            param.where(
                    new Condition("query").eq(query),
                    new Condition("family_id").eq(family_id),
                    new Condition("section_id").eq(section_id)
            );
            tab = (SearchTable) param.first();
            if (tab != null) {
                Calendar time = ScreenSize.getCalendarFromSeconds(tab.getTimestamp());
                // A cached row is reused only within 86400 seconds of being saved. An older row
                // falls through to a network fetch even when offline.
                time.add(Calendar.SECOND, 86400);
                Calendar now = Calendar.getInstance();
                if (now.before(time)) {
                    try {
                        data = App.getGson().fromJson(tab.getJsonData(), SearchResponse.class);
                    } catch (JsonSyntaxException ex) {
                    }
                }
            }
            if (data != null) {
                return buildResult(data, arg);
            }
            // resolveUrl needs the links loaded. If loading them fails, that failure is returned
            // as it is.
            if (!LinksBackend.isLoaded()) {
                Result lr = LinksBackend.getInstance().loadLinks(null);
                if (!lr.isSuccess()) {
                    return lr;
                }
            }


            Map<String, String> params = new HashMap<String, String>();
            // An empty query sends no q parameter. A non-empty query is percent-encoded with
            // Uri.encode before buildUrl joins it.
            if (!query.isEmpty()) {
                params.put("q", Uri.encode(query));
            }

            String url = "";
            // The section id wins: when both ids are set, the key is search.section.<section_id>,
            // and family_id only affects the cache key.
            if (section_id != null) {
                url = LinksBackend.resolveUrl("search.section." + section_id);
            } else if (family_id != null) {
                url = LinksBackend.resolveUrl("search." + family_id);
            }

            if (!url.isEmpty()) {
                url = LinksBackend.buildUrl(url, params);
            }

            if (url.isEmpty()) {
                return new Result(Error.DATA, null, null);
            }

            Http.Request req = Http.newRequest();
            req.setUrl(url);

            req.requestBuilder.tag(backendTag);
            Result resp = req.execute();

            if (resp.isSuccess())
            {
                String json = (String)resp.data;
                try {
                    data = App.getGson().fromJson(json, SearchResponse.class);
                } catch (JsonSyntaxException ex) {
                }

                // Only responses with status "ok" are cached. Any other status, or a body that
                // does not parse, returns a data error.
                if (data != null && data.status.equals("ok"))
                {
                    // An expired row found above is overwritten in place rather than duplicated.
                    if (tab == null) {
                        tab = new SearchTable();
                        tab.setQuery(query);
                        tab.setSectionId(section_id);
                        tab.setFamilyId(family_id);
                    }
                    tab.setJsonData(json);
                    tab.setTimestamp(ScreenSize.getCurrentTimeSeconds());
                    tab.save();

                    return buildResult(data, arg);
                }
                return new Result(Error.DATA, null, null);
            }


            // A failed request returns the Http Result itself, so its error reaches the caller
            // unchanged.
            return resp;
        }
        else
        {
            // A non-manga request without a query succeeds with no cursor, only the original
            // arguments.
            return new Result(null, null, arg);
        }
    }


    /**
     * Only TagResult entries become rows, numbered from 0, and other result types are skipped. At
     * most 19 rows are produced: after the 19th row cnt is 19, so cnt + 1 reaches 20 and the loop
     * breaks.
     */
    public final Result buildResult(SearchResponse data, Bundle arg)
    {
        Result res = null;
        MatrixCursor cursor = new MatrixCursor(new String[] {BaseColumns._ID, "title", "result"});
        if (data.results != null) {
            int cnt = 0;
            for (mobile9.backend.model.Result r : data.results) {
                if (r instanceof TagResult) {
                    TagResult tr = (TagResult)r;
                    cursor.addRow(new Object[] { cnt, tr.tag, App.getGson().toJson(tr, TagResult.class) });
                    cnt++;

                    if (cnt + 1 >= 20) {
                        break;
                    }
                }
            }
        }
        res = new Result(null, cursor, arg);
        return res;

    }
}
