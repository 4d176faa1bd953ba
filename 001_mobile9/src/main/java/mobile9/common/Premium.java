package mobile9.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryFile;
import mobile9.backend.model.SectionLinks;
import mobile9.dialog.PremiumDialog;

/**
 * The premium gate. Premium content (premium files, premium families, premium search, browsing past
 * the page limit, turning the family filter off) is open only to a member whose premium status is 2;
 * anyone else gets the PremiumDialog, and passes only when the dialog reports an upgrade.
 */
public class Premium {
    /**
     * Pages a non-premium member can browse in a listing before the limit prompt.
     */
    private static final int BROWSING_LIMIT_PAGES = 5;

    /**
     * Must be set through initPreferences before isFamilyFilterEnabled is called.
     */
    public static SharedPreferences preferences;
    /**
     * Keyed by hashCode. Adding the same listener twice keeps one entry, and two listeners with
     * equal hash codes replace each other.
     */
    public static Map<Integer, FamilyFilterListener> familyFilterListeners = new HashMap<>();

    public interface FamilyFilterListener {
        void onFamilyFilterChanged();
    }

    /**
     * success: passed with no dialog (premium member, or the content is not premium); upgraded:
     * the member became premium in the PremiumDialog; cancelled: the dialog was cancelled.
     */
    public interface Callback {
        void onResult(boolean success, boolean upgraded, boolean cancelled);
    }

    public interface PremiumCheckCallback {
        void onChecked(boolean canUseApp);
    }

    public interface BrowsingLimitCallback {
        void onLimitReached(Callback callback);
    }

    public static void initPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void reset() {
        familyFilterListeners.clear();
    }

    /**
     * The filter is on by default, and always on for a member who is not premium.
     */
    public static boolean isFamilyFilterEnabled() {
        return preferences.getBoolean("family_filter", true) || !isPremiumMember();
    }

    public static void addFamilyFilterListener(FamilyFilterListener listener) {
        familyFilterListeners.put(listener.hashCode(), listener);
    }

    public static void removeFamilyFilterListener(FamilyFilterListener listener) {
        familyFilterListeners.remove(listener.hashCode());
    }

    public static boolean isPremiumMember() {
        return MemberBackend.getPremiumStatus() == 2;
    }

    /**
     * Before a download: a purchase still being confirmed (status 1) goes through the dialog, which
     * checks it again; otherwise the download goes on.
     */
    public static void checkPremium(FragmentActivity activity, Callback callback) {
        // Status 1 goes to the dialog with no arguments; any other status passes at once,
        // non-premium members included.
        if (MemberBackend.getPremiumStatus() == 1) {
            showDialog(activity, null, callback);
        } else {
            callback.onResult(true, false, false);
        }
    }

    /**
     * A premium file, or a filtered file while the family filter is on, needs premium.
     */
    public static void checkPremiumFile(FragmentActivity activity, File file, Callback callback) {
        // file.ff marks a filtered file, which is gated only while the filter is on. Since the
        // filter is always on for non-members, a filtered file always needs premium for them.
        require(activity, file.isPremiumFile() || (file.ff && isFamilyFilterEnabled()), null, callback);
    }

    public static void requirePremiumForFile(FragmentActivity activity, GalleryFile file, Callback callback) {
        checkPremiumFile(activity, file, callback);
    }

    /**
     * Turning the family filter on is open to all; turning it off needs premium.
     */
    public static void requirePremium(FragmentActivity activity, boolean familyFilterEnabled, Callback callback) {
        require(activity, !familyFilterEnabled, null, callback);
    }

    /**
     * feature is a section id (its premium_search flag) or a family id (a premium family).
     */
    public static void requireSearchPremium(String feature, FragmentActivity activity, Callback callback) {
        // Premium when feature is a premium family or when its section has premium_search set.
        boolean premium = isPremiumFamily(feature);
        if (LinksBackend.response != null && LinksBackend.response.sections != null) {
            SectionLinks section = LinksBackend.response.sections.get(feature);
            if (section != null && section.premium_search) {
                premium = true;
            }
        }
        // The arguments tell the dialog it was opened for premium search and for which feature.
        Bundle args = new Bundle();
        args.putBoolean("search_premium", true);
        args.putString("search_family_name", feature);
        require(activity, premium, args, callback);
    }

    public static void checkAccess(String family, FragmentActivity activity, Callback callback) {
        require(activity, isPremiumFamily(family), null, callback);
    }

    /**
     * Gives a callback when pageNum is the last page a non-premium member may browse, else null.
     */
    public static BrowsingLimitCallback checkBrowsingLimit(final FragmentActivity activity, int pageNum) {
        // With a limit of 5, pages 0 to 4 give null and page 5 or higher gives a callback. A
        // premium member always gets null.
        if (pageNum < BROWSING_LIMIT_PAGES || isPremiumMember()) {
            return null;
        }
        return new BrowsingLimitCallback() {
            @Override
            public void onLimitReached(Callback callback) {
                // Premium status is checked when the limit is reached, not when the callback was
                // made.
                require(activity, true, null, callback);
            }
        };
    }

    /**
     * Asks the backend for the member's status; canUseApp is true only when it is premium now.
     */
    public static void startPremiumCheck(Context context, final PremiumCheckCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // A blocking backend call, so it runs on the pool thread; the status is read after
                // the refresh.
                MemberBackend.refreshMember(true);
                return isPremiumMember();
            }

            @Override
            protected void onPostExecute(Boolean canUseApp) {
                callback.onChecked(canUseApp);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static boolean isPremiumFamily(String family) {
        // With no links response nothing counts as a premium family, so every family is open.
        if (family == null || LinksBackend.response == null || LinksBackend.response.sections == null) {
            return false;
        }
        for (SectionLinks section : LinksBackend.response.sections.values()) {
            if (section.premium_families != null) {
                for (String premiumFamily : section.premium_families) {
                    if (family.equals(premiumFamily)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void require(FragmentActivity activity, boolean premiumNeeded, Bundle args, Callback callback) {
        if (!premiumNeeded || isPremiumMember()) {
            callback.onResult(true, false, false);
        } else {
            showDialog(activity, args, callback);
        }
    }

    private static void showDialog(FragmentActivity activity, Bundle args, final Callback callback) {
        PremiumDialog dialog = new PremiumDialog();
        dialog.setArguments(args);
        dialog.listener = new PremiumDialog.Listener() {
            @Override
            public void onClosed(boolean fromLoadError, boolean upgraded, boolean cancelled) {
                // success is always false after the dialog; the caller has to look at upgraded to
                // know whether to go on.
                callback.onResult(false, upgraded, cancelled);
            }
        };
        // Shown with no tag, so nothing prevents a second dialog from opening on top.
        dialog.show(activity.getSupportFragmentManager(), null);
    }
}
