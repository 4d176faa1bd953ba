/*
 * Builds request URLs for paged gallery listings and loads each page either from a local Sugar ORM
 * cache or over HTTP, parsing the JSON with Gson. A listing is chosen by the fields set at
 * construction: a topic, a collection, a filter, or a family plus sort order. The page counter and
 * the last-file id are shared between loadFirstPage, loadPage, buildUrl and filterResponse.
 * loadFirstPage, or loadPage with mode 1, sets the counter back to 1, and mode 4 advances it
 * before buildUrl reads it. Successful network pages are written back to the cache table for their
 * listing kind, and filterResponse drops files and ads that should not be shown.
 */
package mobile9.backend;

import android.os.Bundle;

import com.google.gson.JsonSyntaxException;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile9.backend.model.CategoryLinks;
import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.backend.model.Filter;
import mobile9.backend.model.GalleryCategoryResponse;
import mobile9.backend.model.GalleryCollectionsResponse;
import mobile9.backend.model.GalleryMangaResponse;
import mobile9.backend.model.GalleryTopicResponse;
import mobile9.backend.model.Item;
import mobile9.backend.model.MemberFavoritesResponse;
import mobile9.backend.model.Response;
import mobile9.backend.model.TagResult;
import mobile9.common.Family;
import mobile9.common.ScreenSize;
import mobile9.common.Sort;
import mobile9.core.App;
import mobile9.core.Config;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.CollectionTable;
import mobile9.database.GalleryTable;
import mobile9.database.TopicTable;

/**
 * Holds the selection state for one listing. Instances are mutable and keep page position between
 * calls, so one instance serves one scrolling list.
 */
public class GalleryBackend {

    /**
     * When non-null, this selects topic mode: buildUrl uses topic links, and loadPage takes the
     * topic branch before any other branch is checked.
     */
    public TagResult mTopic;

    /**
     * Set only by the collection constructor, which leaves mFamilyId null and mSortType 0.
     */
    public Collection mCollection;

    /**
     * Its links object is read by reflection in buildUrl, and its id is copied into mFilterId by
     * the constructor.
     */
    public Filter mFilter;

    /**
     * Passed to Sort.getSortName to choose a link name. The topic constructor stores -1 here.
     */
    public int mSortType;

    /**
     * Part of the cache key and of the category cache lookup; stored as given and never derived.
     */
    public String mFilterType;

    /**
     * Copied from mFilter.id when a filter is given; otherwise null. Null still takes part in the
     * cache conditions and keys.
     */
    public String mFilterId;

    /**
     * The value "manga" selects the manga branches in loadFirstPage and loadPage.
     */
    public String mFamilyId;

    /**
     * Current page, starting at 1. loadPage increments or resets it, buildUrl sends it as "pg",
     * and filterResponse reads it to decide when to record mLastFileId.
     */
    public int mPageNum;

    /**
     * Recorded by filterResponse on pages that are multiples of 5 and sent as "lfid" by buildUrl
     * on the page after. For example, page 5 stores its last file id and page 6 (6 % 5 == 1) sends
     * it.
     */
    public String mLastFileId;

    /**
     * Builds the URL from the current fields only, with no explicit source link.
     */
    public final String buildUrl() {
        return buildUrl(null);
    }

    /**
     * Picks a base URL in priority order: srcUrl, then topic, then collection, then filter, then
     * family plus sort. LinksBackend.buildUrl then adds the query parameters collected in bundle.
     * If no branch yields a URL, null or empty is passed on as it is.
     */
    public final String buildUrl(String srcUrl) {
        String url = null;

        // Name of the links field that matches the sort type
        String sortTypeText = Sort.getSortName(mSortType);

        // Query parameters: "ty", "tp", "pg", "lfid" and whatever putLandscapeCardThumbs adds. The
        // builder below only collects a text description of the inputs.
        Map<String, String> bundle = new HashMap<String, String>();
        StringBuilder builder = new StringBuilder();

        // A caller-supplied link wins over every field, but the page, lfid and thumb parameters
        // are still appended below.
        if(srcUrl != null) {
            url = srcUrl;
            builder.append("link=").append(srcUrl).append(", ");
        } else if(mTopic != null) {
            // With a family, the link key is "topic." plus the family id, and "ty" carries
            // mFilterId whenever a filter object is present. Without a family, the generic
            // "gallery.topic" link is used and "ty" is not sent.
            if(mFamilyId != null) {
                url = LinksBackend.resolveUrl("topic." + mFamilyId);
                if(mFilter != null)
                    bundle.put("ty", mFilterId);
            } else {
                url = LinksBackend.resolveUrl("gallery.topic");
            }
            builder.append("mFamilyId=").append(mFamilyId).append(", ");
            // The topic tag is sent in both cases, including when the topic's own link replaces
            // the URL below.
            bundle.put("tp", mTopic.tag);

            // if the topic has its own link then use that link rather than the one calculated above
            if(mTopic.link != null) {
                // A topic-specific link replaces whatever URL was resolved above, while the tp and
                // ty parameters remain.
                builder.append("mTopic.link=").append(mTopic.link).append(", ");
                url = mTopic.link;
            }
        } else if(mCollection != null) {
            // A stored collection link gets the page number put into its path in mode 2, where the
            // segment after "cl/<x>/<y>/" is replaced. An empty link counts as missing.
            if(mCollection.link != null && !mCollection.link.isEmpty()) {
                url = withPageNumber(2, mCollection.link, mPageNum);
            } else {
                // The fallback URL is built from the numeric id alone and has no page segment;
                // paging then relies only on the "pg" parameter.
                url = String.format("https://gallery.example/cl/%d/", mCollection.id);
            }
            builder.append("mCollection.link=").append(mCollection.link).append(", ");
        } else if(mFilter != null) {
            // The filter's links object is expected to have a field named exactly like the sort
            // name, and that field's String value becomes the URL.
            try {
                // getDeclaredField finds only fields declared on that class, not inherited ones. A
                // missing or inaccessible field leaves url null.
                Field field = mFilter.links.getClass().getDeclaredField(sortTypeText);
                url = (String) field.get(mFilter.links);
            } catch(NoSuchFieldException | IllegalAccessException ignored) {}
        } else {
            // Default listing: the link key is "gallery.<family>.<sortName>". With a null
            // mFamilyId the key contains the text "null".
            url = LinksBackend.resolveUrl("gallery." + mFamilyId + "." + sortTypeText);
            // Mode 1 writes the page number into the third path segment after a leading "c"
            // segment; see withPageNumber.
            url = withPageNumber(1, url, mPageNum);

            builder.append("mFamilyId=").append(mFamilyId).append(", ");
        }

        // "pg" is always sent, even when the URL path already holds the page number.
        bundle.put("pg", String.valueOf(mPageNum));
        // Example: with mLastFileId "abc", pages 1, 6, 11 and so on send lfid=abc. Page 1 can also
        // send it after a reload, because mLastFileId is not cleared.
        if ((mPageNum % 5 == 1) && mLastFileId != null && !mLastFileId.isEmpty())
            bundle.put("lfid", mLastFileId);

        // Thumb parameters use the family id when one is set, else the collection's family. When
        // neither is set, none are added.
        if (mFamilyId != null) {
            ScreenSize.putLandscapeCardThumbs(mFamilyId, bundle);
        } else if ((mCollection != null)) {
            ScreenSize.putLandscapeCardThumbs(mCollection.family, bundle);
        }

        // Only adds diagnostic text to the builder when no URL could be resolved; the call below
        // still runs.
        if (url == null || url.isEmpty()) {
            builder.append("mFamilyId=").append(mFamilyId).append(", ");
            builder.append("LinksBackend.isReady()=").append(LinksBackend.isLoaded()).append(", ");
            builder.append("families=").append(LinksBackend.getValidFamilies().toString());
        }

        // The page URL and the query bundle are joined by LinksBackend, so parameter encoding is
        // decided there.
        return LinksBackend.buildUrl(url, bundle);
    }

    /**
     * Key without the "filter" suffix; loadPage uses it as the request tag.
     */
    public final String buildCacheKey() {
        return buildCacheKey(false);
    }

    /**
     * Every part is formatted with %s, so null fields appear as the text "null". Example: family
     * "w", sort 2, nothing else set, fflag false gives "gallery_backend.w.2.null.null.null.null.".
     * With fflag true the key ends in "filter", which keeps first-page requests from loadFirstPage
     * apart from loadPage requests.
     */
    public final String buildCacheKey(boolean fflag) {
        String strTopicTag = mTopic != null ? mTopic.tag : null;
        String strCollectionId = mCollection == null ? null : String.valueOf(mCollection.id);
        return String.format("gallery_backend.%s.%s.%s.%s.%s.%s.%s",
                mFamilyId, mSortType, mFilterType, mFilterId, strTopicTag, strCollectionId, fflag ? "filter" : "");
    }

    /**
     * Plain family and sort listing with no filter and no topic.
     */
    public GalleryBackend(String familyId, int sortType) {
        this(familyId, sortType, null, null);
    }

    /**
     * Topic listing: sort is fixed at -1, and the topic is set after the delegate constructor has
     * copied the filter id.
     */
    public GalleryBackend(String familyId, TagResult topic, Filter filter, String filterType) {
        this(familyId, -1, filter, filterType);
        mTopic = topic;
    }

    /**
     * Only this constructor sets mFilterId, and only from a non-null filter.
     */
    public GalleryBackend(String familyId, int sortType, Filter filter, String filterType) {
        mFamilyId = familyId;
        mSortType = sortType;
        mFilterType = filterType;
        mFilter = filter;

        if(mFilter != null)
            mFilterId = mFilter.id;
    }

    /**
     * Collection listing. mFamilyId stays null, so callers must not reach the branches that call
     * mFamilyId.equals.
     */
    public GalleryBackend(Collection collection) {
        mCollection = collection;
    }

    /**
     * Loads page 1 in one of two ways, decided by the family: manga, or a category listing
     * described by the bundle. A cached copy is tried first, then the network. Result errors are
     * CUSTOM with the server's first message, DATA when the body can't be used, or the HTTP result
     * itself when the request fails.
     */
    public Result loadFirstPage(Bundle bundle) {
        String url;

        // Requires mFamilyId to be non-null, since equals is called on it directly.
        if(mFamilyId.equals("manga")) {
            Result result;

            /// Cache Management - <First Page>
            GalleryMangaResponse cache = null;
            // Looks up the cached manga first page for this family and language.
            Select<GalleryTable> select = new Select<>(GalleryTable.class);
            Condition familyCond = new Condition("family_id");
            familyCond.eq(mFamilyId);
            Condition pageCond = new Condition("page_num");
            pageCond.eq(1);
            Condition langCond = new Condition("lang");
            langCond.eq(Config.getLanguageCode());
            select.where(familyCond, pageCond, langCond);
            // In this branch the cached row's age is not checked, so any parsable cached page with
            // status "ok" is returned, even when online.
            GalleryTable cacheTc = select.first();
            if (cacheTc != null) {
                try {
                    cache = App.getGson().fromJson(cacheTc.getJsonData(), GalleryMangaResponse.class);
                } catch (JsonSyntaxException ex) { }
                // Only the folders array is returned, not the whole response.
                if (cache != null && cache.status.equals("ok")) {
                    return new Result(null, cache.folders);
                }
            }
            /// - </First Page>

            mPageNum = 1;
            // Network path. mPageNum has just been reset to 1, so buildUrl sends pg=1.
            Http.Request hreq = Http.newRequest();
            url = buildUrl();
            hreq.setUrl(url);
            // The "filter" key variant is set as the request tag, so these requests can be told
            // apart from loadPage's.
            String tag = buildCacheKey(true);
            hreq.requestBuilder.tag(tag);
            result = hreq.execute();
            // This branch does not write the response back to the cache table.
            if (result.isSuccess()) {
                String res = (String) result.data;
                GalleryMangaResponse ret = null;

                try {
                    ret = App.getGson().fromJson(res, GalleryMangaResponse.class);
                } catch (JsonSyntaxException ex) {
                }

                // A parsed response with a non-"ok" status returns its first message as a CUSTOM
                // error. With no messages it falls through to a DATA error.
                if (ret != null) {
                    if (ret.status.equals("ok")){
                        return new Result(null, ret.folders);
                    }

                    if (ret.messages.length > 0) {
                        result = new Result(mobile9.core.Error.CUSTOM, null, null);
                        result.message = ret.messages[0];
                        return result;
                    }
                }
                // Reached both for unparsable JSON and for a non-"ok" response without messages.
                result = new Result(mobile9.core.Error.DATA, null, null);
            }
            // On HTTP failure the request's own result is returned unchanged.
            return result;
        } else {
            String category;
            Result result;
            // "filter_type" chooses between folders and categories in toCategoryResult and must be
            // present, since equals is called on it there. "links_info" is optional JSON for
            // CategoryLinks.
            String filterType = bundle.getString("filter_type");
            String linksInfo = bundle.getString("links_info");

            // The popular link, when present, becomes the source URL and overrides every
            // field-based choice in buildUrl.
            CategoryLinks links = linksInfo != null ? App.getGson().fromJson(linksInfo, CategoryLinks.class) : null;
            category = links != null ? links.popular : null;

            /// Cache Management - <First Page>
            GalleryCategoryResponse cache = null;
            // The cache row matches family, filter id, filter type, page 1 and language. Sort type
            // is not part of this match, unlike in loadPage.
            Select<GalleryTable> select = new Select<>(GalleryTable.class);
            Condition familyCond = new Condition("family_id");
            familyCond.eq(mFamilyId);
            Condition filterIdCond = new Condition("filter_id");
            filterIdCond.eq(mFilterId);
            Condition filterTypeCond = new Condition("filter_type");
            filterTypeCond.eq(mFilterType);
            Condition pageCond = new Condition("page_num");
            pageCond.eq(1);
            Condition langCond = new Condition("lang");
            langCond.eq(Config.getLanguageCode());
            select.where(familyCond, filterIdCond, filterTypeCond, pageCond, langCond);
            // select.first returns the first matching row or null, so duplicates past the first
            // are ignored.
            GalleryTable cacheTc = select.first();
            if (cacheTc != null) {
                // Timestamps are stored in seconds. The row is fresh until one hour (3600 s) has
                // passed. Example: saved at 1000, now 4000: 4000 is not after 4600, so the row is
                // still fresh.
                int time = cacheTc.getTimestamp();
                Calendar cal = ScreenSize.getCalendarFromSeconds(time);
                cal.add(Calendar.SECOND, 3600);
                Calendar calNow = Calendar.getInstance();
                // True means the row is stale: more than an hour old.
                boolean isUpdated = calNow.after(cal);

                // Use the cached page when offline or when it is less than an hour old
                if (!ScreenSize.isNetworkConnected() || ! isUpdated) {
                    // The returned value is discarded.
                    Config.isLoggingEnabled();
                    try {
                        // A corrupt cached body is ignored, and the code then falls through to the
                        // network.
                        cache = App.getGson().fromJson(cacheTc.getJsonData(), GalleryCategoryResponse.class);
                    } catch (JsonSyntaxException ex) { }
                    // Unlike loadPage, the cached first page must also have status "ok".
                    if (cache != null && cache.status.equals("ok")) {
                        return toCategoryResult(cache, filterType);
                    }
                }

            }
            /// - </First Page>


            mPageNum = 1;

            // Make sure that the list of links is loaded
            if(!LinksBackend.isLoaded()) {
                // Links must be loaded before buildUrl can resolve link keys. A failed load result
                // is returned to the caller.
                result = LinksBackend.getInstance().loadLinks(null);
                // If it is not loaded - it makes no sense to go further
                if (!result.isSuccess())
                    return result;
            }

            Http.Request hreq = Http.newRequest();
            // category may be null, in which case buildUrl derives the URL from the fields.
            url = buildUrl(category);
            hreq.setUrl(url);
            // Uses the "filter" key variant, as the manga branch does.
            String tag = buildCacheKey(true);
            hreq.requestBuilder.tag(tag);
            // This path does not save the response to the cache either.
            result = hreq.execute();
            if(result.isSuccess()) {
                String res = (String) result.data;
                GalleryCategoryResponse ret = null;

                try {
                    ret = App.getGson().fromJson(res, GalleryCategoryResponse.class);
                } catch(JsonSyntaxException ex) {}
                // Same error rules as the manga branch: "ok" returns data, the first message
                // becomes a CUSTOM error, and anything else is a DATA error.
                if(ret != null) {
                    if(ret.status.equals("ok")) {
                        return toCategoryResult(ret, filterType);
                    }

                    if(ret.messages.length > 0) {
                        Result errorResult = new Result(mobile9.core.Error.CUSTOM, null, null);
                        errorResult.message = ret.messages[0];
                        return errorResult;
                    }
                }

                // Reached for unparsable JSON or a non-"ok" response without messages.
                result = new Result(mobile9.core.Error.DATA, null, null);
            }

            return result;
        }
    }

    /**
     * Loads the current page for whichever listing this instance represents, after adjusting the
     * page counter from the bundle's mode. Each branch checks its cache table and uses a row that
     * is under an hour old, or any row when offline. Otherwise it fetches, and on status "ok" it
     * saves the body and timestamp before filtering. The bundle gets "page_num" and is passed back
     * inside the Result.
     */
    public Result loadPage(Bundle bundle) {
        // An absent "mode" reads as 0, which leaves mPageNum unchanged, so the same page is loaded
        // again.
        int mode = bundle.getInt("mode");
        // 4 loads the next page, 1 reloads from the first page
        if(mode == 4)
            ++mPageNum;
        else if(mode == 1)
            mPageNum = 1;

        // Make sure that the list of links is loaded
        if(!LinksBackend.isLoaded()) {
            // The bundle is passed to the links load here, unlike in loadFirstPage. A failed load
            // is returned without touching the cache.
            Result result = LinksBackend.getInstance().loadLinks(bundle);
            // If it is not loaded - it makes no sense to go further
            if(!result.isSuccess())
                return result;
        }

        String url = null;
        // Records the page being loaded so the caller can match the Result back to its page.
        bundle.putInt("page_num", mPageNum);

        // Topic listings come first, even if a collection or a filter is also set.
        if (mTopic != null) {
            GalleryTopicResponse cache = null;
            // Topic cache rows are keyed by type 3, tag, family, filter id, page and language.
            Select<TopicTable> select = new Select<>(TopicTable.class);
            Condition typeCond = new Condition("type");
            typeCond.eq(3);
            Condition topicCond = new Condition("topic");
            topicCond.eq(mTopic.tag);
            Condition familyCond = new Condition("family_id");
            familyCond.eq(mFamilyId);
            Condition filterIdCond = new Condition("filter_id");
            filterIdCond.eq(mFilterId);
            Condition pageCond = new Condition("page_num");
            pageCond.eq(mPageNum);
            Condition langCond = new Condition("lang");
            langCond.eq(Config.getLanguageCode());
            select.where(typeCond, topicCond, familyCond, filterIdCond, pageCond, langCond);
            // The row is kept in cacheTc, so it can be updated after a successful fetch instead of
            // adding a new row.
            TopicTable cacheTc = select.first();
            if (cacheTc != null) {
                int time = cacheTc.getTimestamp();
                // Same one-hour freshness rule as in loadFirstPage: a row is used when it is fresh
                // or when there is no network.
                Calendar cal = ScreenSize.getCalendarFromSeconds(time);
                cal.add(Calendar.SECOND, 3600);
                Calendar calNow = Calendar.getInstance();
                boolean isUpdated = calNow.after(cal);
                // Use the cached page when offline or when it is less than an hour old
                if (!ScreenSize.isNetworkConnected() || ! isUpdated) {
                    Config.isLoggingEnabled();
                    try {
                        // A cached topic page is returned without checking its status field.
                        cache = App.getGson().fromJson(cacheTc.getJsonData(), GalleryTopicResponse.class);
                    } catch (JsonSyntaxException ex) { }
                    if (cache != null) {
                        return filterResponse(cache, bundle);
                    }
                }
            }

            // Network path, taken when there is no row, when the row is stale while online, or
            // when the row can't be parsed.
            Result result = null;
            Http.Request hreq = Http.newRequest();
            url = buildUrl();
            hreq.setUrl(url);
            // The plain cache key is used as the tag, without the "filter" suffix.
            String tag = buildCacheKey();
            hreq.requestBuilder.tag(tag);
            result = hreq.execute();
            if (result.isSuccess()) {
                String res = (String) result.data;
                GalleryTopicResponse ret = null;
                try {
                    ret = App.getGson().fromJson(res, GalleryTopicResponse.class);
                } catch (JsonSyntaxException ex) { }

                // Only "ok" responses are written to the cache, so error replies never replace a
                // good cached page.
                if (ret != null) {
                    if (ret.status.equals("ok")) {
                        // No row exists yet: a new one is filled with every lookup column so the
                        // next query finds it.
                        if (cacheTc == null) {
                            cacheTc = new TopicTable();
                            cacheTc.setType(3);
                            cacheTc.setTopic(mTopic.tag);
                            cacheTc.setFamilyId(mFamilyId);
                            cacheTc.setFilterId(mFilterId);
                            cacheTc.setPageNum(mPageNum);
                            cacheTc.setLang(Config.getLanguageCode());
                        } else {
                            // Refreshing page 1 deletes every cached page for this topic, family,
                            // filter and language, so later pages don't survive from an older
                            // listing. The type column is not part of this delete.
                            if (mPageNum == 1) {
                                SugarRecord.deleteAll(TopicTable.class, "topic = ? AND family_id = ? AND filter_id = ? AND lang = ? ", mTopic.tag, mFamilyId, mFilterId, Config.getLanguageCode());
                            }
                        }
                        // Body and time are updated before saving, which resets the one-hour
                        // window.
                        cacheTc.setJsonData(res);
                        cacheTc.setTimestamp(ScreenSize.getCurrentTimeSeconds());
                        cacheTc.save();
                        // The response is filtered after saving, so the cache holds the raw server
                        // body and not the filtered file list.
                        return filterResponse(ret, bundle);
                    }

                    // Same error mapping as the other branches: the first server message, or else
                    // DATA.
                    if (ret.messages.length > 0) {
                        result = new Result(mobile9.core.Error.CUSTOM, null, null);
                        result.message = ret.messages[0];
                        return result;
                    }
                }

                result = new Result(mobile9.core.Error.DATA, null, null);
            }
            return result;
        } else if (mCollection != null) {
            GalleryCollectionsResponse cache = null;
            CollectionTable cacheTc;
            // Collection cache rows are keyed by collection id, page and language.
            Select<CollectionTable> select = new Select<>(CollectionTable.class);
            Condition collectionCond = new Condition("collection_id");
            collectionCond.eq(mCollection.id);
            Condition pageCond = new Condition("page_num");
            pageCond.eq(mPageNum);
            Condition langCond = new Condition("lang");
            langCond.eq(Config.getLanguageCode());
            select.where(collectionCond, pageCond, langCond);
            // Assigned to cacheTc, which stays null when no row matches, so the save below knows
            // whether to create a new row.
            cacheTc = select.first();
            if (cacheTc != null) {
                int time = cacheTc.getTimestamp();
                Calendar cal = ScreenSize.getCalendarFromSeconds(time);
                cal.add(Calendar.SECOND, 3600);
                Calendar calNow = Calendar.getInstance();
                boolean isUpdated = calNow.after(cal);
                // Use the cached page when offline or when it is less than an hour old
                if (!ScreenSize.isNetworkConnected() || ! isUpdated) {
                    Config.isLoggingEnabled();
                    try {
                        cache = App.getGson().fromJson(cacheTc.getJsonData(), GalleryCollectionsResponse.class);
                    } catch (JsonSyntaxException ex) { }
                    if (cache != null) {
                        return filterResponse(cache, bundle);
                    }
                }
            }

            // Fetch path for collections. buildUrl applies mode 2 paging to a stored link.
            Result result = null;
            Http.Request hreq = Http.newRequest();
            url = buildUrl();
            hreq.setUrl(url);
            String tag = buildCacheKey();
            hreq.requestBuilder.tag(tag);
            result = hreq.execute();
            if (result.isSuccess()) {
                String res = (String) result.data;
                GalleryCollectionsResponse ret = null;
                try {
                    // When the body doesn't match the collections shape, it is parsed again as a
                    // basic Response to recover an error message.
                    ret = App.getGson().fromJson(res, GalleryCollectionsResponse.class);
                } catch (JsonSyntaxException ex) {
                    // The body may be a plain response carrying an error message
                    Response e = null;
                    try {
                        // If this second parse also fails or has no messages, ret stays null and
                        // the result becomes a DATA error.
                        e = App.getGson().fromJson(res, Response.class);
                    } catch (JsonSyntaxException exx) { }
                    if (e != null ) {
                        String[] msg = e.messages;
                        if (msg != null && msg.length > 0) {
                            result = new Result(mobile9.core.Error.CUSTOM, null, null);
                            result.message = e.messages[0];
                            return result;
                        }
                    }
                }

                // Saving follows the same rules as the topic branch: a new row when none was
                // found, and page 1 clears the collection's other pages.
                if (ret != null) {
                    if (ret.status.equals("ok")) {

                        if (cacheTc == null) {
                            cacheTc = new CollectionTable();
                            cacheTc.setCollectionId(mCollection.id);
                            cacheTc.setPageNum(mPageNum);
                            cacheTc.setLang(Config.getLanguageCode());
                        } else {
                            if (mPageNum == 1) {
                                // The id is passed as text, because the bound arguments of this
                                // delete are strings.
                                SugarRecord.deleteAll(CollectionTable.class, "collection_id = ? AND lang = ?", String.valueOf(mCollection.id), Config.getLanguageCode());
                            }
                        }
                        cacheTc.setJsonData(res);
                        cacheTc.setTimestamp(ScreenSize.getCurrentTimeSeconds());
                        cacheTc.save();
                        // The raw body is cached and the filtered response is returned.
                        return filterResponse(ret, bundle);
                    }

                    if (ret.messages.length > 0) {
                        result = new Result(mobile9.core.Error.CUSTOM, null, null);
                        result.message = ret.messages[0];
                        return result;
                    }
                }

                result = new Result(mobile9.core.Error.DATA, null, null);
            }
            return result;
        } else if (mFamilyId.equals("manga")) {
            // Manga cache rows match only family, page and language, with no sort or filter
            // columns.
            GalleryMangaResponse cache = null;
            Select<GalleryTable> select = new Select<>(GalleryTable.class);
            Condition familyCond = new Condition("family_id");
            familyCond.eq(mFamilyId);
            Condition pageCond = new Condition("page_num");
            pageCond.eq(mPageNum);
            Condition langCond = new Condition("lang");
            langCond.eq(Config.getLanguageCode());
            select.where(familyCond, pageCond, langCond);
            // Same freshness rule as above; the row is reused for the update if a fetch follows.
            GalleryTable cacheTc = select.first();
            if (cacheTc != null) {
                int time = cacheTc.getTimestamp();
                Calendar cal = ScreenSize.getCalendarFromSeconds(time);
                cal.add(Calendar.SECOND, 3600);
                Calendar calNow = Calendar.getInstance();
                boolean isUpdated = calNow.after(cal);
                // Use the cached page when offline or when it is less than an hour old
                if (!ScreenSize.isNetworkConnected() || ! isUpdated) {
                    Config.isLoggingEnabled();
                    try {
                        cache = App.getGson().fromJson(cacheTc.getJsonData(), GalleryMangaResponse.class);
                    } catch (JsonSyntaxException ex) { }
                    if (cache != null) {
                        return filterResponse(cache, bundle);
                    }
                }
            }


            // buildUrl is called without a source link here, so the family plus sort branch
            // supplies the URL unless a filter is set.
            Result result = null;
            Http.Request hreq = Http.newRequest();
            url = buildUrl();
            hreq.setUrl(url);
            String tag = buildCacheKey();
            hreq.requestBuilder.tag(tag);
            result = hreq.execute();
            if (result.isSuccess()) {
                String res = (String) result.data;
                GalleryMangaResponse ret = null;
                try {
                    ret = App.getGson().fromJson(res, GalleryMangaResponse.class);
                } catch (JsonSyntaxException ex) { }
                if (ret != null) {
                    if (ret.status.equals("ok")) {
                        // Page 1 refreshes clear every cached manga page for this family and
                        // language.
                        if (cacheTc == null) {
                            cacheTc = new GalleryTable();
                            cacheTc.setFamilyId(mFamilyId);
                            cacheTc.setPageNum(mPageNum);
                            cacheTc.setLang(Config.getLanguageCode());
                        } else {
                            if (mPageNum == 1) {
                                // Matches the lookup columns of this branch, so pages saved by
                                // loadFirstPage for the same family are cleared too.
                                SugarRecord.deleteAll(GalleryTable.class, "family_id = ? AND lang = ?", mFamilyId, Config.getLanguageCode());
                            }
                        }
                        cacheTc.setJsonData(res);
                        cacheTc.setTimestamp(ScreenSize.getCurrentTimeSeconds());
                        cacheTc.save();
                        return filterResponse(ret, bundle);
                    }

                    if (ret.messages.length > 0) {
                        result = new Result(mobile9.core.Error.CUSTOM, null, null);
                        result.message = ret.messages[0];
                        return result;
                    }
                }
                result = new Result(mobile9.core.Error.DATA, null, null);
            }
            return result;
        }
        // Default branch: category listings keyed by family, sort, filter id, filter type, page
        // and language.
        Result result;
        GalleryCategoryResponse cache = null;
        // An optional "link" in the bundle overrides the field-based URL when it is non-null.
        String category = bundle.getString("link");

        GalleryTable cacheTc;
        // Unlike loadFirstPage, sort type is part of this lookup, so each sort order has its own
        // cached pages.
        Select<GalleryTable> select = new Select<>(GalleryTable.class);
        Condition familyCond = new Condition("family_id");
        familyCond.eq(mFamilyId);
        Condition sortTypeCond = new Condition("sort_type");
        sortTypeCond.eq(mSortType);
        Condition filterIdCond = new Condition("filter_id");
        filterIdCond.eq(mFilterId);
        Condition filterTypeCond = new Condition("filter_type");
        filterTypeCond.eq(mFilterType);
        Condition pageCond = new Condition("page_num");
        pageCond.eq(mPageNum);
        Condition langCond = new Condition("lang");
        langCond.eq(Config.getLanguageCode());
        select.where(familyCond, sortTypeCond, filterIdCond, filterTypeCond, pageCond, langCond);
        // A stale row is still kept in cacheTc so that a successful fetch overwrites it.
        cacheTc = select.first();
        if (cacheTc != null) {
            int time = cacheTc.getTimestamp();
            Calendar cal = ScreenSize.getCalendarFromSeconds(time);
            cal.add(Calendar.SECOND, 3600);
            Calendar calNow = Calendar.getInstance();
            boolean isUpdated = calNow.after(cal);
            // Use the cached page when offline or when it is less than an hour old
            if (!ScreenSize.isNetworkConnected() || ! isUpdated) {
                Config.isLoggingEnabled();
                try {
                    cache = App.getGson().fromJson(cacheTc.getJsonData(), GalleryCategoryResponse.class);
                } catch (JsonSyntaxException ex) { }
                // Cached category pages skip the status check and go straight to filtering.
                if (cache != null) {
                    return filterResponse(cache, bundle);
                }
            }
        }


        Http.Request hreq = Http.newRequest();
        // The tag is the plain key, so loadFirstPage and loadPage requests for the same listing
        // carry different tags.
        hreq.setUrl(buildUrl(category));
        String tag = buildCacheKey();
        hreq.requestBuilder.tag(tag);
        result = hreq.execute();
        // A failed HTTP result is returned unchanged.
        if(result.isSuccess()) {
            String res = (String) result.data;
            GalleryCategoryResponse ret = null;
            try {
                ret = App.getGson().fromJson(res, GalleryCategoryResponse.class);
            } catch(JsonSyntaxException ex) {}
            if(ret != null) {
                if(ret.status.equals("ok")) {
                    // A new row is given every column used by the lookup above, including the sort
                    // type.
                    if (cacheTc == null) {
                        cacheTc = new GalleryTable();
                        cacheTc.setFamilyId(mFamilyId);
                        cacheTc.setSortType(mSortType);
                        cacheTc.setFilterId(mFilterId);
                        cacheTc.setFilterType(mFilterType);
                        cacheTc.setPageNum(mPageNum);
                        cacheTc.setLang(Config.getLanguageCode());
                    } else {
                        if (mPageNum == 1) {
                            // The page 1 delete uses the same columns as the lookup apart from
                            // page, with sort type passed as text.
                            SugarRecord.deleteAll(GalleryTable.class, "family_id = ? AND sort_type = ? AND filter_id = ? AND filter_type = ? AND lang = ?", mFamilyId, String.valueOf(mSortType), mFilterId, mFilterType, Config.getLanguageCode());
                        }
                    }
                    cacheTc.setJsonData(res);
                    cacheTc.setTimestamp(ScreenSize.getCurrentTimeSeconds());
                    cacheTc.save();
                    return filterResponse(ret, bundle);
                }

                if(ret.messages.length > 0) {
                    result = new Result(mobile9.core.Error.CUSTOM, null, null);
                    result.message = ret.messages[0];
                    return result;
                }
            }

            // Unparsable body, or a non-"ok" status without messages.
            result = new Result(mobile9.core.Error.DATA, null, null);
        }

        return result;
    }

    /**
     * Picks the folders array when filterType is "folders" and the categories array for any other
     * value. filterType must be non-null.
     */
    public final Result toCategoryResult(GalleryCategoryResponse ret, String filterType) {
        Result result;
        if(filterType.equals("folders"))
            result = new Result(null, ret.folders);
        else
            result = new Result(null, ret.categories);

        return result;
    }


    /**
     * Keeps only the files that may be shown, records mLastFileId on pages that are multiples of
     * 5, and drops ads with id 0. The response must be a MemberFavoritesResponse or a subclass, or
     * the cast throws ClassCastException. The files array is replaced inside the given response,
     * so a cached object passed in is changed in place.
     */
    public final Result filterResponse(Response ret, Bundle bundle){
        MemberFavoritesResponse mfResponse = (MemberFavoritesResponse) ret;
        List<File> listFiles = new ArrayList<>();

        // mfResponse.files must be non-null, since the loop iterates it directly.
        for (File item : mfResponse.files) {
            if (isDisplayable(item)) {
                // Family filtering applies only to family listings without a topic. Topic and
                // collection listings keep every displayable file.
                if (mFamilyId != null && mTopic == null) {
                    String fileFamilyId = item.getFamilyId();
                    // This is a substring test on mFamilyId, not equality. A file whose family id
                    // is contained in the listing's family id is kept.
                    if (mFamilyId.contains(fileFamilyId)) {
                        listFiles.add(item);
                    }
                } else {
                    listFiles.add(item);
                }
            }
        }
        // Replaces the array with the filtered list, which may be empty.
        mfResponse.files = listFiles.toArray(new File[listFiles.size()]);
        // Pages 5, 10, 15 and so on record their last remaining file, and buildUrl sends it on the
        // next page. An empty filtered page leaves the earlier value unchanged.
        if (mPageNum%5==0) {
            int lastFileIndex = mfResponse.files.length -1;
            if ((lastFileIndex >= 0) && (lastFileIndex < mfResponse.files.length)) {
                mLastFileId = mfResponse.files[lastFileIndex].getFileId();
            }
        }
        // Ads are optional. Only non-null arrays are rebuilt, without entries whose id is 0.
        if (mfResponse.torvito_ads != null) {
            List<Item> listAds = new ArrayList<>();
            for (Item ad : mfResponse.torvito_ads) {
                if (ad.id != 0) {
                    listAds.add(ad);
                }
            }
            mfResponse.torvito_ads = listAds.toArray(new File[listAds.size()]);
        }

        // The bundle, with its "page_num", travels with the data so the caller can place the page.
        Result result = new Result(null, mfResponse, bundle);
        return result;
    }


    /**
     * A file is shown only if Family recognises its family id and its kind is neither "paid" nor
     * "private". kind must be non-null, since equals is called on it.
     */
    public static boolean isDisplayable(File file) {
        return Family.isKnown(file.getFamilyId()) &&
                !file.kind.equals("paid") &&
                !file.kind.equals("private");
    }

    public static String withPageNumber(int pnum_mode, String url, int pgnum) {
        String prefix;
        int nsegShift;

        // Any other mode returns the URL unchanged.
        switch(pnum_mode) {
            case 1:
                prefix = "c";
                nsegShift = 2;
                break;
            case 2:
                prefix = "cl";
                nsegShift = 3;
                break;
            default:
                return url;
        }

        // A malformed URL is caught below and returned unchanged.
        try {
            URL urlObj = new URL(url);
            List<String> segments = new ArrayList<String>();
            String path = urlObj.getPath();
            // Splitting on "/" yields empty tokens for leading, trailing and doubled slashes, and
            // those are skipped.
            String[] tokens = path.split("\\/");
            for (String tok : tokens) {
                if (tok.isEmpty()) {
                    continue;
                }

                // If the first non-empty segment is not the prefix, parsing stops with no
                // segments, and the URL is returned as given.
                if (segments.isEmpty() && !tok.equals(prefix)) {
                    break;
                }

                // Only the segment at index nsegShift is replaced. A shorter path gets no page
                // number, but it is still rebuilt below.
                if (segments.size()==nsegShift) {
                    tok = String.valueOf(pgnum);
                }

                segments.add(tok);
            }
            // The rebuilt path always ends in "/". Protocol, host and query are kept, while any
            // port, user info or fragment is left out of the new string.
            if (!segments.isEmpty()) {
                StringBuilder newPath = new StringBuilder();
                for (String str : segments) {
                    newPath.append(str).append("/");
                }
                String query = urlObj.getQuery();
                url = urlObj.getProtocol() + "://" +
                        urlObj.getHost() + "/" +
                        newPath.toString() +
                        (query==null || query.isEmpty() ? "" : "?" + query);
            }
        } catch (MalformedURLException e) {
        }

        // Either the rebuilt URL, or the input unchanged when the mode is unknown, the prefix
        // doesn't match or parsing failed.
        return url;
    }
}
