package mobile9.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile9.market.ggs.R;
import com.onesignal.OneSignal;
import com.orm.SugarRecord;

import java.net.HttpCookie;

import mobile9.AppRun;
import mobile9.WebPage;
import mobile9.activity.MainActivity;
import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.Member;
import mobile9.common.Update;
import mobile9.core.App;
import mobile9.database.CookiesTable;
import mobile9.database.MemberTable;
import mobile9.dialog.LoginDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Sign in from the menu cover through the login page, sign out again; the weekly member refresh. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPage.class)
public class SignInTest {

    /** The app's process state as on a fresh start: tests run in one process. */
    @Before
    public void freshProcess() {
        LinksBackend.reset();
        MemberBackend.synced = false;
        Update.appKey = "";
        Update.dialog = null;
        Update.migrateDialog = null;
        Update.upgrading = false;
    }

    @Test
    public void signInFromTheMenuThenSignOut() throws Exception {
        MainActivity activity = AppRun.startToHome();
        View cover = cover(activity);
        assertEquals(View.VISIBLE, cover.findViewById(R.id.dropdown).getVisibility());
        cover.findViewById(R.id.dropdown).performClick();
        AppRun.waitFor(() -> find(activity, LoginDialog.class) != null, 5000);
        LoginDialog dialog = (LoginDialog) find(activity, LoginDialog.class);
        AppRun.waitFor(() -> LinksBackend.getLoginUrl().equals(shadowOf(dialog.webView).getLastLoadedUrl()), 10000);
        String page = shadowOf(dialog.webView).getLastLoadedUrl();
        assertTrue(page, page.contains("/www.portal.example/my/login/"));

        // A wrong password: the page shows the refusal and hands the app nothing.
        String[] refused = WebPage.fetch(page + "&name=alice&password=nope");
        assertEquals("403", refused[0]);
        WebPage.play(dialog.webView, page, expr -> expr.equals("m9") ? null : "");
        AppRun.waitFor(() -> false, 300);
        assertTrue(dialog.getDialog().isShowing());
        assertNull(MemberBackend.getMember());

        String[] answer = WebPage.fetch(page + "&name=alice&password=wonderland");
        String cookie = answer[2].split(";")[0];
        String cookies = cookie + "; pref=bGFuZz1lbg==";
        WebPage.play(dialog.webView, page, expr -> expr.equals("m9") ? answer[1] : expr.equals("document.cookie") ? cookies : "Log in");
        AppRun.waitFor(() -> find(activity, LoginDialog.class) == null && AppRun.texts(cover(activity)).contains("alice"), 10000);
        assertEquals("alice", MemberBackend.getMember().name);
        assertEquals("alice", AppRun.texts(cover(activity)).get(0));
        assertTrue(AppRun.texts(cover(activity)).contains("120"));
        String[] tags = new String[1];
        OneSignal.getTags(t -> tags[0] = t.toString());
        AppRun.waitFor(() -> tags[0] != null, 2000);
        assertTrue(tags[0], tags[0].contains("\"member_id\":\"9001\""));
        AppRun.waitFor(() -> SugarRecord.count(CookiesTable.class) == 2, 5000);
        String kept = SugarRecord.find(CookiesTable.class, "name = ?", "sid").get(0).getValue();
        assertTrue(kept, kept.contains(cookie.substring(4)) && kept.contains(".portal.example"));
        String pref = SugarRecord.find(CookiesTable.class, "name = ?", "pref").get(0).getValue();
        assertEquals("bGFuZz1lbg==", App.getGson().fromJson(pref, HttpCookie.class).getValue());

        // Sign out: the cover's menu, then "Yes".
        Object links = LinksBackend.response;
        cover(activity).findViewById(R.id.dropdown).performClick();
        assertTrue(choose(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Log out"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> MemberBackend.getMember() == null && AppRun.texts(cover(activity)).contains("Log in"), 10000);
        assertEquals(0, SugarRecord.count(MemberTable.class));
        assertEquals(0, SugarRecord.count(CookiesTable.class));
        assertFalse(links == LinksBackend.response);

        // The login page hands the app the refusal itself: it holds no member, so the dialog closes with nobody signed in.
        cover(activity).findViewById(R.id.dropdown).performClick();
        AppRun.waitFor(() -> find(activity, LoginDialog.class) != null, 5000);
        LoginDialog again = (LoginDialog) find(activity, LoginDialog.class);
        AppRun.waitFor(() -> page.equals(shadowOf(again.webView).getLastLoadedUrl()), 10000);
        WebPage.play(again.webView, page, expr -> expr.equals("m9") ? refused[1] : "");
        assertTrue(AppRun.waitFor(() -> find(activity, LoginDialog.class) == null, 5000));
        assertNull(MemberBackend.getMember());
    }

    /** A member saved more than seven days ago is refreshed from the stand-in when read; a newer one is not. */
    @Test
    public void memberIsRefreshedAfterSevenDays() throws Exception {
        AppRun.startServer();
        Member stale = PremiumTest.member("alice");
        stale.credits = 1;
        MemberBackend.saveMember(stale);
        setAge(6 * 86400);
        assertEquals(1, MemberBackend.getMember().credits);
        AppRun.waitFor(() -> false, 500);
        assertEquals(1, MemberBackend.getCachedMember(true).credits);
        setAge(8 * 86400);
        assertEquals(1, MemberBackend.getMember().credits);
        assertTrue(AppRun.waitFor(() -> MemberBackend.getCachedMember(true).credits == 120, 5000));
    }

    static void setAge(int seconds) {
        MemberTable table = SugarRecord.findById(MemberTable.class, 1L);
        table.setTimestamp(mobile9.common.ScreenSize.getCurrentTimeSeconds() - seconds);
        table.save();
    }

    static View cover(MainActivity activity) {
        RecyclerView list = (RecyclerView) activity.menuFragment.getView();
        AppRun.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null, 5000);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /** Taps the entry with this text in a popup's list. */
    static boolean choose(View view, String text) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    return list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (choose(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    static View menuRow(MainActivity activity, String text) {
        RecyclerView list = (RecyclerView) activity.menuFragment.getView();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && AppRun.texts(holder.itemView).contains(text)) {
                return holder.itemView;
            }
        }
        return null;
    }

    static Fragment find(MainActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }
}
