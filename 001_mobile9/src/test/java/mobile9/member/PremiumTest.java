package mobile9.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;


import com.mobile9.market.ggs.R;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

import mobile9.AppRun;
import mobile9.WebPage;
import mobile9.activity.MainActivity;
import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.File;
import mobile9.backend.model.Member;
import mobile9.backend.model.MemberUploadsResponse;
import mobile9.common.Ad;
import mobile9.common.Premium;
import mobile9.common.Update;
import mobile9.core.App;
import mobile9.database.CookiesTable;
import mobile9.dialog.CreditsDialog;
import mobile9.dialog.PremiumDialog;
import mobile9.fragment.AchievementFragment;
import mobile9.fragment.FileFragment;
import mobile9.fragment.SectionPagerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The premium gate and its purchase page, the credits page and the achievement page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPage.class)
public class PremiumTest {

    @Before
    public void freshProcess() {
        new SignInTest().freshProcess();
    }

    @Test
    public void premiumFileMeetsTheGateAndThePagesUnpaidAnswerKeepsIt() throws Exception {
        MainActivity activity = AppRun.startToHome();
        AppRun.tapInFeed(activity, "wallpapers", 5);
        PremiumDialog dialog = (PremiumDialog) await(activity, PremiumDialog.class);
        String url = page(dialog.webView, LinksBackend.getPremiumUrl());
        assertEquals(Update.getSavedResponse(activity).app_key, shadowOf(dialog.webView).getLastAdditionalHttpHeaders().get("App-Key"));

        // The page's "Watch a video" link: an interstitial, loaded at start, is shown.
        Object interstitial = Ad.mopubInterstitial;
        assertTrue(shadowOf(dialog.webView).getWebViewClient().shouldOverrideUrlLoading(dialog.webView, "intent://watch_video"));
        assertTrue(interstitial != null && AppRun.waitFor(() -> Ad.mopubInterstitial != interstitial, 2000));

        String answer = WebPage.fetch(url + "&format=json")[1];
        WebPage.play(dialog.webView, url, e -> e.equals("m9") ? answer : "premium");
        assertTrue(AppRun.waitFor(() -> SignInTest.find(activity, PremiumDialog.class) == null, 5000));
        assertEquals(activity.getString(R.string.premium_purchase_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(AppRun.current(activity) instanceof SectionPagerFragment);
    }

    @Test
    public void achievementPageOpensAndItsBridgeOpensTheCreditsPage() throws Exception {
        MainActivity activity = AppRun.startToHome();
        MemberBackend.saveMember(member("alice"));
        AppRun.waitFor(() -> SignInTest.menuRow(activity, "Achievement") != null, 5000);
        SignInTest.menuRow(activity, "Achievement").findViewById(R.id.tap).performClick();
        AppRun.waitFor(() -> AppRun.current(activity) instanceof AchievementFragment, 5000);
        AchievementFragment achievement = (AchievementFragment) AppRun.current(activity);
        String url = page(achievement.webView, LinksBackend.getAchievementUrl());
        assertTrue(url, url.startsWith(LinksBackend.response.member.profile + "achievement/"));
        // The loaded page's cookies are read through the alert and kept.
        WebPage.play(achievement.webView, url, e -> "badge=gold");
        assertTrue(AppRun.waitFor(() -> SugarRecord.count(CookiesTable.class, "name = ?", new String[]{"badge"}) == 1, 5000));
        assertTrue(achievement.evalCallbacks.isEmpty());

        AchievementFragment.AchievementJavscriptInterface bridge =
                (AchievementFragment.AchievementJavscriptInterface) shadowOf(achievement.webView).getJavascriptInterface("achievement");
        bridge.openPremiumDialog();
        CreditsDialog credits = (CreditsDialog) await(activity, CreditsDialog.class);
        String creditsUrl = page(credits.webView, LinksBackend.getCreditsUrl());
        assertEquals(Update.getSavedResponse(activity).app_key, shadowOf(credits.webView).getLastAdditionalHttpHeaders().get("App-Key"));
        String answer = WebPage.fetch(creditsUrl + "&format=json")[1];
        WebPage.play(credits.webView, creditsUrl, e -> e.equals("m9") ? answer : "credits");
        AppRun.waitFor(() -> shadowOf(achievement.webView).getReloadInvocations() > 0, 5000);
        assertFalse(credits.purchased);
        assertEquals(1, shadowOf(achievement.webView).getReloadInvocations());

        bridge.openMessenger();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A download notification's file page over it, then Back: the page loads again in its new view.
        activity.onNewIntent(new Intent().putExtra("from_progress_notif", true)
                .putExtra("notif_file_info", "{\"id\":1,\"family\":\"wallpapers\"}"));
        assertTrue(AppRun.waitFor(() -> AppRun.current(activity) instanceof FileFragment, 5000));
        activity.onBackPressed();
        assertTrue(AppRun.waitFor(() -> AppRun.current(activity) == achievement, 5000));
        page(achievement.webView, url);
    }

    /** With no links kept and the server out of reach, the page shows the error; retry loads it. */
    @Test
    public void achievementPageOfflineShowsTheErrorAndRetryLoadsIt() throws Exception {
        MainActivity activity = AppRun.startToHome();
        MemberBackend.saveMember(member("alice"));
        AppRun.waitFor(() -> SignInTest.menuRow(activity, "Achievement") != null, 5000);
        LinksBackend.response = null;
        System.setProperty("custom.host", "http://127.0.0.1:1"); // nothing listens there
        AchievementFragment achievement;
        try {
            SignInTest.menuRow(activity, "Achievement").findViewById(R.id.tap).performClick();
            AppRun.waitFor(() -> AppRun.current(activity) instanceof AchievementFragment, 5000);
            achievement = (AchievementFragment) AppRun.current(activity);
            assertTrue(AppRun.waitFor(() -> achievement.errorView.getVisibility() == View.VISIBLE, 10000));
        } finally {
            System.setProperty("custom.host", AppRun.server.baseUrl());
        }
        assertEquals(View.GONE, achievement.progressBar.getVisibility());
        achievement.retryButton.performClick();
        assertTrue(AppRun.waitFor(() -> LinksBackend.response != null, 10000));
        page(achievement.webView, LinksBackend.getAchievementUrl());
    }

    /** The gate's answer: free content passes; premium content passes a paid member only. */
    @Test
    public void gatePassesFreeContentAndPaidMembersOnly() throws Exception {
        MainActivity activity = AppRun.startToHome();
        File free = new File();
        File premium = new File();
        premium.kind = "premium";
        assertEquals("[true]", answers(activity, free));
        assertEquals("[]", answers(activity, premium));
        assertTrue(await(activity, PremiumDialog.class) != null);
        assertTrue(Premium.checkBrowsingLimit(activity, 5) != null);
        Premium.preferences.edit().putBoolean("family_filter", false).apply();
        assertTrue(Premium.isFamilyFilterEnabled());

        MemberBackend.saveMember(member("alice"));
        assertEquals("[]", answers(activity, premium));
        AppRun.server.setPaid("alice", true);
        try {
            MemberBackend.refreshMember(true);
        } finally {
            AppRun.server.setPaid("alice", false);
        }
        assertEquals("[true]", answers(activity, premium));
        assertNull(Premium.checkBrowsingLimit(activity, 5));
        assertFalse(Premium.isFamilyFilterEnabled());
    }

    static String answers(MainActivity activity, File file) {
        List<Boolean> out = new ArrayList<>();
        Premium.checkPremiumFile(activity, file, (success, upgraded, cancelled) -> out.add(success));
        return out.toString();
    }

    /** The member as the stand-in hands it (login page, member refresh). */
    static Member member(String name) throws Exception {
        return App.getGson().fromJson(WebPage.fetch(AppRun.server.baseUrl() + "/p.portal.example/" + name + "/")[1],
                MemberUploadsResponse.class).member;
    }

    /** Waits for the WebView to load the url, returns it. */
    static String page(WebView web, String url) {
        assertTrue(shadowOf(web).getLastLoadedUrl(), AppRun.waitFor(() -> url.equals(shadowOf(web).getLastLoadedUrl()), 10000));
        return url;
    }

    static Object await(MainActivity activity, Class<?> type) {
        AppRun.waitFor(() -> SignInTest.find(activity, type) != null, 5000);
        return SignInTest.find(activity, type);
    }
}
