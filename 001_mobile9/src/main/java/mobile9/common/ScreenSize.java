package mobile9.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile9.market.ggs.R;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile9.core.Analytics;
import mobile9.database.ChartTable;
import mobile9.database.FeedTable;
import mobile9.database.FileTable;
import mobile9.database.GalleryTable;
import mobile9.database.LinksTable;
import mobile9.database.MangaChapterTable;
import mobile9.database.SearchTable;
import mobile9.database.SectionTable;
import mobile9.database.SettingsTable;
import mobile9.database.TopicTable;

public class ScreenSize {
    /**
     * Filled only by updateScreenSize; zero until it has run, so getScreenSize returns "0x0"
     * before then.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Set by initDensity; formatImageSize reads it, so a zero value before initialisation makes
     * every formatted size "0x0".
     */
    public static float density;
    /**
     * Used for intents, connectivity, package queries and the package name; set through
     * setContext.
     */
    public static Context context;
    /**
     * Cached copy of the stored setting, refreshed by saveDataSavingMode and getDataSavingMode; 1
     * caps the image density at 1, any other value caps it at 2.
     */
    public static int dataSavingMode;
    /**
     * appContext and resources are set together by setAppContext and back the resource lookups,
     * which fail until it has been called.
     */
    public static Context appContext;
    public static Resources resources;
    public static FirebaseAnalytics analytics;
    /**
     * Counter behind getSizeId, guarded by the class lock of that synchronized method.
     */
    private static int sizeId;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static void initAnalytics(Context ctx) {
        // Keeps the first instance; later calls with another context change nothing.
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(ctx);
        }
    }

    public static void updateScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics gives the size usable by the app, which can leave out system decoration, so
        // these values are only the fallback.
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // getRealSize exists from API 17; it is reached by reflection and any of the three
        // failures keeps the metrics values from above.
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                Point size = new Point();
                Method realSize = Display.class.getMethod("getRealSize", Point.class);
                // Fills size in place with the full display size in pixels.
                realSize.invoke(display, size);
                width = size.x;
                height = size.y;
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            } catch (NoSuchMethodException ignored) {
            }
        }
        screenWidth = width;
        screenHeight = height;
    }

    public static int millisToSeconds(long millis) {
        // Divides as floating point, then the cast truncates toward zero: 1999 ms gives 1.999,
        // stored as 1.
        return (int) (millis / 1000.0);
    }

    public static int getCurrentTimeSeconds() {
        return millisToSeconds(Calendar.getInstance().getTimeInMillis());
    }

    public static void initDensity(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static float getDensity() {
        return density;
    }

    /**
     * "<width>x<height>" in pixels, as updateScreenSize found it.
     */
    public static String getScreenSize() {
        return screenWidth + "x" + screenHeight;
    }

    /**
     * A new id on every call, for keys that must differ between instances.
     */
    public static synchronized int getSizeId() {
        // Pre-increment makes the first id 1; synchronized keeps two threads from getting the same
        // id.
        return ++sizeId;
    }

    public static boolean isNetworkConnected() {
        // Needs setContext first; a null active network counts as not connected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    public static String formatImageSize(int width, int height) {
        float pixelDensity = density;

        // Example: density 3.0 yields 1 when data saving is on and 2 otherwise; density 1.5 stays
        // 1.5 unless data saving lowers it to 1. The value -1 for an unset mode takes the else
        // branch.
        if (dataSavingMode == 1) {
            pixelDensity = pixelDensity >= 1 ? 1 : pixelDensity;
        } else {
            pixelDensity = pixelDensity >= 2 ? 2 : pixelDensity;
        }

        // Math.round on each side: 100 x 75 at density 1.5 gives 150 x 113, written "150x113".
        return String.format("%sx%s", Math.round(width * pixelDensity), Math.round(height * pixelDensity));
    }

    public static void setAppContext(Context context) {
        appContext = context;
        // Resources are taken once here, so later lookups keep using this context's resources.
        resources = context.getResources();
    }

    public static void openUrl(String url) {
        Intent intent2 = new Intent();
        intent2.setAction(Intent.ACTION_VIEW);
        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent2.setData(Uri.parse(url));
        try {
            // A URL that no installed app can handle is dropped silently.
            context.startActivity(intent2);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void openMarketLink(String marketLink) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(marketLink));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            marketLink = marketLink.replace("market://", "http://play.google.com/store/apps/");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink));
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(marketIntent);
        }
    }

    /**
     * Empties the cached content tables only; SettingsTable is left alone, so the stored data
     * saving mode survives.
     */
    public static void clearCachedTables() {
        SugarRecord.deleteAll(LinksTable.class);
        SugarRecord.deleteAll(ChartTable.class);
        SugarRecord.deleteAll(FeedTable.class);
        SugarRecord.deleteAll(FileTable.class);
        SugarRecord.deleteAll(GalleryTable.class);
        SugarRecord.deleteAll(MangaChapterTable.class);
        SugarRecord.deleteAll(SearchTable.class);
        SugarRecord.deleteAll(SectionTable.class);
        SugarRecord.deleteAll(TopicTable.class);
    }

    public static int dpToPx(int dp) {
        // Uses the system display density, not the density field; the cast truncates, so 10 dp at
        // 1.5 gives 15 and 3 dp at 1.5 gives 4.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pixelsToDp(int px) {
        // Truncates: 250 px at density 3.0 gives 83 dp.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dimenToDp(int dimenId) {
        // Converts the resource's pixel size back to dp so formatImageSize can reapply its own
        // capped density; on a 3.0 screen a 160 dp dimension gives 480 px, then 160 dp, then "320"
        // once capped at 2.
        return pixelsToDp(getDimensionPixels(dimenId));
    }

    // Puts "<width>x<height>" for a width in dp and a height dimension resource
    private static void putScreenSize(int dimenId, int dpSize, Map<String, String> params, String key) {
        // dimenId supplies the height and dpSize the width, so the written string is width first,
        // e.g. "320x240".
        params.put(key, formatImageSize(dpSize, dimenToDp(dimenId)));
    }

    public static void putLandscapeCardThumbs(String code, Map<String, String> params) {
        // A null code is mapped to empty, which falls to the default branch instead of throwing in
        // the switch.
        if (code == null) {
            code = "";
        }
        switch (code) {
            case "themes":
            case "live_wallpapers":
            case "chat":
            case "ebooks":
            case "audiobooks":
            case "manga":
            case "kindle_ebooks":
                // Card thumbnails use the card width and the card thumbnail height; apps and games
                // below write the icon key "ics" instead of "ths".
                putScreenSize(R.dimen.file_card_thumb_height, dimenToDp(R.dimen.file_card_width), params, "ths");
                break;

            case "apps":
            case "games":
                putScreenSize(R.dimen.file_card_app_land_thumb_size, dimenToDp(R.dimen.file_card_app_land_thumb_size), params, "ics");
                break;

            case "wallpapers":
                putScreenSize(R.dimen.file_card_thumb_land_height, dimenToDp(R.dimen.file_card_thumb_land_width), params, "ths");
                break;

            case "videos":
                putScreenSize(R.dimen.file_card_land_height, dimenToDp(R.dimen.file_card_video_thumb_width), params, "ths");
                break;

            case "fonts":
                putScreenSize(R.dimen.file_card_fonts_thumb_height, dimenToDp(R.dimen.file_card_thumb_land_width), params, "ths");
                break;

            case "icons":
            case "messages":
            case "quotes":
            case "watchface":
            case "recipes":
                putScreenSize(R.dimen.file_card_width, dimenToDp(R.dimen.file_card_width), params, "ths");
                break;

            default:
                // Height 0 here, so the string ends in "x0", e.g. "300x0".
                params.put("ths", ScreenSize.formatImageSize(ScreenSize.dimenToDp(R.dimen.file_card_width), 0));
                break;
        }
    }

    /**
     * Unlike putLandscapeCardThumbs, code must not be null here: a switch on a null String throws
     * NullPointerException.
     */
    public static void putCardThumbs(String code, Map<String, String> params) {
        switch (code) {
            case "themes":
            case "wallpapers":
            case "live_wallpapers":
            case "chat":
            case "ebooks":
            case "audiobooks":
            case "manga":
            case "kindle_ebooks":
                putScreenSize(R.dimen.file_card_thumb_height, dimenToDp(R.dimen.file_card_width), params, "ths");
                break;

            case "apps":
            case "games":
                putScreenSize(R.dimen.file_card_app_thumb_size, dimenToDp(R.dimen.file_card_app_thumb_size), params, "ics");
                break;

            case "videos":
                // Videos use the landscape thumbnail size here, while wallpapers take the portrait
                // card size in this method.
                putScreenSize(R.dimen.file_card_thumb_land_height, dimenToDp(R.dimen.file_card_thumb_land_width), params, "ths");
                break;

            case "fonts":
                putScreenSize(R.dimen.file_card_fonts_thumb_height, dimenToDp(R.dimen.file_card_thumb_land_width), params, "ths");
                break;

            case "icons":
            case "messages":
            case "quotes":
            case "watchface":
            case "recipes":
                putScreenSize(R.dimen.file_card_width, dimenToDp(R.dimen.file_card_width), params, "ths");
                break;

            default:
                params.put("ths", ScreenSize.formatImageSize(ScreenSize.dimenToDp(R.dimen.file_card_width), 0));
                break;
        }
    }

    public static void putOverflowThumbs(String code, Map<String, String> params) {
        // Codes here are grouped categories such as "apps_and_games"; unknown codes get the
        // overflow card width with height 0. A null code throws NullPointerException in the
        // switch.
        switch (code) {
            case "themes":
            case "wallpapers":
                putScreenSize(R.dimen.file_overflow_card_thumb_height, dimenToDp(R.dimen.file_overflow_card_width), params, "ths");
                break;

            case "apps_and_games":
                putScreenSize(R.dimen.file_card_app_thumb_size, dimenToDp(R.dimen.file_card_app_thumb_size), params, "ics");
                break;

            case "music_and_videos":
                putScreenSize(R.dimen.file_overflow_card_thumb_land_height, dimenToDp(R.dimen.file_overflow_card_thumb_land_width), params, "ths");
                break;

            case "stickers":
                putScreenSize(R.dimen.file_overflow_card_thumb_height, dimenToDp(R.dimen.file_overflow_card_width), params, "ths");
                break;

            case "chat":
                putScreenSize(R.dimen.file_overflow_card_thumb_height, dimenToDp(R.dimen.file_overflow_card_width), params, "ths");
                break;

            case "books":
                // Books send only a width, the height part is written as 0.
                params.put("ths", ScreenSize.formatImageSize(ScreenSize.dimenToDp(R.dimen.file_overflow_card_width), 0));
                break;

            case "watchface":
                putScreenSize(R.dimen.file_overflow_card_width, dimenToDp(R.dimen.file_overflow_card_width), params, "ths");
                break;

            case "quotes":
                putScreenSize(R.dimen.file_overflow_card_thumb_height, dimenToDp(R.dimen.file_overflow_card_width), params, "ths");
                break;

            default:
                params.put("ths", ScreenSize.formatImageSize(ScreenSize.dimenToDp(R.dimen.file_overflow_card_width), 0));
                break;
        }
    }

    public static String toMarketUrl(String url0) {
        if (url0 == null || url0.isEmpty()) {
            return null;
        }
        if (url0.startsWith("market://")) {
            return url0;
        }

        String guid = null;
        String anExtra = "";
        if (url0.startsWith("intent://")) {
            String[] arr = url0.split("#");
            String extra;
            if (arr.length > 1) {
                String[] uriAndExtra = arr[0].split("\\?");
                if (uriAndExtra.length > 1) {
                    extra = uriAndExtra[1];
                } else {
                    extra = "";
                }
                String[] params = arr[1].split(";");
                for (String param : params) {
                    String[] keyValue = param.split("=");
                    if (keyValue.length > 1 && keyValue[0].equals("package")) {
                        guid = keyValue[1];
                        break;
                    }
                }
                // The extra is kept even when no package was found, but is then unused because
                // guid stays null.
                anExtra = extra;
            }
        } else if (url0.startsWith("android-app://")) {
            String[] arr = url0.split("//");
            String extra;
            if (arr.length > 1) {
                String[] uriAndExtra = arr[1].split("\\?");
                if (uriAndExtra.length > 0) {
                    guid = uriAndExtra[0].replace("/", "");
                    if (uriAndExtra.length > 1) {
                        extra = uriAndExtra[1];
                    } else {
                        extra = "";
                    }
                    anExtra = extra;
                }
            }
            // This branch builds and returns its result itself, in the same form as the shared
            // code at the end.
            if (guid != null) {
                String marketUrl = "market://details?id=" + guid;
                if (!anExtra.isEmpty()) {
                    try {
                        // The whole extra is encoded as one referrer value, so "x=1" becomes
                        // "x%3D1"; if encoding failed the raw text would be appended.
                        anExtra = URLEncoder.encode(anExtra, "UTF-8");
                    } catch (UnsupportedEncodingException ignored) {
                    }
                    marketUrl += "&referrer=" + anExtra;
                }
                return marketUrl;
            }
        } else if (url0.contains("play.google.com/store/apps/details?")) {
            List<String> extraParams = new ArrayList<>();
            String[] params = url0.split("\\?")[1].split("&");
            for (String param : params) {
                String[] keyValue = param.split("=");
                if (keyValue.length > 1) {
                    if (keyValue[0].equals("id")) {
                        guid = keyValue[1];
                    } else {
                        extraParams.add(param);
                    }
                }
            }
            StringBuilder extra = new StringBuilder();
            boolean first = true;
            for (String param : extraParams) {
                if (first) {
                    first = false;
                    extra.append(param);
                } else {
                    extra.append("&");
                    extra.append(param);
                }
            }
            anExtra = extra.toString();
        }

        // Shared tail for the intent and store forms: no id found means null.
        if (guid != null) {
            String marketUrl = "market://details?id=" + guid;
            if (!anExtra.isEmpty()) {
                try {
                    anExtra = URLEncoder.encode(anExtra, "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }
                marketUrl += "&referrer=" + anExtra;
            }
            return marketUrl;
        }
        return null;
    }

    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, "com.mobile9.market.ggs.provider", file);
        }
        return Uri.fromFile(file);
    }

    public static boolean isPackageInstalled(String packagename) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            // getPackageGids throws NameNotFoundException when the package is absent, which leaves
            // installed false.
            pm.getPackageGids(packagename);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    public static boolean launchApp(String packageName) {
        PackageManager manager = context.getPackageManager();
        // Null when the package is missing or has no launcher activity, reported as false.
        Intent launchIntent = manager.getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            return false;
        }
        // NEW_TASK is needed because context need not be an activity; RESET_TASK_IF_NEEDED brings
        // an existing task of that app to its start state.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(launchIntent);
        return true;
    }

    public static String getStringByName(String str) {
        // Looks a string resource up by name; if none exists (id 0) the name itself is returned,
        // so "menu_home" without a matching resource comes back as "menu_home".
        int resId = resources.getIdentifier(str, "string", appContext.getPackageName());
        if (resId == 0) {
            return str;
        } else {
            return resources.getString(resId);
        }
    }

    public static void openPromoLink(int position) {
        Intent intent = null;
        // Only positions 0 to 4 have a link; any other position leaves intent null and nothing is
        // opened.
        switch (position) {
            case 0:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.promo.example/joy"));
                break;
            case 1:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.promo.example/"));
                break;
            case 2:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.promo.example/luck"));
                break;
            case 3:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shop.example/products/youtube-subscribers/"));
                break;
            case 4:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.promo.example/social"));
                break;
        }
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Not guarded against ActivityNotFoundException, unlike openUrl.
            context.startActivity(intent);
        }
    }

    public static String formatDuration(int duration) {
        // Hours are dropped: 3725 seconds gives 5 seconds and (62 % 60) = 2 minutes, "02:05".
        int sec = duration % 60;
        int min = (duration / 60) % 60;
        return String.format("%02d:%02d", min, sec);
    }

    public static void saveDataSavingMode(int value) {
        // Upserts the single row whose key is "data_saving_mode", storing the number as text.
        SettingsTable item = new Select<>(SettingsTable.class).where(new Condition("key").eq("data_saving_mode")).first();
        if (item == null) {
            item = new SettingsTable();
            item.setKey("data_saving_mode");
        }
        item.setValue(String.valueOf(value));
        item.save();
        // The cache is updated after the save so formatImageSize sees the new mode at once.
        dataSavingMode = value;
    }

    public static int getDataSavingMode() {
        SettingsTable item = new Select<>(SettingsTable.class).where(new Condition("key").eq("data_saving_mode")).first();
        // -1 marks a setting never saved; the cached field is overwritten either way, so this call
        // also refreshes what formatImageSize uses.
        dataSavingMode = -1;
        if (item != null) {
            // The stored text must be an integer; other text throws NumberFormatException.
            dataSavingMode = Integer.valueOf(item.getValue());
        }
        return dataSavingMode;
    }

    public static boolean copyFile(File src, File dst) {
        boolean success = true;
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(src);
            // Opening dst this way truncates an existing file; a failure mid-copy leaves it partly
            // written and returns false.
            out = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            int read;
            // read returns -1 at the end of src, which ends the loop.
            while ((read = in.read(buf)) > 0) {
                out.write(buf, 0, read);
            }
        } catch (FileNotFoundException e) {
            success = false;
        } catch (IOException e) {
            success = false;
        } finally {
            // Each stream is closed on its own, so a failure closing one still lets the other
            // close; close errors do not change the result.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        return success;
    }

    public static int getLauncherIconSize() {
        // Both sizes are pixel values; the larger one is returned.
        int launcherIconSize = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
        int largeIconDensity = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getLauncherLargeIconSize();
        return largeIconDensity > launcherIconSize ? largeIconDensity : launcherIconSize;
    }

    public static int getDimensionPixels(int resId) {
        return resources.getDimensionPixelSize(resId);
    }

    public static int getColor(int id) {
        // The theme-aware overloads exist from API 23 (M); older versions use the single-argument
        // forms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resources.getColor(id, appContext.getTheme());
        }
        return resources.getColor(id);
    }

    public static Drawable getDrawable(int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resources.getDrawable(resId, appContext.getTheme());
        }
        return resources.getDrawable(resId);
    }

    public static String getString(int resource) {
        return appContext.getString(resource);
    }

    public static String getPackageName() {
        return context.getPackageName();
    }

    public static int getSecondsFromCalendar(Calendar calendar) {
        return millisToSeconds(calendar.getTimeInMillis());
    }

    public static Calendar getCalendarFromSeconds(int seconds) {
        Calendar calendar = Calendar.getInstance();
        // The cast to long comes before multiplying, so large second counts such as 2,000,000,000
        // do not overflow int.
        calendar.setTimeInMillis((long) seconds * 1000);
        return calendar;
    }

    public static String getAppVersionName() {
        PackageManager pm = context.getPackageManager();
        // Stays "0.0.0" when the package lookup throws.
        String version = "0.0.0";
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception ignored) {
        }
        return version;
    }

    public static String getAndroidId() {
        String androidId = null;
        try {
            // Any exception, including a null context, leaves the result null.
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        return androidId;
    }

    public static void trackScreen(Activity activity, String screenName, LinkedHashMap<String, String> options) {
        // Locks on the Analytics class, so screen tracking is serialised with any other code
        // holding that lock.
        synchronized (Analytics.class) {
            if (analytics != null) {
                if (options != null) {
                    StringBuilder stringBuilder = new StringBuilder();
                    boolean first = true;
                    // Appends key=value pairs in the map's insertion order with no escaping:
                    // {"id":"5","tab":"new"} turns "Detail" into "Detail?id=5&tab=new".
                    for (Map.Entry<String, String> entry : options.entrySet()) {
                        if (!first) {
                            stringBuilder.append("&");
                        }
                        first = false;
                        stringBuilder.append(entry.getKey());
                        stringBuilder.append("=");
                        stringBuilder.append(entry.getValue());
                    }

                    // first is still true only for an empty map, which leaves the screen name as
                    // given.
                    if (!first) {
                        screenName += "?" + stringBuilder.toString();
                    }
                }
                analytics.setCurrentScreen(activity, screenName, null);
            }
        }
    }

    public static void logEvent(String category, String action, String label) {
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("action", action);
        params.putString("label", label);
        // Needs initAnalytics first; unlike trackScreen there is no null check on analytics.
        analytics.logEvent("ga_event", params);
    }

    public static void logErrorEvent(String category, String action, String label) {
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("action", action);
        params.putString("label", label);
        // Same bundle layout as logEvent, logged under a separate event name.
        analytics.logEvent("error_event", params);
    }

    public static void openFacebookPage(Context context) {
        String facebookUrl = "fb://messaging/100000000000";
        String facebookUrlWebVersion = "http://www.facebook.com/100000000000";
        String facebookUrlAppVersion = "fb://page/100000000000";
        boolean canReceiveMessages = ScreenSize.isPackageInstalled("com.facebook.orca");
        boolean isAppInstalled = ScreenSize.isPackageInstalled("com.facebook.katana");
        // Tries the messaging app link first, then the main app's page link, and opens the web
        // page when neither package is installed or the app link finds no handler.
        if (canReceiveMessages) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrlWebVersion)));
            }
        } else if (isAppInstalled) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrlAppVersion));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrlWebVersion)));
            }
        } else {
            // These intents get no NEW_TASK flag, so they depend on the passed context being able
            // to start activities as it is.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrlWebVersion)));
        }
    }
}
