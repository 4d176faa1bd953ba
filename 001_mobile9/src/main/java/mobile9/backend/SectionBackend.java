/*
 * Loads one page of a content section. The page comes from the SectionTable cache when the copy is
 * at most 30 minutes old or the device is offline; otherwise it is fetched from the section URL
 * resolved through LinksBackend. The caller's Bundle drives paging through its mode value and gets
 * page_num and timestamp back. Every response, cached or fresh, passes through filterItems before
 * it is returned. pageNum and families live on the instance, so successive calls on one instance
 * page through one section.
 */
package mobile9.backend;

import android.os.Bundle;

import com.google.gson.JsonSyntaxException;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryFolderGroup;
import mobile9.backend.model.Item;
import mobile9.backend.model.SectionResponse;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.core.Config;
import mobile9.core.Error;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.SectionTable;

/**
 * SectionBackend
 */
public class SectionBackend {

    public String sectionId;
    /**
     * The section's family ids joined with no separator, computed once after the links load. Here
     * it is used only as part of the cache key.
     */
    public String families;
    /**
     * Starts at 0 on a new instance; load moves it according to the mode value.
     */
    public int pageNum;


    public SectionBackend(String section_id) {

        this.sectionId = section_id;
    }

    public Result load(Bundle arg) {

        Result r = null;
        Http.Request req = null;

        SectionResponse data = null;
        SectionTable tab = null;

        int mode = arg.getInt("mode");

        // Mode 4 advances one page and mode 1 restarts at page 1. Any other mode reloads the
        // current page, so a new instance given such a mode loads page 0.
        if (mode == 4) {
            pageNum++;
        } else if (mode == 1) {
            pageNum = 1;
        }

        arg.putInt("page_num", pageNum);

        if (!LinksBackend.isLoaded()) {
            r = LinksBackend.getInstance().loadLinks(null);
            if (!r.isSuccess()) {
                return r;
            }
        }

        if (families == null) {
            StringBuilder builder = new StringBuilder();
            String[] l = LinksBackend.getFamiliesForSection(this.sectionId);
            for (String f : l) {
                builder.append(f);
            }
            this.families = builder.toString();
        }

        Select param = new Select<SectionTable>(SectionTable.class);
        param.where(
                new Condition("section_id").eq(sectionId),
                new Condition("families").eq(families),
                new Condition("page_num").eq(pageNum),
                new Condition("lang").eq(Config.getLanguageCode())
        );
        tab = (SectionTable) param.first();
        if (tab != null) {
            Calendar time = ScreenSize.getCalendarFromSeconds(tab.getTimestamp());
            time.add(Calendar.SECOND, 1800);

            Calendar now = Calendar.getInstance();
            // A cached page is used while it is at most 1800 seconds old, or at any age when there
            // is no network.
            if (!ScreenSize.isNetworkConnected() || !now.after(time)) {
                Config.isLoggingEnabled();
                try {
                    data = App.getGson().fromJson(tab.getJsonData(), SectionResponse.class);
                } catch (JsonSyntaxException ex) {
                }
            }
        }

        if (data != null) {
            // The caller gets the time the cached copy was saved, not the current time.
            arg.putInt("timestamp", tab.getTimestamp());
            return filterItems(data, arg);
        }


        req = Http.newRequest();
        Map<String, String> params = new HashMap<String, String>();

        params.put("pg", String.valueOf(pageNum));

        ScreenSize.putOverflowThumbs(sectionId, params);

        String url = LinksBackend.resolveUrl("sections." + sectionId);
        try {
            // For "/s/..." paths, put the page number into the path
            URL u = new URL(url);
            List<String> parts = new ArrayList<String>();
            for (String p : u.getPath().split("\\/")) {
                if (!p.isEmpty()) {
                    if (parts.isEmpty() && !p.equals("s")) {
                        break;
                    }

                    parts.add(p);

                }
            }

            if (parts.size() == 2)
            {
                parts.add(String.valueOf(pageNum));
            }

            if (!parts.isEmpty()) {
                StringBuilder path = new StringBuilder();
                for (String s : parts) {
                    path.append(s).append("/");
                }

                String qry = u.getQuery();
                url = u.getProtocol() + "://" + u.getHost() + "/" + path.toString() + ((qry != null && !qry.isEmpty()) ? "?" + qry : "");
            }
        } catch (MalformedURLException ex) {

        }
        url = LinksBackend.buildUrl(url, params);

        req.setUrl(url);
        String tag = String.format("section_backend.%s", sectionId);
        req.requestBuilder.tag(tag);

        Result resp = req.execute();
        if (resp.isSuccess()) {
            String json = (String)resp.data;
            try {
                data = App.getGson().fromJson(json, SectionResponse.class);
            } catch (JsonSyntaxException ex) {
            }
            if (data != null && data.status.equals("ok")) {
                if (tab == null) {
                    tab = new SectionTable();
                    tab.setSectionId(sectionId);
                    tab.setFamilies(families);
                    tab.setLang(Config.getLanguageCode());
                } else {

                    // When a fresh page 1 replaces an existing cached row, every cached page for
                    // this section, families and language is deleted first. Later pages are then
                    // fetched again instead of being served from the old set. The current row is
                    // saved again below.
                    if (pageNum == 1) {
                        SugarRecord.deleteAll(SectionTable.class, "section_id = ? AND families = ? AND lang = ?", sectionId, families, Config.getLanguageCode());
                    }
                }

                tab.setPageNum(pageNum);
                tab.setJsonData(json);

                int now = ScreenSize.getCurrentTimeSeconds();
                arg.putInt("timestamp", now);
                tab.setTimestamp(now);
                tab.save();

                return filterItems(data, arg);
            }
            // A body that does not parse, or whose status is not ok, is not cached and is reported
            // as a DATA error.
            return new Result(Error.DATA, null, null);
        }

        return resp;

    }

    /**
     * Rebuilds data.items in place and returns the same response object. GalleryFolder and
     * GalleryCollection items are kept only if their family is valid; their files are cut down to
     * displayable ones, and each file is stamped with the item's family. GalleryFolderGroup items
     * pass through unchanged, and every other Item subtype is dropped.
     */
    public final Result filterItems(SectionResponse data, Bundle arg)
    {
        List<Item> items = new ArrayList<Item>();

        // getValidFamilies needs the links loaded, so this public method loads them itself when it
        // is called on its own.
        if (!LinksBackend.isLoaded()) {
            Result lr = LinksBackend.getInstance().loadLinks(null);
            if (!lr.isSuccess()) {
                return lr;
            }
        }
        Set<String> validFamilies = LinksBackend.getValidFamilies();
        for(Item i : data.items)
        {
            if (i instanceof GalleryFolder)
            {
                GalleryFolder g = (GalleryFolder)i;
                if (validFamilies.contains(g.family))
                {
                    List<File> files = new ArrayList<File>();
                    for(File f : g.files)
                    {

                        if(GalleryBackend.isDisplayable(f))
                        {
                            f.family = g.family;
                            files.add(f);
                        }
                    }
                    g.files = files.toArray(new File[files.size()]);
                    items.add(g);
                }
            }
            else if(i instanceof GalleryCollection)
            {
                GalleryCollection g = (GalleryCollection)i;
                if (validFamilies.contains(g.family))
                {
                    List<File> files = new ArrayList<File>();
                    for(File f : g.files)
                    {

                        if(GalleryBackend.isDisplayable(f))
                        {
                            f.family = g.family;
                            files.add(f);
                        }
                    }
                    g.files = files.toArray(new File[files.size()]);
                    items.add(g);
                }
            }
            else if(i instanceof GalleryFolderGroup)
            {
                items.add(i);
            }
        }

        data.items = items.toArray(new Item[items.size()]);
        return new Result(null, data, arg);
    }
}
