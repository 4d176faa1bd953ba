/*
 * Loads the detail data for one gallery File and returns it as a filtered GalleryFileResponse.
 * LinksBackend links must be loaded first. A FileTable row keyed by file id and current language
 * caches the raw JSON. Stale cache is still returned at once, but the "update_background" flag is
 * set in extras, and a later loadFile call with that flag skips the cache and fetches. Fetched
 * responses with status "ok" are cached, their flag is cleared, and they pass through
 * filterResponse. Messages from the server become CUSTOM errors, and anything else unusable
 * becomes DATA.
 */
package mobile9.backend;

import android.os.Bundle;

import com.google.gson.JsonSyntaxException;
import com.mobile9.market.ggs.R;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import mobile9.backend.model.File;
import mobile9.backend.model.FileLinks;
import mobile9.backend.model.GalleryFileResponse;
import mobile9.backend.model.Response;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.core.Config;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.FileTable;

public class FileBackend
{
    /**
     * The file's id keys the cache row and the request tag, it builds the fallback URL, and it is
     * removed from the related-files list.
     */
    public File file;

    public FileBackend(File file)
    {
        this.file = file;
    }

    public Result loadFile(Bundle extras)
    {
        // If links fail to load, that failure Result is returned as is and no file request is
        // made.
        if (!LinksBackend.isLoaded())
        {
            Result result = LinksBackend.getInstance().loadLinks(extras);
            if (!result.isSuccess())
                return result;
        }

        // A true flag bypasses the cache and forces a fresh fetch.
        boolean updateBackground = false;
        if (extras != null)
            updateBackground = extras.getBoolean("update_background", false);


        Select<FileTable> query = new Select<>(FileTable.class);
        Condition fileId = new Condition("file_id");
        fileId.eq(file.getFileId());
        Condition lang = new Condition("lang");
        lang.eq(Config.getLanguageCode());
        // Keying on the language code means that after a language change the file is fetched again
        // instead of reusing text in the old language.
        query.where(fileId, lang);

        FileTable fileTable = query.first();
        GalleryFileResponse response = null;
        if (fileTable != null && !updateBackground)
        {
            Config.isLoggingEnabled();

            try
            {
                response = App.getGson().fromJson(fileTable.getJsonData(), GalleryFileResponse.class);
            } catch (JsonSyntaxException e)
            {
                // something happened with table data
            }

            if (response != null)
            {
                // For example, data saved at second 1000 is fresh until second 4600. After that
                // the cached response is still returned, but when online the extras are flagged
                // for a background refresh.
                Calendar updateTime = ScreenSize.getCalendarFromSeconds(fileTable.getTimestamp());
                updateTime.add(Calendar.SECOND, 3600);
                boolean shouldReload = Calendar.getInstance().after(updateTime);
                if (shouldReload && ScreenSize.isNetworkConnected())
                {
                    if (extras == null)
                    {
                        // A Bundle is created when extras were null so the flag can travel back in
                        // the Result.
                        extras = new Bundle();
                    }
                    extras.putBoolean("update_background", true);
                }
                return filterResponse(response, extras);
            }
        }

        Http.Request request = Http.newRequest();

        String url = null;
        HashMap<String, String> params = new HashMap<>();

        // The file's own link is preferred. Without one, the URL is built from asf_id when it is
        // non-empty, otherwise from the file id, with a query-style form for manga.
        FileLinks links = file.links;
        if (links != null) {
            url = links.file;
        }

        String family = file.family;
        if (url == null) {
            if (family == null) {
                // A null family becomes "" so the switch and the equals checks below do not fail.
                family = "";
            }
            if (file.asf_id != null && !file.asf_id.isEmpty()) {
                url = String.format("https://gallery.files.example/asf/%s/", file.asf_id);
            } else {
                url = String.format("https://gallery.files.example/f/%s/", file.getFileId());
                if (family.equals("manga")) {
                    url = String.format("https://gallery.files.example/manga/?id=%s", file.getFileId());
                }
            }
        }

        ScreenSize.putCardThumbs(family, params);
        // Each family sends a "pvs" parameter built from a preview-height dimension and a second
        // value. The default branch passes 0 as that second value.
        switch (family) {
            case "wallpapers":
            case "videos":
            {
                com.android.tools.r8.Utils2.putScreenSize(R.dimen.file_preview_height, ScreenSize.dimenToDp(R.dimen.screen_width), params, "pvs");
            } break;

            case "icons":
            case "watchface":
            {
                com.android.tools.r8.Utils2.putScreenSize(R.dimen.file_preview_height, ScreenSize.dimenToDp(R.dimen.file_preview_height), params, "pvs");
            } break;

            case "fonts":
            {
                com.android.tools.r8.Utils2.putScreenSize(R.dimen.file_preview_fonts_height, ScreenSize.dimenToDp(R.dimen.screen_width), params, "pvs");
            } break;

            default:
            {
                com.android.tools.r8.Utils2.putScreenSize(R.dimen.file_preview_height, 0, params, "pvs");
            }
        }

        url = LinksBackend.buildUrl(url, params);
        request.setUrl(url);

        // The request tag is "file_backend." followed by the file id.
        String tag = getTag();
        request.requestBuilder.tag(tag);

        Result result = request.execute();
        if (result.isSuccess())
        {
            String jsonData = (String) result.data;
            try
            {
                response = App.getGson().fromJson(jsonData, GalleryFileResponse.class);
            } catch (JsonSyntaxException e)
            {
                // the server may have answered with an error response
                Response errorResponse;
                try
                {
                    errorResponse = App.getGson().fromJson(jsonData, Response.class);
                } catch (JsonSyntaxException e2)
                {
                    errorResponse = null;
                }

                if (errorResponse != null && errorResponse.messages != null && errorResponse.messages.length > 0)
                {
                    Result errorResult = new Result(mobile9.core.Error.CUSTOM, null, null);
                    errorResult.message = errorResponse.messages[0];
                    return errorResult;
                }
            }

            if (response != null)
            {
                if (response.status.equals("ok"))
                {
                    // An existing row is updated in place, so each file id and language pair keeps
                    // a single row.
                    if (fileTable == null)
                    {
                        fileTable = new FileTable();
                        fileTable.setFileId(file.getFileId());
                        fileTable.setLang(Config.getLanguageCode());
                    }
                    fileTable.setJsonData(jsonData);
                    fileTable.setTimestamp(ScreenSize.getCurrentTimeSeconds());
                    fileTable.save();

                    if (extras != null)
                    {
                        // Clearing the flag stops the caller from refreshing again after this
                        // fresh fetch.
                        extras.remove("update_background");
                    }

                    return filterResponse(response, extras);
                } else {
                    // A status other than "ok" with no messages falls through to the DATA error
                    // below.
                    if (response.messages != null && response.messages.length > 0)
                    {
                        Result errorResult = new Result(mobile9.core.Error.CUSTOM, null, null);
                        errorResult.message = response.messages[0];
                        return errorResult;
                    }
                }
            }

            // Reached when the body could not be parsed, or when the status was not "ok" and there
            // was no message.
            result = new Result(mobile9.core.Error.DATA, null, null);
        }

        // A failed HTTP result is passed back unchanged.
        return result;
    }

    /**
     * Drops related files that are not displayable or are the current file itself. Also drops ads
     * with id 0 or the same id as the main torvito entry, so nothing is shown twice.
     */
    public final Result filterResponse(GalleryFileResponse response, Bundle extras)
    {
        if (response.file != null)
        {
            if (response.file.related_files != null)
            {
                List<File> relatedFiles = new ArrayList<>();
                for (File f : response.file.related_files)
                {
                    if (GalleryBackend.isDisplayable(f))
                    {
                        if (!f.getFileId().equals(file.getFileId()))
                            relatedFiles.add(f);
                    }
                }
                // The response's array is replaced in place. The cached raw JSON is unaffected, so
                // filtering runs again on each cache hit.
                response.file.related_files = relatedFiles.toArray(new File[relatedFiles.size()]);
            }
        }
        // With no torvito entry this stays 0, which matches the id-0 rule, so only ads with id 0
        // are dropped.
        int torvitoId = 0;
        if (response.torvito != null) {
            torvitoId = response.torvito.id;
        }
        if (response.torvito_ads != null)
        {
            List<File> relatedFiles = new ArrayList<>();
            for (File f : response.torvito_ads)
            {
                if (f.id != 0 && f.id != torvitoId)
                    relatedFiles.add(f);
            }
            response.torvito_ads = relatedFiles.toArray(new File[relatedFiles.size()]);
        }
        return new Result(null, response, extras);
    }

    /**
     * For example, file id "abc" gives "file_backend.abc", and loadFile tags its request with this
     * value.
     */
    public final String getTag()
    {
        return String.format("file_backend.%s", file.getFileId());
    }
}
