/*
 * Lists the content family names the app recognises, plus a default selection of three of them.
 */
package mobile9.common;

public class Family {
    /**
     * A public, mutable array, so any code can change the defaults in place.
     */
    public static String[] defaultFamilies = new String[]{"themes", "watchface", "status"};

    /**
     * Returns a fresh array on each call, so callers may modify it without affecting later calls.
     * It holds the same 22 names that isKnown accepts.
     */
    public static String[] getAll() {
        return new String[]{
            "apps",
            "games",
            "themes",
            "wallpapers",
            "ringtones",
            "live_wallpapers",
            "icons",
            "watchface",
            "videos",
            "manga",
            "recipes",
            "messages",
            "stickers",
            "chat",
            "fonts",
            "ebooks",
            "audiobooks",
            "notifications",
            "quotes",
            "status",
            "kindle_ebooks",
            "music"
        };
    }

    /**
     * An exact, case-sensitive match against the known names. A null family throws
     * NullPointerException, as any switch on a null String does.
     */
    public static boolean isKnown(String family) {
        switch (family) {
            case "apps":
            case "games":
            case "watchface":
            case "themes":
            case "ringtones":
            case "wallpapers":
            case "live_wallpapers":
            case "videos":
            case "icons":
            case "ebooks":
            case "music":
            case "status":
            case "messages":
            case "notifications":
            case "audiobooks":
            case "kindle_ebooks":
            case "recipes":
            case "chat":
            case "stickers":
            case "manga":
            case "fonts":
            case "quotes":
                return true;
            default:
                return false;
        }
    }
}
