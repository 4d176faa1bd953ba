/*
 * Keeps the logged-in member as JSON in a single MemberTable row with id 1, together with a
 * premium status and a save timestamp. getCachedMember reads that row and starts a background
 * refresh once it is more than seven days old. refreshMember fetches the member's uploads page and
 * hands the member to saveMember. saveMember writes the row, sets synced, updates push tags and
 * the apk version, and notifies the listener. clearMember undoes this, but only after a background
 * links reload succeeds. The prefer-Google-Play choice is stored in SettingsTable and mirrored in
 * preferGooglePlayValue.
 */
package mobile9.backend;

import android.os.AsyncTask;
import android.os.Bundle;

import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.onesignal.OneSignal;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import mobile9.backend.model.Member;
import mobile9.backend.model.MemberUploadsResponse;
import mobile9.common.PushNotification;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.MemberTable;
import mobile9.database.SettingsTable;
import mobile9.dialog.LoginDialog;

public class MemberBackend {

    public static Listener listener;

    public interface Listener {
        void onMemberChanged(Member member);
        void onLoginResult(boolean googlePlay, boolean existingGooglePlay);
    }

    /**
     * Set by saveMember and cleared by clearMember.
     */
    public static boolean synced;
    /**
     * null until setPreferGooglePlay runs in this process; "1" means true and "" means false.
     */
    public static String preferGooglePlayValue;

    public static void saveMember(Member member) {
        MemberTable memberTable = SugarRecord.findById(MemberTable.class, 1L);
        if (memberTable == null) {
            memberTable = new MemberTable();
            memberTable.setId(1L);
        }

        memberTable.setMemberId(member.id);
        memberTable.setJsonData(App.getGson().toJson(member, Member.class));

        // 2 marks a premium member. A stored 1 is kept for a non-premium member, and anything else
        // becomes 0, so a row at 2 drops to 0 once the member is no longer premium.
        int premiumStatus;
        if (member.is_premium) {
            premiumStatus = 2;
        } else if (memberTable.getPremiumStatus() == 1) {
            premiumStatus = 1;
        } else {
            premiumStatus = 0;
        }
        memberTable.setPremiumStatus(premiumStatus);

        memberTable.setTimestamp(ScreenSize.getCurrentTimeSeconds());
        memberTable.save();

        synced = true;

        if (member.is_premium) {
            PushNotification.sendTag("premium_member");
        }

        // The version is read before setApkVersion below overwrites it. setApkVersion also drops
        // the cached links when the version changes.
        if (LinksBackend.getApkVersion().equals("store")) {
            setPreferGooglePlay(false);
        }
        LinksBackend.setApkVersion("mobile9");

        if (listener != null) {
            listener.onMemberChanged(member);
        }
    }

    public static Member getMember() {
        return getCachedMember(false);
    }

    public static int getPremiumStatus() {
        MemberTable memberTable = SugarRecord.findById(MemberTable.class, 1L);
        if (memberTable != null) {
            return memberTable.getPremiumStatus();
        }
        return 0;
    }

    /**
     * The settings table is not read here. Until setPreferGooglePlay runs in this process, the
     * answer comes from the apk version.
     */
    public static boolean isPreferGooglePlay() {
        if (preferGooglePlayValue == null) {
            return LinksBackend.getApkVersion().equals("store");
        } else {
            return preferGooglePlayValue.equals("1");
        }
    }

    public static Result clearMember() {
        // Cookies are cleared before the links reload, so that request is sent without them.
        Http.clearCookies();

        Bundle args = new Bundle();
        args.putBoolean("background", true);
        Result result = LinksBackend.getInstance().loadLinks(args);
        // If the reload fails, the member row and listeners are left untouched and the failed
        // result is returned.
        if (result.isSuccess()) {
            SugarRecord.deleteAll(MemberTable.class);

            if (LinksBackend.getApkVersion().equals("store")) {
                setPreferGooglePlay(true);
            }
            synced = false;
            if (listener != null) {
                listener.onMemberChanged(null);
            }

            // Exceptions while removing the push tag are swallowed, so they do not undo the
            // logout.
            try {
                // Unregister from member-related push notifications
                if (PushNotification.subscribedTags != null) {
                    for (String tag : PushNotification.subscribedTags) {
                        if (tag.equalsIgnoreCase("premium_member")) {
                            OneSignal.deleteTag("premium_member");
                            PushNotification.refreshTags();
                        }
                    }
                }
            } catch (Exception e) {
            }

        }
        return result;
    }

    // Fetches the member's data and saves it
    public static Result refreshMember(boolean cached) {
        // The argument is passed as skipRefresh, so a refresh started from RefreshTask does not
        // schedule another one.
        Member member = getCachedMember(cached);

        if (member == null) {
            return new Result(mobile9.core.Error.DATA, null, null);
        }

        Http.Request request = Http.newRequest();
        Map<String, String> query = new HashMap<>();
        query.put("_", String.valueOf(ScreenSize.getCurrentTimeSeconds()));
        String uploadsUrl = member.links.uploads.get("all");
        if (uploadsUrl == null || uploadsUrl.isEmpty()) {
            // Falls back to a URL built from the member name when the cached member has no "all"
            // uploads link.
            uploadsUrl = String.format("https://p.portal.example/%s/", member.name);
        }
        request.setUrl(LinksBackend.buildUrl(uploadsUrl, query));
        request.requestBuilder.tag("member_backend");
        Result result = request.execute();
        if (result.isSuccess()) {
            String json = (String) result.data;
            MemberUploadsResponse response = null;
            try {
                response = App.getGson().fromJson(json, MemberUploadsResponse.class);
            } catch (JsonSyntaxException e) {
            }
            if (response != null && response.status != null &&
                    response.status.equals("ok")) {
                member = response.member;
                saveMember(member);
                return new Result(null, member);
            }
            // Returned when the body does not parse or the status is missing or not "ok".
            result = new Result(mobile9.core.Error.DATA, null, null);
        }
        return result;
    }

    public static void setPreferGooglePlay(boolean value) {
        Select<SettingsTable> query = new Select<>(SettingsTable.class);
        Condition[] conditions = new Condition[1];
        Condition condition = new Condition("key");
        condition.eq("prefer_google_play");
        conditions[0] = condition;
        query.where(conditions);
        SettingsTable setting = query.first();
        if (setting == null) {
            setting = new SettingsTable();
            setting.setKey("prefer_google_play");
        }

        // false is stored as an empty string, matching the "1" check in isPreferGooglePlay.
        preferGooglePlayValue = value ? "1" : "";
        setting.setValue(preferGooglePlayValue);
        setting.save();
    }

    /**
     * synced and the Google Play preference are left unchanged.
     */
    public static void reset() {
        Http.cancelRequests("member_backend");
        listener = null;
    }

    public static Member getCachedMember(boolean skipRefresh) {
        Member member = null;
        MemberTable table = SugarRecord.findById(MemberTable.class, 1L);
        if (table != null) {
            try {
                // JsonParseException also covers JsonSyntaxException, so any unreadable row is
                // deleted and null is returned.
                member = App.getGson().fromJson(table.getJsonData(), Member.class);
            } catch (JsonParseException e) {
                table.delete();
            }

            if (member != null && !skipRefresh) {
                Calendar memberCal = ScreenSize.getCalendarFromSeconds(table.getTimestamp());
                // 604800 seconds is seven days. The stale member is still returned at once while
                // RefreshTask updates the row asynchronously.
                memberCal.add(Calendar.SECOND, 604800); // Add 7 days
                Calendar today = Calendar.getInstance();
                if (today.after(memberCal)) {
                    new RefreshTask().execute();
                }
            }
        }
        return member;
    }

    private static class RefreshTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            refreshMember(true);
            return null;
        }
    }

    /**
     * Bridges the login dialog to MemberBackend.Listener. The preference is saved only after a
     * successful login, and the listener receives loggedIn and preferGoogle, in that order.
     */
    public static final class LoginListener implements LoginDialog.Listener {
        public final boolean preferGoogle;
        public final MemberBackend.Listener listener;

        public LoginListener(boolean z, MemberBackend.Listener listener) {
            this.preferGoogle = z;
            this.listener = listener;
        }

        @Override
        public void onLoggedIn() {
        }

        @Override
        public void onClosed(boolean loggedIn, boolean cancelled) {
            if (loggedIn) {
                MemberBackend.setPreferGooglePlay(this.preferGoogle);
            }
            if (this.listener != null) {
                this.listener.onLoginResult(loggedIn, this.preferGoogle);
            }
        }
    }
}
