/*
 * Loads a topic overview, meaning the files and collections for one topic. It uses a section-level
 * URL for type 1, a gallery-family URL for type 2, or an explicit link from the Bundle. Responses
 * are cached in TopicTable for up to an hour, keyed by type, topic, family id and language, and
 * are reused at any age when offline. Music responses are parsed as MusicSearchResponse. Whatever
 * the source, normalizeFamilies fills in missing file families and marks files whose family
 * differs from the reference one.
 */
package mobile9.backend;

import android.os.Bundle;

import com.google.gson.JsonSyntaxException;
import com.mobile9.market.ggs.R;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.MusicSearchResponse;
import mobile9.backend.model.TopicResponse;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.core.Config;
import mobile9.core.Error;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.TopicTable;

/**
 * TopicBackend
 */
public class TopicBackend {

    public String familyId;
    public String section;
    /**
     * Selects which URL key load resolves. It is also stored in the cache as 1 or 2, and every
     * other value is stored as 0.
     */
    public int type;

    public TopicBackend(String family_id, String __section, int __type) {
        this.familyId = family_id;
        this.section = __section;
        this.type = __type;
    }

    public Result load(final Bundle arg) {
        Result r = null;

        // A null Bundle is allowed: topic and link are then null, and both the cache lookup and
        // the tp parameter use a null topic.
        String topic = arg != null ? arg.getString("topic") : null;
        String link = arg != null ? arg.getString("link") : null;
        TopicTable tab;

        TopicResponse data = null;

        int tp = 0;
        if (type == 1) {
            tp = 1;
        } else if (type == 2) {
            tp = 2;
        }


        if (!LinksBackend.isLoaded()) {
            r = LinksBackend.getInstance().loadLinks(null);
            if (!r.isSuccess()) {
                return r;
            }
        }

        String famId = this.familyId;

        // With no family id, the cache key falls back to the section's family ids joined without a
        // separator, or to an empty string when there is no section either.
        if (famId == null)
        {
            if(section != null)
            {
                StringBuilder builder = new StringBuilder();
                String[] l = LinksBackend.getFamiliesForSection(section);
                for (String f : l) {
                    builder.append(f);
                }
                famId = builder.toString();
            }
            else
            {
                famId = "";
            }
        }


        Select param = new Select<TopicTable>(TopicTable.class);
        param.where(new Condition("type").eq(tp),
                new Condition("topic").eq(topic),
                new Condition("family_id").eq(famId),
                new Condition("lang").eq(Config.getLanguageCode())
                );

        tab = (TopicTable) param.first();

        if (tab != null)
        {
            Calendar time = ScreenSize.getCalendarFromSeconds(tab.getTimestamp());
            time.add(Calendar.SECOND, 3600);
            Calendar now = Calendar.getInstance();

            // The cached copy is used when it is at most 3600 seconds old, or at any age when
            // offline. An older copy, or one that fails to parse, falls through to a network
            // fetch.
            if(!ScreenSize.isNetworkConnected() || !now.after(time))
            {
                Config.isLoggingEnabled();
                try {
                    if ((section != null && section.equals("music")) || (familyId != null && familyId.equals("music"))) {
                        MusicSearchResponse musicData = App.getGson().fromJson(tab.getJsonData(), MusicSearchResponse.class);
                        // This cast needs MusicSearchResponse to be a TopicResponse subtype. Music
                        // parsing applies when either the section or the family id equals music.
                        data = (TopicResponse)musicData;
                    } else {
                        data = App.getGson().fromJson(tab.getJsonData(), TopicResponse.class);
                    }
                } catch (JsonSyntaxException ex) {
                }
            }
            if (data != null) {
                return normalizeFamilies(data, topic);
            }
        }

        Http.Request req = Http.newRequest();
        String url = "";
        Map<String, String> params = new HashMap<String, String>();
        params.put("tp", topic);
        // An explicit link overrides type: it is requested as it is, with cat=list added.
        if (link != null) {
            url = link;
            params.put("cat", "list");
        } else {
            if (type == 1) {
                url = LinksBackend.resolveUrl("topic_overview.section." + section);
            } else if (type == 2) {
                url = LinksBackend.resolveUrl("topic_overview.gallery." + familyId);
                // For the music family, a missing gallery key falls back to the section key
                // topic_overview.section.music.
                if ((url == null || url.isEmpty()) && familyId.equals("music"))
                {
                    url = LinksBackend.resolveUrl("topic_overview.section." + familyId);
                }
            }
        }

        // An empty URL is logged as an empty_url error event, together with the link, the link
        // state and the known sections or families. Execution still goes on to buildUrl and the
        // request.
        if (url == null || url.isEmpty()) {
            StringBuilder bld = new StringBuilder();
            if (link != null)
            {
                bld.append("link=").append(link).append(",");
            }
            bld.append("Links.isReady()=").append(LinksBackend.isLoaded()).append(",");
            if (type == 1) {
                bld.append("tag=topic_overview.section.").append(section).append(",");
                if (LinksBackend.isLoaded()) {
                    Set<String> sections = LinksBackend.getSectionsWithFamilies();
                    if (sections.size() > 0) {
                        bld.append("sections=").append(sections).append(",");
                    }
                }
            } else if (type == 2) {
                bld.append("tag=topic_overview.section.").append(familyId).append(",");
                if (LinksBackend.isLoaded()) {
                    Set<String> families = LinksBackend.getValidFamilies();
                    if (families.size() > 0) {
                        bld.append("families=").append(families).append(",");

                    }
                }
            }
            ScreenSize.logErrorEvent("empty_url", "TopicBackend", bld.toString());
        }

        // Section requests get parameters from putOverflowThumbs, and family-only requests get
        // them from putCardThumbs.
        if (section != null) {
            ScreenSize.putOverflowThumbs(section, params);
        } else if (familyId != null) {
            ScreenSize.putCardThumbs(familyId, params);

        }

        url = LinksBackend.buildUrl(url, params);

        req.setUrl(url);
        String tag = buildTag();
        req.requestBuilder.tag(tag);

        Result resp = req.execute();
        if (resp.isSuccess()) {
            String json = (String)resp.data;
            if (json != null) {
                try {
                    if ((section != null && section.equals("music")) || (familyId != null && familyId.equals("music"))) {
                        Object parsed = App.getGson().fromJson(json, MusicSearchResponse.class);
                        data = (TopicResponse)parsed;
                    } else {
                        Object parsed = App.getGson().fromJson(json, TopicResponse.class);
                        data = (TopicResponse)parsed;
                    }
                } catch (JsonSyntaxException ignore) {
                }
            }

            // Only an ok status is cached. A non-ok response with messages becomes a CUSTOM error
            // carrying the first message. A music request that fails to parse gets the
            // no_song_found text, and anything else is a DATA error.
            if (data != null && data.status.equals("ok")) {
                if (tab == null) {
                    tab = new TopicTable();
                    tab.setType(tp);
                    tab.setTopic(topic);
                    tab.setFamilyId(famId);
                    tab.setLang(Config.getLanguageCode());
                }
                tab.setJsonData(json);
                tab.setTimestamp(ScreenSize.getCurrentTimeSeconds());
                tab.save();

                return normalizeFamilies(data, topic);
            } else if(data != null && data.messages.length > 0){
                Result res = new Result(Error.CUSTOM, null, null);
                res.message = data.messages[0];
                return res;
            } else {

                if(data == null && ((section != null && section.equals("music")) || (familyId != null && familyId.equals("music"))))
                {
                    Result res = new Result(Error.CUSTOM, null, null);
                    res.message = ScreenSize.getString(R.string.no_song_found);
                    return res;
                }
                return new Result(Error.DATA, null, null);
            }
        }
        return resp;
    }

    /**
     * Mutates data in place and wraps it in a Result without the caller's Bundle. If the topic has
     * a family, files without one inherit it. The first file's family then becomes the reference:
     * later files with a different family get it as cardFamily, and the topic takes it. Example:
     * topic family ringtones with files [none, wallpapers] gives the second file cardFamily
     * ringtones, and the topic stays ringtones.
     */
    public final Result normalizeFamilies(TopicResponse data, String topic)
    {
        // A topic with no files is still returned; it is only logged as a no_file event.
        if(data.topic.files == null || data.topic.files.length == 0)
        {
            ScreenSize.logEvent("topic_overview", "no_file", "family=" + this.familyId + ", section=" + this.section + ", topic=" + topic);
        }
        if(data.topic.family != null && !data.topic.family.isEmpty())
        {
            if(data.topic.files != null && data.topic.files.length > 0)
            {
                for(File f : data.topic.files)
                {
                    if (f.family == null || f.family.isEmpty())
                    {
                        f.family = data.topic.family;
                    }
                }
                String fam = null;
                for(File f : data.topic.files)
                {
                    if (fam == null)
                    {
                        fam = f.family;
                    }
                    else if(!f.family.equals(fam))
                    {
                        f.cardFamily = fam;
                    }
                }
                if(fam != null)
                {
                    data.topic.family = fam;
                }
            }
        }

        if (data.collections != null && data.collections.length> 0)
        {
            for (GalleryCollection coll : data.collections)
            {
                // Missing file families are filled only when the collection has a family, but the
                // cardFamily marking below runs either way.
                if (coll.family != null && !coll.family.isEmpty())
                {
                    for (File f : coll.files)
                    {
                        if (f.family == null || f.family.isEmpty())
                        {
                            f.family = coll.family;
                        }
                    }
                }
                // The reference here is the first non-null family, since fam is retried while it
                // is null. A later file whose family is null gets marked, because fam.equals(null)
                // is false.
                String fam = null;
                for (File f : coll.files)
                {
                    if (fam == null)
                    {
                        fam = f.family;
                    }
                    else if(!fam.equals(f.family))
                    {
                        f.cardFamily = fam;
                    }
                }
                if(fam != null)
                {
                    coll.family = fam;
                }
            }
        }
        return new Result(null, data);
    }

    /**
     * Null fields appear as the text null, for example topic_backend.null.music.1.
     */
    public final String buildTag()
    {
        return String.format("topic_backend.%s.%s.%s", familyId, section, type);
    }
}
