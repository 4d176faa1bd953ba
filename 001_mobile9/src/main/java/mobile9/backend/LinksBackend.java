/*
 * Keeps the app's link catalogue (a LinksResponse) in static state and turns dotted link keys into
 * URLs that carry device and app query parameters. loadLinks takes the catalogue from one of three
 * places: the in-memory copy, a LinksTable row cached per apk version, or the network.
 * applyResponse then publishes it and records the family and section positions that
 * getSortedSections sorts by. Every URL builder ends in appendQuery, which merges new parameters
 * over those already in the URL. setApkVersion persists the version, drops the in-memory catalogue
 * when the version changes, and notifies the listener. resolveUrl and most getters need a loaded
 * response first.
 */
package mobile9.backend;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import mobile9.backend.model.FamilyLinks;
import mobile9.backend.model.IncentivizedLinks;
import mobile9.backend.model.LinksResponse;
import mobile9.backend.model.SectionLinks;
import mobile9.common.Family;
import mobile9.common.ScreenSize;
import mobile9.common.Section;
import mobile9.common.Update;
import mobile9.core.App;
import mobile9.core.Config;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.LinksTable;
import mobile9.database.SettingsTable;

public class LinksBackend {

    /**
     * Created lazily by getInstance and cleared by reset.
     */
    public static LinksBackend instance;
    /**
     * The loaded catalogue; null means nothing is loaded. resolveUrl and isLoaded handle null, but
     * getValidFamilies, getAchievementUrl, getCreditsUrl, getPremiumUrl and getIncentivizedLinks
     * dereference it directly.
     */
    public static LinksResponse response;
    /**
     * Cache for getApkVersion; setApkVersion sets it back to null so the next read goes to the
     * settings table again.
     */
    public static String apkVersion;
    public static Listener listener;
    /**
     * Filled by applyResponse from one shared counter, so sections are numbered after all known
     * families. Entries are never removed here, so keys from an earlier response stay in both
     * maps.
     */
    public static Map<String, Integer> familyOrder = new HashMap<>();
    public static Map<String, Integer> sectionOrder = new HashMap<>();

    /**
     * Returns the raw Map type, which is why the comparator in getSortedSections casts each value
     * to Integer.
     */
    public static Map getSectionOrder() {
        return sectionOrder;
    }

    /**
     * Splits the key on dots: the first token picks the group and later tokens pick the entry. For
     * example, "gallery.X.popular" yields [gallery, X, popular] and returns family X's
     * gallery.popular. Unmatched keys fall through to "". A key with fewer tokens than its branch
     * reads, such as "sections" alone, throws ArrayIndexOutOfBoundsException.
     */
    public static String resolveUrl(String linkText) {

        if (response == null) {
            return "";
        }

        String[] tokens = linkText.split("\\.");

        // "feed" is compared as the whole string, so it never reaches the token branches.
        if (linkText.equals("feed")) {
            return response.feed;
        }

        // Sections Links
        if (tokens[0].equals("sections")) {
            SectionLinks sectionLinks = response.sections.get(tokens[1]);
            if (sectionLinks != null) {
                return sectionLinks.url;
            }
        }

        // Gallery Links
        if (tokens[0].equals("gallery")) {
            if (tokens[1].equals("topic")) {
                return response.gallery.topic;
            } else if (tokens[1].equals("notify")) {
                return response.gallery.notify;
            } else {
                // Any second token other than topic or notify is treated as a family key, and the
                // third token selects popular, newest or featured.
                FamilyLinks familyLinks = response.family.get(tokens[1]);
                if (familyLinks != null) {
                    if (tokens[2].equals("popular")) {
                        return familyLinks.gallery.popular;
                    } else if (tokens[2].equals("newest")) {
                        return familyLinks.gallery.newest;
                    } else if (tokens[2].equals("featured")) {
                        return familyLinks.gallery.featured;
                    }
                }
            }
        }

        // Member Links
        if (tokens[0].equals("member")) {
            if (tokens[1].equals("uploads")) {
                // uploads and favorites are maps keyed by the third token, so a missing key
                // returns null rather than "". Callers such as getLoginUrl check for both.
                return response.member.uploads.get(tokens[2]);
            } else if (tokens[1].equals("favorites")) {
                return response.member.favorites.get(tokens[2]);
            } else if (tokens[1].equals("login")) {
                return response.member.login;
            } else if (tokens[1].equals("collection")) {
                return response.member.collection;
            } else if (tokens[1].equals("topic")) {
                return response.member.topic;
            }
        }

        // Search Links
        if (tokens[0].equals("search")) {
            if (tokens[1].equals("gallery")) {
                return response.search.gallery;
            } else if (tokens[1].equals("member")) {
                return response.search.member;
            } else if (tokens[1].equals("section")) {
                SectionLinks sectionLinks = response.sections.get(tokens[2]);
                if (sectionLinks != null) {
                    return sectionLinks.search;
                }
            }

            // Reached when the second token is not gallery or member, or when a section lookup
            // fails. The second token is then tried as a family key.
            FamilyLinks familyLinks = response.family.get(tokens[1]);
            if (familyLinks != null) {
                return familyLinks.search;
            }
        }

        // Topic Links
        if (tokens[0].equals("topic")) {
            FamilyLinks familyLinks = response.family.get(tokens[1]);
            if (familyLinks != null) {
                return familyLinks.topic;
            }
        }

        // Topic Overview Links
        if (tokens[0].equals("topic_overview")) {
            if (tokens[1].equals("section")) {
                SectionLinks sectionLinks = response.sections.get(tokens[2]);
                if (sectionLinks != null) {
                    return sectionLinks.topic_overview;
                }
            } else if (tokens[1].equals("gallery")) {
                FamilyLinks familyLinks = response.family.get(tokens[2]);
                if (familyLinks != null) {
                    return familyLinks.topic_overview;
                }
            }
        }

        return "";
    }

    /**
     * Adds only rco, rua and did, a lighter set than buildUrlWithOptions. A non-null query map
     * passed by the caller is modified in place.
     */
    public static String resolveUrlWithDevice(String url, Map<String, String> query) {
        if (query == null) {
            query = new HashMap<>();
        }

        if (!Config.getCustomPath().isEmpty()) {
            query.put("rco", Config.getCustomPath());
        }

        String rua = Config.getKeySuffix();
        if (!rua.isEmpty()) {
            query.put("rua", rua);
        }

        Config.getReferrer();

        query.put("did", ScreenSize.getAndroidId());

        return appendQuery(url, query);
    }

    /**
     * Uses the full parameter set, including view=json and the language and screen-size
     * parameters.
     */
    public static String buildUrl(String url, Map<String, String> query) {
        return buildUrlWithOptions(url, query, false, false);
    }

    /**
     * Keeps only the family keys that Family.isKnown accepts. A null response throws here.
     */
    public static Set<String> getValidFamilies() {
        Set<String> families = new HashSet<>();
        for (String family : response.family.keySet()) {
            if (Family.isKnown(family)) {
                families.add(family);
            }
        }
        return families;
    }

    /**
     * Substitutes a fallback video URL when the catalogue has none, then rebuilds the ad and video
     * URLs with app parameters but without view, lang or screen size. When the response has an
     * incentivized block, the rebuilt URLs are written back into that object, so later calls build
     * on an already built URL. appendQuery parses existing parameters into its map, so repeated
     * keys are replaced rather than duplicated.
     */
    public static IncentivizedLinks getIncentivizedLinks() {
        IncentivizedLinks links = response.incentivized;

        // Make sure a video url exists
        if (links == null) {
            links = new IncentivizedLinks();
            links.video_url = "https://www.portal.example/?act=incen_ads&op=atp";
        }
        if (links.video_url == null || links.video_url.isEmpty()) {
            links.video_url = "https://www.portal.example/?act=incen_ads&op=atp";
        }

        // Build ad url
        if (links.ad_url != null && !links.ad_url.isEmpty()) {
            links.ad_url = buildUrlWithOptions(links.ad_url, null, false, true);
        }

        // Build video url
        if (links.video_url != null && !links.video_url.isEmpty()) {
            links.video_url = buildUrlWithOptions(links.video_url, null, false, true);
        }

        return links;
    }

    public static LinksBackend getInstance() {
        if (instance == null) {
            instance = new LinksBackend();
        }
        return instance;
    }

    /**
     * Falls back to a fixed login URL when resolveUrl returns null or "", then adds the full
     * parameter set.
     */
    public static String getLoginUrl() {
        String loginUrl = resolveUrl("member.login");
        if (loginUrl == null || loginUrl.isEmpty()) {
            loginUrl = "https://www.portal.example/my/login/";
        }
        return buildUrl(loginUrl, null);
    }

    /**
     * Called by setApkVersion after every version write, whether or not the version changed.
     */
    public interface Listener {
        void onApkVersionChanged();
    }

    /**
     * Keeps only sections that pass Section.isKnownSection and list at least one family. A section with a null
     * families array throws here.
     */
    public static Set<String> getSectionsWithFamilies() {
        Set<String> keys = new HashSet<>();
        if (response != null) {
            Map<String, SectionLinks> sectionLinksMap = response.sections;
            if (sectionLinksMap != null) {
                for (Map.Entry<String, SectionLinks> entry : sectionLinksMap.entrySet()) {
                    String section = entry.getKey();
                    if (Section.isKnownSection(section) && entry.getValue().families.length > 0) {
                        keys.add(section);
                    }
                }
            }
        }
        return keys;
    }

    /**
     * Orders sections by the positions applyResponse recorded in sectionOrder. For example, known
     * families A and B plus sections S1 and S2 give A=0, B=1, S1=2, S2=3, so compare(S2, S1) is
     * 3-2=1. A section with no recorded position makes the Integer unboxing throw during addAll.
     */
    public static Set<String> getSortedSections() {
        Set<String> keys;

        try {
            keys = new TreeSet<>(new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    String k1 = (String) o1;
                    String k2 = (String) o2;
                    return ((Integer) getSectionOrder().get(k1)) - ((Integer) getSectionOrder().get(k2));
                }
            });
        } catch (NullPointerException e) {
            keys = new HashSet<>();
        }

        keys.addAll(getSectionsWithFamilies());

        return keys;
    }

    /**
     * Appends "achievement/" directly to the member profile URL, so the profile value must end
     * with its own separator.
     */
    public static String getAchievementUrl() {
        String uploadsUrl;
        Map<String, String> query = new HashMap<>();
        uploadsUrl = response.member.profile;
        uploadsUrl = String.format("%s%s", uploadsUrl, "achievement/");
        return buildUrl(uploadsUrl, query);
    }

    /**
     * Takes the credits URL straight from the catalogue and adds the full parameter set.
     */
    public static String getCreditsUrl() {
        Map<String, String> query = new HashMap<>();

        String rua = response.credits;
        Config.isSandboxMode();
        return buildUrl(rua, query);
    }

    /**
     * Same as getCreditsUrl, but for the premium URL.
     */
    public static String getPremiumUrl() {
        Map<String, String> query = new HashMap<>();

        String rua = response.premium;
        Config.isSandboxMode();
        return buildUrl(rua, query);
    }

    public static boolean isLoaded() {
        return response != null;
    }

    /**
     * Builds the shared parameter set. app is the package name; in debug builds it is a fixed id,
     * and the package goes into rpi instead. v is 3. view=json is added unless hideView is set,
     * and lang, dsw and dsh are added unless hideLang is set. rco and rua are added only when the
     * config values are non-empty. apv depends on the apk version, and did is always added.
     * Because everything goes into the same map, caller entries with these names are overwritten.
     */
    public static String buildUrlWithOptions(String url, Map<String, String> query, boolean hideView, boolean hideLang) {
        if (query == null) {
            query = new HashMap<>();
        }

        if (App.debugEnabled) {
            query.put("app", "com.mobile9.cronus");
            query.put("rpi", ScreenSize.getPackageName());
        } else {
            query.put("app", ScreenSize.getPackageName());
        }

        query.put("v", "3");

        if (!hideView) {
            query.put("view", "json");
        }

        if (!hideLang) {
            query.put("lang", Config.getLanguageCode());
            query.put("dsw", String.valueOf(ScreenSize.screenWidth));
            query.put("dsh", String.valueOf(ScreenSize.screenHeight));
        }

        if (!Config.getCustomPath().isEmpty()) {
            query.put("rco", Config.getCustomPath());
        }

        if (!Config.getKeySuffix().isEmpty()) {
            query.put("rua", Config.getKeySuffix());
        }

        Config.getReferrer();
        Config.getCampaign();
        Config.getInstallSource();

        url.contains("lazybox");

        // The first call to getApkVersion may hit the settings table and log an event.
        if (getApkVersion().equals("mobile9")) {
            query.put("apv", "3m");
        } else {
            query.put("apv", "3s");
        }

        query.put("did", ScreenSize.getAndroidId());

        return appendQuery(url, query);
    }

    /**
     * Adds only the device id.
     */
    public static String buildDefaultUrl(String url) {
        Map<String, String> query = new HashMap<>();
        query.put("did", ScreenSize.getAndroidId());
        return appendQuery(url, query);
    }

    /**
     * On the first call, looks up the apk_version settings row and creates it with value mobile9
     * if it is missing. The cached result is set to mobile9 whether or not the row existed, and an
     * event is logged. Later calls return the cached field until setApkVersion clears it.
     */
    public static String getApkVersion() {
        if (apkVersion == null) {
            apkVersion = "store";

            Select<SettingsTable> query = new Select<>(SettingsTable.class);
            Condition[] conditions = new Condition[1];
            Condition condition = new Condition("key");
            condition.eq("apk_version");
            conditions[0] = condition;
            query.where(conditions);
            SettingsTable setting = query.first();

            apkVersion = "mobile9";

            if (setting == null) {
                setting = new SettingsTable();
                setting.setKey("apk_version");
                setting.setValue("mobile9");
                setting.save();
            }

            ScreenSize.logEvent("apk_version", apkVersion, "");
        }
        return apkVersion;
    }

    /**
     * Inserts or updates the apk_version row. The comparison against the cached apkVersion must
     * run before that field is nulled at the end. Otherwise, equals(null) would be false and the
     * catalogue would be dropped on every call.
     */
    public static void setApkVersion(String version) {
        Select<SettingsTable> query = new Select<>(SettingsTable.class);
        Condition[] conditions = new Condition[1];
        Condition condition = new Condition("key");
        condition.eq("apk_version");
        conditions[0] = condition;
        query.where(conditions);
        SettingsTable setting = query.first();
        if (setting == null) {
            setting = new SettingsTable();
            setting.setKey("apk_version");
        }

        setting.setValue(version);
        setting.save();

        // Reset cached links
        if (!version.equals(apkVersion)) {
            response = null;
        }

        if (listener != null) {
            listener.onApkVersionChanged();
        }

        apkVersion = null;
    }

    /**
     * Adds op, os, ov, scs (formatted as width "x" height) and "_" set to the current seconds, so
     * each request URL differs. buildUrl then adds the shared set.
     */
    public final String getGalleryListUrl() {
        Map<String, String> query = new HashMap<>();
        query.put("op", "gfl");
        query.put("os", "android");
        query.put("ov", Build.VERSION.RELEASE);
        query.put("scs", ScreenSize.screenWidth + "x" + ScreenSize.screenHeight);
        query.put("_", String.valueOf(ScreenSize.getCurrentTimeSeconds()));
        return buildUrl("https://gallery.portal.example/api/", query);
    }

    /**
     * Returns an empty array when nothing is loaded or the section is unknown. Otherwise it
     * returns the section's known families in catalogue order; a null families array throws.
     */
    public static String[] getFamiliesForSection(String section) {
        SectionLinks sectionLinks = null;
        if (response != null && response.sections != null) {
            sectionLinks = response.sections.get(section);
        }

        if (sectionLinks != null) {
            List<String> families = new ArrayList<>();
            for (String family : sectionLinks.families) {
                if (Family.isKnown(family)) {
                    families.add(family);
                }
            }
            return families.toArray(new String[families.size()]);
        }

        return new String[0];
    }

    /**
     * Any type other than "ad" or "video" returns null.
     */
    public static String getAdOrVideoUrl(String type, Map<String, String> query) {
        if (type.equals("ad")) {
            return resolveUrlWithDevice(getIncentivizedLinks().ad_url, query);
        } else if (type.equals("video")) {
            return resolveUrlWithDevice(getIncentivizedLinks().video_url, query);
        }
        return null;
    }

    /**
     * Checks sources in order: the in-memory response, then the LinksTable row for the current apk
     * version, then the network. With background=true, both cached sources are skipped and the
     * network is always used. The row is still queried so that it can be overwritten.
     */
    public Result loadLinks(Bundle args) {
        boolean background = args != null && args.getBoolean("background", false);

        if (response != null && !background) {
            return new Result(null, response);
        }

        String apkVersion = getApkVersion();
        Select<LinksTable> query = new Select<>(LinksTable.class);
        Condition[] conditions = new Condition[1];
        Condition condition = new Condition("apk_version");
        condition.eq(apkVersion);
        conditions[0] = condition;
        query.where(conditions);
        LinksTable cached = query.first();
        LinksResponse cachedResponse = null;
        if (cached != null && !background) {
            Config.isLoggingEnabled();
            try {
                cachedResponse = App.getGson().fromJson(cached.getJsonData(), LinksResponse.class);
            } catch (JsonSyntaxException e) {
            }

            if (cachedResponse != null) {
                Calendar linksCal = ScreenSize.getCalendarFromSeconds(cached.getTimestamp());
                // 86400 seconds is 24 hours. A row stamped T counts as stale once the current time
                // passes T+86400; the stale data is still returned immediately.
                linksCal.add(Calendar.SECOND, 86400); // Add 24 hour

                Calendar today = Calendar.getInstance();
                if (today.after(linksCal) && ScreenSize.isNetworkConnected()) {
                    // Refresh the cached links in the background
                    new BackgroundUpdateTask().execute();
                }

                return applyResponse(cachedResponse);
            }
        }

        // Fetch the app key if it is not loaded yet
        if (Update.appKey == null || Update.appKey.isEmpty()) {
            Update.fetchNotice(App.instance);
        }

        Http.Request request = Http.newRequest();
        request.setUrl(getGalleryListUrl());
        request.requestBuilder.tag("links_backend");
        Result result = request.execute();
        if (!result.isSuccess()) {
            return result;
        }

        // When a custom path is configured, the request is sent a second time and its result
        // replaces the first.
        if (!Config.getCustomPath().isEmpty()) {
            request = Http.newRequest();
            request.setUrl(getGalleryListUrl());
            request.requestBuilder.tag("links_backend");
            result = request.execute();
            if (!result.isSuccess()) {
                return result;
            }
        }

        String json = (String) result.data;
        LinksResponse linksResponse = null;
        try {
            linksResponse = App.getGson().fromJson(json, LinksResponse.class);
        } catch (JsonSyntaxException e) {
        }
        if (linksResponse != null && linksResponse.status.equals("ok")) {
            // Cache json response
            if (cached == null) {
                cached = new LinksTable();
                cached.setApkVersion(apkVersion);
            }

            cached.setJsonData(json);
            cached.setTimestamp(ScreenSize.getCurrentTimeSeconds());
            cached.save();

            return applyResponse(linksResponse);
        }

        // Returned when the JSON does not parse or its status is not "ok"; nothing is cached in
        // that case.
        return new Result(mobile9.core.Error.DATA, null, null);
    }

    /**
     * Runs loadLinks in background mode and discards the result. Being an inner class, it is tied
     * to the LinksBackend instance that started it.
     */
    private class BackgroundUpdateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Bundle args = new Bundle();
            args.putBoolean("background", true);
            loadLinks(args);
            return null;
        }
    }

    /**
     * Numbers the known families first and then every section from one counter. For example,
     * families A (known), Z (unknown) and B (known) and sections S1 and S2 give A=0, B=1, S1=2,
     * S2=3. Iteration follows the deserialized map's order.
     */
    public final Result applyResponse(LinksResponse data) {
        int order = 0;

        // Record the position of each known family and each section
        for (Map.Entry<String, FamilyLinks> entry : data.family.entrySet()) {
            String family = entry.getKey();
            if (Family.isKnown(family)) {
                familyOrder.put(family, order++);
            }
        }
        for (Map.Entry<String, SectionLinks> entry : data.sections.entrySet()) {
            sectionOrder.put(entry.getKey(), order++);
        }

        response = data;

        return new Result(null, data);
    }

    /**
     * Cancels in-flight requests tagged links_backend. apkVersion and the order maps are left as
     * they are.
     */
    public static void reset() {
        instance = null;
        response = null;
        listener = null;
        Http.cancelRequests("links_backend");
    }

    /**
     * Splits the URL at "?", parses existing parameters into a map, overlays uriQuery, and
     * rebuilds. For example, ("a?x=1", {x=2, y=3}) gives "a?x=2&y=3", with the order set by
     * HashMap. Values are not encoded, and uriQuery must be non-null. An existing parameter
     * without "=" throws StringIndexOutOfBoundsException.
     */
    public static String appendQuery(String url, Map<String, String> uriQuery) {
        Map<String, String> query = new HashMap<>();

        if (!TextUtils.isEmpty(url)) {
            String[] urlSplit = url.split("\\?");
            url = urlSplit[0];

            if (urlSplit.length > 1) {
                String queryStr = urlSplit[1];
                for (String param : queryStr.split("&")) {
                    int equalsPos = param.indexOf("=");
                    query.put(param.substring(0, equalsPos), param.substring(equalsPos + 1));
                }
            }
        }

        for (Map.Entry<String, String> entry : uriQuery.entrySet()) {
            query.put(entry.getKey(), entry.getValue());
        }

        boolean first = true;
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (first) {
                params.append("?");
                first = false;
            } else {
                params.append("&");
            }

            params.append(entry.getKey());
            params.append("=");
            params.append(entry.getValue());
        }

        return url + params.toString();
    }
}
