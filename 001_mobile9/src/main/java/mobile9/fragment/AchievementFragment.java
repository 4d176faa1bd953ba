/*
 * Shows an achievement web page in a WebView inside MainActivity. On each new view, onStart runs
 * an init task that syncs cookies in the background. When that task completes, the page loads at
 * once if the cached links carry a member profile; otherwise links are fetched first and the page
 * loads only if the fetch succeeds. url holds a failed page's URL after a WebView error and is
 * null otherwise, and retry either reloads that URL or reruns the init task. After a page loads,
 * document.cookie is read through an alert round trip and passed to Http, and the page can open a
 * credits dialog through the "achievement" interface, which reloads the page when the dialog
 * closes.
 */
package mobile9.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torvito.sdk.video.R;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import mobile9.activity.MainActivity;
import mobile9.backend.LinksBackend;
import mobile9.backend.model.AuthorLinks;
import mobile9.backend.model.LinksResponse;
import mobile9.common.ScreenSize;
import mobile9.core.BackgroundWorker;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.dialog.CreditsDialog;
import mobile9.dialog.WebDialog;

public class AchievementFragment extends Fragment implements View.OnClickListener, BackgroundWorker.Callbacks {

    public WebView webView;
    public View errorView;
    public TextView errorLabel;
    public TextView errorDescription;
    public Button retryButton;
    public String url;
    public ProgressBar progressBar;
    public BackgroundWorker worker;
    /**
     * onCreate appends the hex hash code, so each instance's init task has its own name, for
     * example "web_achievement.init.7f3e21".
     */
    public String taskName = "web_achievement.init";
    /**
     * Reset in onCreateView, unlike WebDialog, so every new view triggers one init run from
     * onStart.
     */
    public boolean started;

    /**
     * Same id-to-callback scheme as WebDialog, with a separate map for this fragment's WebView.
     */
    public Map<Integer, WebDialog.EvalCallback> evalCallbacks = new HashMap<>();
    public AtomicInteger callbackIds = new AtomicInteger(0);

    /**
     * The bundle is empty; it only gives the fragment a non-null arguments object.
     */
    public static AchievementFragment newInstance() {
        Bundle args = new Bundle();

        AchievementFragment fragment = new AchievementFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Result executeTaskInBackground(String taskName, Bundle args) {
        // The init task only syncs cookies and returns no result, so onBackgroundTaskCompleted must not rely on
        // result for it.
        if (taskName.equals(this.taskName)) {
            // Runs on the worker's background thread, before the page is chosen in
            // onBackgroundTaskCompleted.
            Http.syncCookies();
            return null;
        }
        if (taskName.equals("web_achievement.links_get_items")) {
            // Started from onBackgroundTaskCompleted with background=true when no member profile
            // is cached; its Result decides whether the page loads.
            return LinksBackend.getInstance().loadLinks(args);
        }
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here because it needs the activity; onStart's task and the retry path both depend
        // on it.
        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.retry:
                errorView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // With no failed page kept, the links fetch failed: the init task runs again.
                if (url == null) {
                    worker.executeTask(taskName, null, this);
                } else {
                    // A stored url means the WebView itself failed, so only that page is reloaded.
                    webView.loadUrl(url);
                }
                // Cleared in either case, so the next onPageFinished reveals the content.
                url = null;
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        taskName = String.format("%s.%s", taskName, Integer.toHexString(hashCode()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(com.mobile9.market.ggs.R.layout.fragment_achievement, container, false);

        webView = rootView.findViewById(com.mobile9.market.ggs.R.id.web);
        // A color of 0 is fully transparent, so the fragment background shows until the page
        // draws.
        webView.setBackgroundColor(0);
        progressBar = rootView.findViewById(com.torvito.sdk.R.id.loading_indicator);
        errorView = rootView.findViewById(R.id.error);
        errorLabel = rootView.findViewById(R.id.error_label);
        errorDescription = rootView.findViewById(com.torvito.sdk.R.id.error_description);
        retryButton = rootView.findViewById(R.id.retry);
        // A new view has a new, empty WebView, so onStart loads the page again.
        started = false;

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The null check covers a fragment whose view was never created.
            webView.destroy();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        retryButton.setOnClickListener(null);

        // Pauses cookie syncing while hidden; onResume syncs again.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast means this fragment must be hosted by MainActivity; the toolbar, tab layout and
        // app bar calls below depend on it.
        MainActivity mainActivity = (MainActivity) getActivity();

        CookieSyncManager.getInstance().sync();
        // Records a screen view under the class's simple name with no extra parameters.
        ScreenSize.trackScreen(getActivity(), AchievementFragment.class.getSimpleName(), null);

        Toolbar toolbar = mainActivity.getToolbar();
        toolbar.setTitle(getString(com.mobile9.market.ggs.R.string.achievement));
        toolbar.setVisibility(View.VISIBLE);
        // Tabs are hidden and the app bar shown, so only the toolbar with the achievement title
        // stays visible above the page.
        mainActivity.getTabLayout().setVisibility(View.GONE);

        mainActivity.getAppBarLayout().setVisibility(View.VISIBLE);

    }

    @Override
    public void onStart() {
        super.onStart();

        retryButton.setOnClickListener(this);

        if (!started) {
            started = true;
            // On completion, onBackgroundTaskCompleted chooses between loading the page and
            // fetching links first.
            worker.executeTask(taskName, null, this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Clients are attached before onStart's task can lead to a load, so every page event
        // reaches them.
        webView.setWebViewClient(new AchievementWebViewClient());
        webView.setWebChromeClient(new AchievementWebChromeClient());
        // Exposes openMessenger and openPremiumDialog to page scripts under the name
        // "achievement".
        webView.addJavascriptInterface(new AchievementJavscriptInterface(), "achievement");
        webView.getSettings().setJavaScriptEnabled(true);

        progressBar.setVisibility(View.VISIBLE);
        try {
            // A failed lookup or invoke is logged by the catch, and loading goes on with the
            // default mixed-content setting.
            Method m = WebSettings.class.getMethod("setMixedContentMode", new Class[]{int.class});
            if (m == null) {
                Log.e("WebSettings", "Error getting setMixedContentMode method");
            } else {
                m.invoke(webView.getSettings(), new Object[]{WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE});
                Log.i("WebSettings", "Successfully set MIXED_CONTENT_COMPATIBILITY_MODE");
            }
        } catch (Exception e) {
            Log.e("WebSettings", "Error calling setMixedContentMode: " + e.getMessage(), e);
        }
    }

    @Override
    public void onBackgroundTaskCompleted(String taskName, Result result) {
        if (taskName.equals(this.taskName)) {
            // Reads LinksBackend's static response field; it may be null, in which case the user
            // counts as not logged in.
            LinksResponse response = LinksBackend.response;
            AuthorLinks memberLinks = response != null ? response.member : null;
            // Logged in requires a member entry whose profile is non-null and non-empty; an empty
            // string counts as logged out.
            boolean loggedIn = memberLinks != null && memberLinks.profile != null && !memberLinks.profile.isEmpty();

            if (!loggedIn) {
                // With no profile cached, links are fetched first and the achievement page loads
                // only if that fetch succeeds; a failed fetch shows the error view.
                Bundle args = new Bundle();
                args.putBoolean("background", true);
                this.worker.executeTask("web_achievement.links_get_items", args, this);
            } else {
                // With a profile already cached, the page loads without a links fetch.
                this.webView.loadUrl(LinksBackend.getAchievementUrl());
            }

        } else if (taskName.equals("web_achievement.links_get_items") && result.isSuccess()) {
            // The fetch succeeded, so the achievement URL can now be built and loaded.
            this.webView.loadUrl(LinksBackend.getAchievementUrl());
        } else if (taskName.equals("web_achievement.links_get_items")) {
            // url stays null here, so the retry button reruns the whole init task rather than
            // reloading a page.
            progressBar.setVisibility(View.GONE);
            errorLabel.setText(com.mobile9.market.ggs.R.string.connection_problem);
            errorDescription.setText(result.getMessage());
            errorView.setVisibility(View.VISIBLE);
        }
    }

    private class AchievementWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Answers the alert that evaluate-style scripts raise, "callbackId|value", and hands
            // the value to the callback kept under that id.
            result.confirm();

            // A limit of 2 keeps any later pipes in the value: "4|a|b" gives "a|b", and "4|" gives
            // an empty second piece.
            String[] parts = message.split("\\|", 2);
            int callbackId = 0;
            try {
                callbackId = Integer.parseInt(parts[0]);
            } catch (NumberFormatException ignored) {
            }

            // Removing the entry makes each callback fire at most once; a prefix that cannot be
            // parsed stays 0, which no stored id uses.
            WebDialog.EvalCallback evalCallback = evalCallbacks.remove(callbackId);
            if (evalCallback != null) {
                // An alert with no pipe at all passes an empty string.
                evalCallback.onComplete(parts.length > 1 ? parts[1] : "");
            }
            return true;
        }
    }

    private class AchievementWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);

            // A null url means no error is pending; after onReceivedError, the finished error page
            // leaves the content hidden.
            if (AchievementFragment.this.url == null) {
                // Unlike WebDialog, cookies are synced here only after pages that loaded without
                // an error.
                CookieSyncManager.getInstance().sync();
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                WebDialog.EvalCallback evalCallback = new WebDialog.EvalCallback() {
                    @Override
                    public void onComplete(String result) {
                        if (result != null) {
                            // url is onPageFinished's final parameter, so the cookies are recorded
                            // against the page that just finished.
                            Http.updateCookies(url, result);
                        }
                        String urlMessage = "Webview[" +
                                Integer.toHexString(AchievementFragment.this.hashCode()) +
                                "], URL: " + url;
                        String cookieMessage = "Webview[" +
                                Integer.toHexString(AchievementFragment.this.hashCode()) +
                                "], Cookies: " + result;
                    }
                };

                // Repeats the id-and-alert scheme of WebDialog.evaluate using this fragment's own
                // map; AchievementWebChromeClient takes the alert and removes the callback.
                int id = callbackIds.incrementAndGet();
                // The callback is stored before loadUrl so the alert it triggers can always find
                // it.
                evalCallbacks.put(id, evalCallback);
                webView.loadUrl(
                        new StringBuilder()
                                .append("javascript:alert((function(){return '").append(id).append("|' + ").append("document.cookie").append("})())")
                                .toString());
            }
        }

        @Override
        public void onPageStarted(WebView webview, String url, Bitmap favicon) {
            super.onPageStarted(webview, url, favicon);
            // Shown on every page start, including redirects and reloads after the credits dialog.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String errorMsg, String url) {
            super.onReceivedError(view, errorCode, errorMsg, url);

            // Storing the failed URL hides the content in onPageFinished and makes retry reload
            // this page.
            AchievementFragment.this.url = url;

            progressBar.setVisibility(View.GONE);
            // INVISIBLE keeps the WebView's space in the layout while the error panel shows.
            webView.setVisibility(View.INVISIBLE);

            errorLabel.setText(com.mobile9.market.ggs.R.string.connection_problem);
            errorDescription.setText(errorMsg);
            errorView.setVisibility(View.VISIBLE);

            String errorMessage = "Webview[" +
                    Integer.toHexString(AchievementFragment.this.hashCode()) +
                    "], Error: " + errorMsg + ", Code: " + errorCode + ", URL: " + url;
        }
    }

    public class AchievementJavscriptInterface {

        @JavascriptInterface
        public void openMessenger() {
            ScreenSize.openFacebookPage(getContext());
        }

        @JavascriptInterface
        public void openPremiumDialog() {
            // getActivity returns null once the fragment is detached, and then nothing is shown.
            FragmentActivity activity = getActivity();

            if (activity != null) {
                CreditsDialog dialog = new CreditsDialog();
                // The page reloads whether the dialog closed after a purchase or a cancel, so it
                // reflects any change.
                dialog.listener = new CreditsDialog.Listener() {
                    @Override
                    public void onClosed(boolean purchased, boolean cancelled) {
                        // post runs the reload on the WebView's own thread, whatever thread
                        // onClosed is called on.
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.reload();
                            }
                        });
                    }
                };
                dialog.show(activity.getSupportFragmentManager(), null);
            }
        }
    }
}
