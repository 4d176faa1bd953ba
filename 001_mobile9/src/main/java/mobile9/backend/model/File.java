/*
 * Models a downloadable content entry and derives display strings and type checks from its raw
 * fields. Most checks start from getFamilyId, which turns a null family into an empty string, so
 * the family comparisons in isApp, isApk, isRingtones, isPlayable and isManga need no null checks
 * of their own. isApk, isAppInstalled and isPaidApp build on isApp, and isPlayable builds on
 * isRingtones.
 */
package mobile9.backend.model;

import mobile9.common.ScreenSize;

public class File extends Item {

    public String family;
    public String cover_img;
    public String thumb;
    public String size;

    public String price;
    public String app_id;
    public String asf_id;
    public String lbf_id;
    public String gif_id;
    public String mgif_id;
    public String manga_id;

    public String folder;
    public int folder_id;

    public String ext;
    public int duration;
    public Author author;
    public FileLinks links;
    public MangaChapter latest_chapter;

    public boolean playable;
    public boolean ff;
    public String kind;
    public String cardFamily;

    /**
     * Zero means no duration and yields an empty string; any other value is passed to
     * ScreenSize.formatDuration.
     */
    public String getDuration() {
        return duration == 0? "": ScreenSize.formatDuration(duration);
    }

    /**
     * Only the messages family gets a category: the playable flag wins first, then a gif
     * extension, otherwise picture; every other family yields an empty string.
     */
    public String getFamilyCategoryId() {
        String familyCategoryId = "";

        if (family != null && family.equals("messages")) {
            if (playable) {
                familyCategoryId = "video";
            } else if (ext.equals("gif")) {
                familyCategoryId = "gif";
            } else {
                familyCategoryId = "picture";
            }
        }

        return familyCategoryId;
    }

    public String getFamilyId() {
        return family != null ? family: "";
    }

    /**
     * A nonzero numeric id wins; otherwise the first non-empty of lbf_id, gif_id, mgif_id,
     * manga_id, asf_id and app_id is returned, so id 0 with an empty lbf_id and gif_id g1 gives
     * g1.
     */
    public String getFileId() {
        if (id == 0) {
            if (lbf_id != null && !lbf_id.isEmpty())
                return lbf_id;
            if (gif_id != null && !gif_id.isEmpty())
                return gif_id;
            if (mgif_id != null && !mgif_id.isEmpty())
                return mgif_id;
            if (manga_id != null && !manga_id.isEmpty())
                return manga_id;
            if (asf_id != null && !asf_id.isEmpty())
                return asf_id;
            if (app_id != null && !app_id.isEmpty())
                return app_id;

            return "";
        } else {
            return String.valueOf(id);
        }
    }

    /**
     * A non-empty links.market is returned as is; otherwise a market details URI is built from
     * app_id with a fixed referrer query, or with the literal id=null when app_id is null or
     * empty.
     */
    public String getMarketUrl() {
        if (links != null && links.market != null && !links.market.isEmpty()) {
            return links.market;
        } else {
            return app_id != null && !app_id.isEmpty()?
                    "market://details?id=" + app_id +
                            "&referrer=utm_source%3Dcontentstore.example%26utm_medium" +
                            "%3Dmobile%26utm_campaign%3Dcontentstore":
                    "market://details?id=null";
        }
    }

    public String getSize() {
        return size == null ? "" : size;
    }

    /**
     * Returns true for apps and games, for themes or watchface entries whose extension is apk in
     * any letter case, and for live_wallpapers.
     */
    public boolean isApk() {
        if (isApp()) {
            return true;
        }

        String familyId = getFamilyId();
        if ((familyId.equals("themes") || familyId.equals("watchface")) &&
                ext.equalsIgnoreCase("apk")) {
            return true;
        }

        return familyId.equals("live_wallpapers");
    }

    public boolean isApkrepo() {
        return asf_id != null && !asf_id.isEmpty();
    }

    public boolean isApp() {
        String familyId = getFamilyId();

        return familyId.equals("apps") || familyId.equals("games");
    }

    /**
     * Because the checks short-circuit, the installed-package lookup runs only for app families
     * that have a non-empty app_id.
     */
    public boolean isAppInstalled() {
        return isApp() && app_id != null && !app_id.isEmpty()
                && ScreenSize.isPackageInstalled(app_id);
    }

    /**
     * Returns true when the file link contains a fixed host string.
     */
    public boolean isTorvito() {
        return links != null && links.file != null
                && links.file.contains("torvito.com");
    }

    public boolean isManga() {
        return getFamilyId().equals("manga") && manga_id != null
                && !manga_id.isEmpty();
    }

    /**
     * Any non-null price other than free, compared ignoring case, marks an app as paid; FREE or a
     * null price counts as not paid.
     */
    public boolean isPaidApp() {
        return isApp() && price != null
                && !price.equalsIgnoreCase("free");
    }

    /**
     * Music entries built by MusicResponse and MusicSearchResponse count as playable through
     * isRingtones.
     */
    public boolean isPlayable() {
        return isRingtones() || getFamilyId().equals("videos") || playable;
    }

    public boolean isPremiumFile() {
        return kind != null && kind.equals("premium");
    }

    public boolean isRingtones() {
        String familyId = getFamilyId();
        return familyId.equals("ringtones") || familyId.equals("notifications")
                || familyId.equals("music");
    }

}
