package mobile9.common;

import android.content.Context;

import com.mobile9.market.ggs.R;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.Map;

import mobile9.database.SettingsTable;

public class Thumb {

    private static float density;
    private static int dataSavingMode;

    public static void initDensity(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static int getDataSavingMode() {
        SettingsTable settingsTable = Select.from(SettingsTable.class).where(Condition.prop("key").eq("data_saving_mode")).first();
        dataSavingMode = -1;
        if (settingsTable != null) {
            dataSavingMode = Integer.valueOf(settingsTable.getValue());
        }
        return dataSavingMode;
    }

    public static void setDataSavingMode(int dataSavingMode) {
        SettingsTable settingsTable = Select.from(SettingsTable.class).where(Condition.prop("key").eq("data_saving_mode")).first();
        if (settingsTable == null) {
            settingsTable = new SettingsTable();
            settingsTable.setKey("data_saving_mode");
        }
        settingsTable.setValue(String.valueOf(dataSavingMode));
        settingsTable.save();
        Thumb.dataSavingMode = dataSavingMode;
    }

    public static void putGridThumbSizes(String section, Map<String, String> params) {
        switch (section) {
            case "apps_and_games":
                params.put("ics", computeScaledSize(ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_app_thumb_size)), ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_app_thumb_size))));
                break;
            case "wallpapers":
            case "themes":
                params.put("ths", computeScaledSize(ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_overflow_card_width)), ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_overflow_card_thumb_height))));
                break;
            case "music_and_videos":
                params.put("ths", computeScaledSize(ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_overflow_card_thumb_land_width)), ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_overflow_card_thumb_land_height))));
                break;
            case "stickers":
            case "chat":
            case "quotes":
                params.put("ths", computeScaledSize(ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_overflow_card_width)), ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_overflow_card_thumb_height))));
                break;
            case "watchface":
                params.put("ths", computeScaledSize(ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_overflow_card_width)), ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_overflow_card_width))));
                break;
            case "books":
            default:
                params.put("ths", computeScaledSize(ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_overflow_card_width)), 0));
                break;
        }
    }

    public static void putCardThumbSizes(String section, Map<String, String> params) {
        if (section == null) section = "";

        switch (section) {
            case "apps":
            case "games":
                params.put("ics", computeScaledSize(ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_app_land_thumb_size)), ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_app_land_thumb_size))));
                break;
            case "themes":
            case "live_wallpapers":
            case "chat":
            case "ebooks":
            case "audiobooks":
            case "manga":
            case "kindle_ebooks":
                params.put("ths", computeScaledSize(ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_width)), ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_thumb_height))));
                break;
            case "wallpapers":
                params.put("ths", computeScaledSize(ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_thumb_land_width)), ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_thumb_land_height))));
                break;
            case "videos":
                params.put("ths", computeScaledSize(ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_video_thumb_width)), ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_land_height))));
                break;
            case "fonts":
                params.put("ths", computeScaledSize(ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_thumb_land_width)), ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_fonts_thumb_height))));
                break;
            case "icons":
            case "messages":
            case "quotes":
            case "watchface":
            case "recipes":
                params.put("ths", computeScaledSize(ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_width)), ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_width))));
                break;
            default:
                params.put("ths", computeScaledSize(ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_width)), 0));
                break;
        }
    }

    public static void putListThumbSizes(String section, Map<String, String> params) {
        switch (section) {
            case "apps":
            case "games":
                params.put("ics", computeScaledSize(ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_app_thumb_size)), ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_app_thumb_size))));
                break;
            case "themes":
            case "wallpapers":
            case "live_wallpapers":
            case "chat":
            case "ebooks":
            case "audiobooks":
            case "manga":
            case "kindle_ebooks":
                params.put("ths", computeScaledSize(ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_width)), ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_thumb_height))));
                break;
            case "videos":
                params.put("ths", computeScaledSize(ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_thumb_land_width)), ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_thumb_land_height))));
                break;
            case "fonts":
                params.put("ths", computeScaledSize(ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_thumb_land_width)), ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_fonts_thumb_height))));
                break;
            case "icons":
            case "messages":
            case "quotes":
            case "watchface":
            case "recipes":
                params.put("ths", computeScaledSize(ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_width)), ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_width))));
                break;
            default:
                params.put("ths", computeScaledSize(ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_card_width)), 0));
                break;
        }
    }

    public static void putPreviewSizes(String section, Map<String, String> params) {
        switch (section) {
            case "wallpapers":
            case "videos":
                params.put("pvs", computeScaledSize(ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.screen_width)), ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_preview_height))));
                break;
            case "watchface":
            case "icons":
                params.put("pvs", computeScaledSize(ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_preview_height)), ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_preview_height))));
                break;
            case "fonts":
                params.put("pvs", computeScaledSize(ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.screen_width)), ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_preview_fonts_height))));
                break;
            default:
                params.put("pvs", computeScaledSize(0, ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.file_preview_height))));
                break;
        }
    }

    private static String computeScaledSize(int width, int height) {
        float density = Thumb.density;

        // Data saving mode caps the scale at 1x, otherwise at 2x
        if (dataSavingMode == 1) {
            density = density >= 1 ? 1 : density;
        } else {
            density = density >= 2 ? 2 : density;
        }

        return String.format("%sx%s", Math.round(width * density), Math.round(height * density));
    }
}
