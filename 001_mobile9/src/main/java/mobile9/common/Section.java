package mobile9.common;

public class Section {

    public static boolean isKnownSection(String section) {
        switch (section) {
            case "apps_and_games":
            case "earn":
            case "wallpapers":
            case "themes":
            case "ringtones":
            case "music_and_videos":
            case "stickers":
            case "chat":
            case "books":
            case "watchface":
            case "quotes":
            case "music":
                return true;
            default:
                return false;
        }
    }
}
