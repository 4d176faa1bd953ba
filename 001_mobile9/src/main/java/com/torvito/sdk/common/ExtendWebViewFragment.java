/*
 * An abstract base fragment that shows a web page in a WebView inside a pull-to-refresh container
 * and gives page script a bridge to native screens, screenshots, galleries, dialogs and callbacks.
 * A subclass builds a CustomWebViewClient, whose constructor binds the views, WebSettings, URL and
 * task id into the outer fields that everything else reads. Loading then runs in this order:
 * onActivityCreated creates mWorker and calls reloadWebView, then initWebView queues TASK_INIT,
 * executeTaskInBackground sets up cookies, and onBackgroundTaskCompleted loads the URL once,
 * guarded by mHasInit. CustomWebChromeClient handles popup windows, alert-based script results and
 * file inputs, and onActivityResult routes picker and camera results back to the page.
 */
package com.torvito.sdk.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvito.sdk.Offerwall;
import com.torvito.sdk.R;
import com.torvito.sdk.backend.NoticeApi;
import com.torvito.sdk.backend.model.AppUsageResponse;
import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.core.App;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.core.Logger;
import com.torvito.sdk.core.Result;
import com.torvito.sdk.offerwall.SubActivity;
import com.torvito.sdk.video.TorvitoVideo;
import com.torvito.util.PreferenceHelper;
import com.torvito.sdk.video.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.screenshot.ScreenshotHelper;
import com.screenshot.ScreenshotPermissionClickListener;
import com.screenshot.StoragePermissionClickListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays three roles: it takes the worker's callbacks for the cookie setup task, listens for clicks
 * on the retry button and listens for pull-to-refresh. onResume attaches both listeners and
 * onPause detaches them.
 */
public abstract class ExtendWebViewFragment extends Fragment implements BackgroundWorker.Callbacks, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    public static final String CHARSET_UTF8 = "UTF-8";

    public static final String WEBVIEW_CALLBACK_RECEIVER = "extendWebViewFragment_callback_receiver";
    public static final String WEBVIEW_JS_CALLBACK = "extendWebViewFragment_js_callback";
    /**
     * Intent extra key for the JavaScript text that triggerCallbackListener broadcasts and
     * mCallbackListener later runs in the web view.
     */
    public static final String CALLBACK_PARAM = "callback_param";

    /**
     * Request codes given to startActivityForResult. FILECHOOSER_RESULTCODE comes from the chrome
     * client's file choosers and SELECT_PICTURE from the openGallery bridge method.
     * onActivityResult tells the two apart.
     */
    public final static int FILECHOOSER_RESULTCODE = 1;
    public final static int SELECT_PICTURE = 2;

    public static final String HTML_TEMPLATE_CONTENT = "##CONTENT##";
    public static final String HTML_TEMPLATE_ERROR = "template_webview_error.html";
    /**
     * Argument key read in onCreate. The key is removed from the arguments after it is read, so a
     * recreated fragment, which gets the same arguments bundle back, does not read the message a
     * second time.
     */
    public final String SNACK_BAR_MESSAGE = "snack_bar_message";
    /**
     * Used both as a fragment argument, which onCreate reads into mIsCustomUA, and as an Intent
     * extra that openPage and performClick add when the bridge has set isMobileWebView.
     */
    public final String IS_WEBVIEW_CUSTOM_UA = "is_webview_custom_ua";

    /**
     * Assigned by the CustomWebViewClient constructor from R.id.web. Several callers use it
     * without a null check, so that constructor has to run before any load or bridge call.
     */
    public WebView mWebView;

    /**
     * Error panel, its label and its retry button, also bound by the CustomWebViewClient
     * constructor. The panel takes the web view's place when a load fails or the device is
     * offline.
     */
    public View mErrorView;
    public TextView mErrorLabel;
    public Button mRetryBtn;

    public SwipeRefreshLayout mSwipeContainer;
    /**
     * Created in onActivityCreated. initWebView queues TASK_INIT on it, so setUrl or startLoading
     * called before that point would find it unset.
     */
    public BackgroundWorker mWorker;
    /**
     * Task id passed in through the CustomWebViewClient constructor. executeTaskInBackground and
     * onBackgroundTaskCompleted compare it with equals.
     */
    public String TASK_INIT;
    public String mUrl;
    /**
     * Becomes true once onBackgroundTaskCompleted has issued the first load. It stops a second
     * TASK_INIT result from loading again and makes reloadWebView reload the page instead of
     * starting over. setUrl resets it.
     */
    public boolean mHasInit;
    /**
     * Headers built in onBackgroundTaskCompleted. They are sent only with loads whose URL passes
     * isValidUrl, both on the first load and in shouldOverrideUrlLoading.
     */
    public HashMap<String, String> mExtraHeaders;

    /**
     * When true, the next onPageFinished that sees a connection clears history and cache and then
     * resets the flag. The bridge's clearHistory sets it, and so does a failed load, so the failed
     * page is not kept in the back stack.
     */
    public boolean mIsClearHistory;
    public String mSnackBarMessage;
    /**
     * Read from the arguments in onCreate. The CustomWebViewClient constructor rewrites the user
     * agent only when this flag is true.
     */
    public boolean mIsCustomUA;
    /**
     * When true, onActivityCreated does not call reloadWebView, so nothing loads until
     * startLoading or setUrl is called.
     */
    public boolean sIsTab;
    /**
     * Set when openLink clears FLAG_SECURE on the window. onResume puts the flag back and resets
     * this field.
     */
    public boolean mIsRemovedFlagSecure;
    /**
     * Passed to the screenshot helper under the "gig_filter_link" key.
     */
    public String mGigsFilterUrl;


    public PreferenceHelper mSharedPreferencesUtil;
    /**
     * Created in onCreate, and only when a context is available.
     */
    public PreferenceHelper mPrefUtil;

    /**
     * Script text saved by enableAppUsagePermission. onResume runs it once if usage permission has
     * been granted by then, and clears it either way, so it is never run twice.
     */
    public String mAppUsageCallback;

    /**
     * Runs the CALLBACK_PARAM text as JavaScript and then unregisters itself. Because one shared
     * receiver instance is used, unregistering drops every action that createCallbackListener
     * added, so each registration delivers at most one broadcast.
     */
    public BroadcastReceiver mCallbackListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null) {
                mWebView.loadUrl("javascript:" + intent.getStringExtra(CALLBACK_PARAM));
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        }
    };

    /**
     * Abstract client whose constructor does more than set up navigation: it binds the fragment's
     * views, configures WebSettings and stores the URL and task id in the outer fields. The
     * running and error fields track the current load, and onPageFinished reads and resets both.
     */
    public abstract class CustomWebViewClient extends WebViewClient {
        /**
         * Number of navigations not yet finished. shouldOverrideUrlLoading adds one, onPageStarted
         * raises it to at least 1 and onPageFinished takes one away. For example, two overridden
         * navigations give 2, the first finish leaves 1 and the second reaches 0 and reveals the
         * page.
         */
        public int running = 0;
        /**
         * Set by handleError and read by the next onPageFinished, which shows the error panel and
         * then clears it.
         */
        public boolean error = false;

        public CustomWebViewClient(View v, String url, String taskId) {
            TASK_INIT = taskId;
            mWebView = (WebView) v.findViewById(R.id.web);
            mErrorView = v.findViewById(R.id.error);
            mErrorLabel = (TextView) v.findViewById(R.id.error_label);
            mRetryBtn = (Button) v.findViewById(R.id.retry);
            mSwipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipeContainer);
            // Starts the spinner at construction time, so it already shows before TASK_INIT
            // finishes and the first page begins.
            mSwipeContainer.setColorSchemeResources(R.color.primary);
            mSwipeContainer.setRefreshing(true);
            // String concatenation turns a null url into the text "null" instead of leaving mUrl
            // null, so the isEmpty check in initWebView does not throw.
            mUrl = "" + url;
            // Script and DOM storage are on for the bridge pages, media may autoplay without a
            // tap, and multiple windows are allowed so window.open goes through
            // CustomWebChromeClient.onCreateWindow.
            WebSettings set = mWebView.getSettings();
            set.setMediaPlaybackRequiresUserGesture(false);
            set.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            set.setLoadWithOverviewMode(true);
            set.setJavaScriptEnabled(true);
            set.setDomStorageEnabled(true);
            set.setAllowFileAccess(true);
            set.setSupportMultipleWindows(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            // Only when the arguments asked for it. Above KitKat it removes the "; wv" token that
            // marks a WebView and swaps the Chrome version for a fixed one. On KitKat and lower it
            // strips the Version/ token instead.
            if (mIsCustomUA) {
                String useragent = mWebView.getSettings().getUserAgentString();
                String uas;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    uas = useragent.replace("; wv", "")
                            .replaceAll("Chrome\\/(\\d+\\.?)+", "Chrome/70.0.3538.80");
                } else {
                    uas = useragent.replaceAll("(Version\\/\\S+)", "");
                }
                mWebView.getSettings().setUserAgentString(uas);
            }
        }

        /**
         * Shared by both onReceivedError overloads and by onReceivedHttpError. It only flags the
         * failure and sets the label text; onPageFinished swaps in the panel later. Failures on
         * hosts outside isValidUrl leave the page showing. Example: a 500 with an empty reason
         * phrase on an allowed host gives "Web page error. Please try again later (500)".
         */
        private void handleError(WebView view, int errorCode, String description, String failingUrl) {
            // 404 responses are ignored
            if (errorCode == 404) return;

            // Only the error page of our own hosts is replaced
            if (isValidUrl(failingUrl)) {
                error = true;

                // Stops the spinner at once, because onPageFinished may run only after the failed
                // load ends.
                mSwipeContainer.setRefreshing(false);

                // fall back to a generic message when the description is blank
                String message = description.isEmpty()
                        ? String.format(Locale.US,
                            "Web page error. Please try again later (%d)",
                            errorCode)
                        : description;

                mErrorLabel.setText(message);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.d("onPageFinished:" + error);
            if (Utils.isOnline(getContext())) {
                mSwipeContainer.setRefreshing(false);
                if (error) {
                    mWebView.setVisibility(View.GONE);
                    mErrorView.setVisibility(View.VISIBLE);
                    mIsClearHistory = true;
                } else {

                    // running counts pending loads; the page is done once it drops to zero
                    if (--running == 0) {
                        // Flushes the WebView's cookies to storage before they are read back and
                        // passed to Http.updateWebViewCookies.
                        CookieSyncManager.getInstance().sync();
                        if (CookieManager.getInstance().getCookie(url) != null) {
                            Http.updateWebViewCookies(getContext(), url, CookieManager.getInstance().getCookie(url));
                        }
                        mWebView.setVisibility(View.VISIBLE);
                    }
                }
                // Runs after either branch, so a flag set by the bridge's clearHistory is also
                // used up by a successful load.
                if (mIsClearHistory) {
                    mWebView.clearHistory();
                    mWebView.clearCache(true);
                    mIsClearHistory = false;
                }
            } else {
                mSwipeContainer.setRefreshing(false);
                mWebView.setVisibility(View.GONE);
                mErrorLabel.setText("No internet connection");
                mErrorView.setVisibility(View.VISIBLE);
            }

            // Reset here so that a later successful load does not show the panel because of this
            // load's failure.
            error = false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.d("onPageStarted");
            mWebView.setVisibility(View.VISIBLE);
            mSwipeContainer.setRefreshing(true);
            running = Math.max(running, 1);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            handleError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            super.onReceivedHttpError(view, request, response);
            handleError(view, response.getStatusCode(), response.getReasonPhrase(), request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            running++;

            if (url.contains("short-link.example/")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                mSwipeContainer.setRefreshing(true);
                if (isValidUrl(url)) {
                    mWebView.loadUrl(url, mExtraHeaders);
                } else {
                    mWebView.loadUrl(url);
                }
            }
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            handleError(view, errorCode, description, failingUrl);
        }

    }

    private boolean isValidUrl(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        return host != null && (host.equalsIgnoreCase("www.upload-site.example")
                || host.equalsIgnoreCase("www.sdk-site.example")
                || host.equalsIgnoreCase("app.rewards-site.example"));
    }

    public abstract class CustomJavascriptInterface {

        /**
         * One-shot flag. A performClickCustomUA method sets it, and the next performClick or
         * openPage adds IS_WEBVIEW_CUSTOM_UA to its Intent and clears it again.
         */
        public boolean isMobileWebView = false;

        @JavascriptInterface
        public String checkAppUsage(final String finalEarn) {
            AppUsageResponse response = new AppUsageResponse();
            response.enabled = AppUsageStateManager.checkAppUsagePermission(getContext());
            AppUsageStateManager manager = new AppUsageStateManager(getContext());
            response.appUsageTime = manager.getAppUsageTime(finalEarn);
            response.appInstalledTime = manager.getAppInstalledTime(getContext(), finalEarn);
            return App.gson().toJson(response);
        }

        @JavascriptInterface
        public void enableAppUsagePermission(final String callback) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                AppUsageStateManager.openAppUsagePermission(getActivity());
                mAppUsageCallback = callback;
            }
        }

        @JavascriptInterface
        public void onUploadComplete() {
            if (mSwipeContainer != null) {
                mSwipeContainer.setRefreshing(false);
            }
        }

        @JavascriptInterface
        public void openPlaystoreScreenshotService(final String gigId, final String appId) {
            openScreenshotService(gigId, appId, "com.android.vending");
        }

        @JavascriptInterface
        public String getScreenshotBase64(final String gigId) {
            String path = mScreenshot.findScreenshotFile(gigId);
            if (path != null && getContext() != null && ScreenshotHelper.hasStorageWritePermission(getContext())) {
                File f = new File(path);
                if (f.exists() && f.length() > 0) {

                    Bitmap bm = BitmapFactory.decodeFile(mScreenshot.findScreenshotFile(gigId));
                    final JSONObject json = new JSONObject();
                    try {
                        json.put("image", bitMapToString(bm));
                        json.put("size", getImageSize(path));
                        return json.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NullPointerException ne) {
                        ne.printStackTrace();
                    }
                }
            }
            return null;
        }

        @JavascriptInterface
        public void openScreenshotService(final String gigId, final String packageName) {
            openScreenshotService(gigId, packageName, URLUtil.isValidUrl(packageName) ? "browser" : packageName);
        }

        @JavascriptInterface
        public void deleteScreenshot(final String gigId) {
            String path = mScreenshot.findScreenshotFile(gigId);
            if (path != null) {
                File f = new File(path);
                if (f.exists()) {
                    f.delete();
                }
            }
        }

        @JavascriptInterface
        public void viewImage(final String imageUrl) {
            Intent i = new Intent(getContext(), SubActivity.class);
            i.putExtra("page_type", "image_viewer_page");
            i.putExtra("image_url", imageUrl);
            startActivity(i);
        }

        @JavascriptInterface
        public void triggerCallbackListener(final String result, final String action) {
            final Intent intent = new Intent(action);
            intent.putExtra(CALLBACK_PARAM, result);
            if (getContext() != null) {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().finish();
            }
        }

        @JavascriptInterface
        public void callSupport() {
            Context context = getContext();
            Intent support;
            String facebookId = "YOUR_FACEBOOK_PAGE_ID";
            if (Utils.isPackageInstalled(context, "com.facebook.orca")) {
                try {
                    support = new Intent(Intent.ACTION_VIEW, Uri.parse("fb-messenger://user/" + facebookId));
                } catch (ActivityNotFoundException e) {
                    support = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + facebookId))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            } else if (Utils.isPackageInstalled(context, "com.facebook.katana")) {
                try {
                    support = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + facebookId))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } catch (ActivityNotFoundException e) {
                    support = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + facebookId))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            } else {
                support = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + facebookId))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            try {
                support.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(support);
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + facebookId))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }

        @JavascriptInterface
        public void confirmDialog(final String title, final String message, final String callback) {
            new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Dialog))
                    .setCancelable(false)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.loadUrl("javascript:" + callback);
                                }
                            });
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }

        @JavascriptInterface
        public void clearHistory() {
            mIsClearHistory = true;
        }

        @JavascriptInterface
        public void openYoutubeVideo() {
            openYoutubeVideo(false);
        }

        @JavascriptInterface
        public void openYoutubeVideo(boolean isFull) {
            openGenericVideo(isFull, 0);
        }

        @JavascriptInterface
        public void openGenericVideo(boolean isFull, int videoCategory) {
            String appKey = Offerwall.getAppKey(getContext());
            String userId = Offerwall.getUserId(getContext());
            if (getActivity() != null && appKey != null && userId != null) {
                HashMap<String, String> user = Offerwall.getParams(getContext());
                user.put("is_featured", String.valueOf(isFull));
                user.put("ty", "full");
                if (videoCategory > 0) {
                    user.put("video_category", String.valueOf(videoCategory));
                } else {
                    user.remove("video_category");
                }
                TorvitoVideo.initApp(getActivity(), appKey, userId, user);
                TorvitoVideo.show();
            }
        }

        @JavascriptInterface
        public void openAutoRedirectPage(final boolean isFullVideo) {
            Intent intent = new Intent(getActivity(), SubActivity.class);
            intent.putExtra("page_type", "auto_redirect_page");
            intent.putExtra("is_featured", isFullVideo);
            startActivity(intent);
        }

        @JavascriptInterface
        public void performClickCustomUA(final String title, final String url) {
            Logger.e("performClickCustomUA:" + url);
            isMobileWebView = true;
            performClick(title, url);
        }

        @JavascriptInterface
        public void performClick(final String title, final String url) {
            switch (title) {
                default:
                    Intent intent = new Intent(getActivity(), SubActivity.class);
                    intent.putExtra("page_type", "other_page");
                    intent.putExtra("webview.url", url);
                    intent.putExtra("webview.title", title);
                    if (isMobileWebView) {
                        isMobileWebView = false;
                        intent.putExtra(IS_WEBVIEW_CUSTOM_UA, true);
                    }
                    startActivity(intent);
                    break;
            }
        }

        @JavascriptInterface
        public void performClickCustomUA(final String url) {
            isMobileWebView = true;
            openPage(url, null);
        }

        @JavascriptInterface
        public void performClick(final String url) {
            openPage(url, null);
        }

        @JavascriptInterface
        public void createCallbackListener(final String action) {
            if (getContext() != null) {
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(mCallbackListener, new IntentFilter(action));
            }
        }

        /**
         * Not annotated, so page script cannot call it directly. "/task/" is checked before
         * "/tasks/", and ".../tasks/a" does not contain "/task/", so it goes to the category page.
         * Any other URL opens as ACTION_VIEW.
         */
        public void openPage(String url, String title) {
            Intent intent;
            if (url.contains("/task/")) {
                intent = new Intent(getContext(), SubActivity.class);
                intent.putExtra("page_type", "gigs_item_page");
                intent.putExtra("gigs_link", url);
            } else if (url.contains("/tasks/")) {
                intent = new Intent(getContext(), SubActivity.class);
                intent.putExtra("page_type", "gigs_category_page");
                intent.putExtra("gigs_cat_link", url);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }

            if (isMobileWebView) {
                isMobileWebView = false;
                intent.putExtra(IS_WEBVIEW_CUSTOM_UA, true);
            }
            startActivity(intent);
        }

        @JavascriptInterface
        public void openLink(final String url) {
            if (url != null) {

                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mIsRemovedFlagSecure = true;
                        Window w = getActivity().getWindow();
                        if (w != null) {
                            w.setFlags(0, WindowManager.LayoutParams.FLAG_SECURE);
                        }
                    }
                });

                Uri object = Uri.parse(url);

                if (object == null) {
                    return;
                }
                if (object.getScheme().equals("http") || object.getScheme().equals("https")) {
                    if (object.getHost() != null && object.getHost().equals("play.google.com")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?" + object.getQuery()));
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                } else if (object.getScheme().equals("market")) {
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse(url));
                        getActivity().startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            }
        }

        @JavascriptInterface
        public void openScreenshotService(final String gigId, final String packageName1, final String packageName2) {
            if (getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Bundle bundle = new Bundle();
                bundle.putString("file_name", gigId);
                bundle.putString("gig_filter_link", mGigsFilterUrl);
                bundle.putString("gig_link", mUrl);

                String openedApp = URLUtil.isValidUrl(packageName2) ? packageName2 : packageName1;
                String runningApp = URLUtil.isValidUrl(packageName2) ? packageName1 : packageName2;
                bundle.putString("opened_app", openedApp);
                bundle.putString("top_most_app", runningApp);

                NoticeResponse noticeResponse = NoticeApi.getNoticeResponse(getContext());
                // The force flag is true when Build.MANUFACTURER matches any listed entry,
                // ignoring case. The key is added only for a non-empty list, so otherwise
                // getBoolean below returns false.
                if (noticeResponse != null &&
                        noticeResponse.force_notification_screenshot != null && noticeResponse.force_notification_screenshot.length > 0) {
                    boolean force = false;
                    for (String device : noticeResponse.force_notification_screenshot) {
                        if (device.equalsIgnoreCase(Build.MANUFACTURER)) {
                            force = true;
                            break;
                        }
                    }
                    bundle.putBoolean("force_notification_screenshot", force);
                }

                // Hand the request over to the screenshot helper, asking for missing permissions first
                ScreenshotHelper screenshot = mScreenshot;
                // The helper reads its activity, directory, fragment and extras from static
                // fields. The activity is held through a WeakReference, and the directory is the
                // same "Screenshot" folder that createImageFile uses.
                Activity activity = getActivity();
                screenshot.mActivity = activity;
                ScreenshotHelper.sActivityRef = new WeakReference<>(activity);
                ScreenshotHelper.sScreenshotDir = new File(activity.getExternalFilesDir(null).getAbsoluteFile().getAbsolutePath(), "Screenshot")
                        .getAbsolutePath();
                ScreenshotHelper.sFragment = ExtendWebViewFragment.this;
                ScreenshotHelper.sExtras = bundle;
                ScreenshotHelper.sForceNotification = bundle.getBoolean("force_notification_screenshot");
                // When capture is not ready and any permission is missing, the permission dialog
                // is shown and the method returns. When capture is ready but storage permission is
                // needed and missing, the storage dialog is shown instead. Every other case,
                // including capture not ready with all permissions granted, goes straight on to
                // startCapture.
                if (!ScreenshotHelper.isCaptureReady(activity.getApplicationContext())) {
                    if (!ScreenshotHelper.hasScreenshotPermission(activity)
                            || !ScreenshotHelper.hasCapturePermission(activity)
                            || !ScreenshotHelper.hasStorageWritePermission(activity.getApplicationContext())) {
                        new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog)
                                .setMessage(R.string.screenshot_permission)
                                .setPositiveButton(R.string.enable, new ScreenshotPermissionClickListener(screenshot))
                                .show();
                        return;
                    }
                } else if (ScreenshotHelper.needsStoragePermission(activity.getApplicationContext())
                        && !ScreenshotHelper.hasStorageWritePermission(activity.getApplicationContext())) {
                    new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog)
                            .setMessage(R.string.screenshot_storage_permission)
                            .setPositiveButton(R.string.enable, new StoragePermissionClickListener(screenshot))
                            .show();
                    return;
                }
                ScreenshotHelper.startCapture(activity.getApplicationContext());
            }
        }

        @JavascriptInterface
        public void openGallery(String func) {
            mKitKatUploadFileCallback = func;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(i, SELECT_PICTURE);
        }

        @JavascriptInterface
        public void showSnackbar(final String message) {

            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            Activity activity = getActivity();

            if (message == null || activity == null) {
                return;
            }

            int colorWhite = ContextCompat.getColor(activity, android.R.color.white);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(colorWhite);
            SpannableStringBuilder ssbuilder = new SpannableStringBuilder(message);
            ssbuilder.setSpan(colorSpan, 0, ssbuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            Snackbar snackbar = Snackbar.make(
                    activity.getWindow().getDecorView().findViewById(android.R.id.content),
                    ssbuilder,
                    Snackbar.LENGTH_LONG);
            final View snackbarLayout = snackbar.getView();

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarLayout.getLayoutParams();
            params.gravity = Gravity.BOTTOM;
            snackbarLayout.setLayoutParams(params);

            TextView textView = (TextView) snackbarLayout.findViewById(R.id.snackbar_text);
            textView.setMaxLines(3);
            snackbar.show();
        }

        @JavascriptInterface
        public void setLoading(final boolean state) {

            if (mWebView != null) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mSwipeContainer != null) {
                            mSwipeContainer.setRefreshing(state);
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void popUp(final String msg) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void openExternalApp(final String backupLink, final String primaryLink) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(primaryLink)));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(backupLink)));
            }
        }

        @JavascriptInterface
        public void showProgress(final boolean on) {
            if (mSwipeContainer != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeContainer.setRefreshing(on);
                    }
                });
            }
        }
    }

    @Override
    public Result executeTaskInBackground(String taskId, Bundle extras) {

        if (taskId.equals(TASK_INIT)) {
            if (getContext() != null) {
                Http.setupWebViewCookies(getContext(), mUrl);
            }
            return new Result(null, null, null);
        }

        return null;
    }

    /**
     * Turns cookies on; CookieSyncManager needs its instance created only below Lollipop.
     * TASK_INIT is queued only for a non-empty URL, so an empty URL loads nothing.
     */
    private void initWebView() {
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (getContext() != null) {
                CookieSyncManager.createInstance(getContext());
            }
        }
        cookieManager.setAcceptCookie(true);

        if (!mUrl.isEmpty()) {
            mWorker.executeTask(TASK_INIT, null, this);
        }
    }

    @Override
    public void onBackgroundTaskCompleted(final String taskId, final Result result) {
        if (taskId.equals(TASK_INIT)) {
            if (result.isSuccess() && getContext() != null) {
                if (!mHasInit) {
                    mHasInit = true;
                    mExtraHeaders = new HashMap<>();
                    if (getContext() != null) {
                        NoticeResponse noticeResponse = NoticeApi.getNoticeResponse(getContext());

                        if (noticeResponse != null && noticeResponse.credential != null && noticeResponse.credential.app_key != null) {
                            mExtraHeaders.put("App-Key", noticeResponse.credential.app_key);
                        }
                        mExtraHeaders.put("sdk", "1");
                        mErrorView.setVisibility(View.GONE);
                        if (isValidUrl(mUrl)) {
                            mWebView.loadUrl(Http.getCustomUrl(mUrl), mExtraHeaders);
                        } else {
                            mWebView.loadUrl(Http.getCustomUrl(mUrl));
                        }
                    }
                }
            } else {
                mSwipeContainer.setRefreshing(false);
                mWebView.setVisibility(View.GONE);
                mErrorLabel.setText("No internet connection");
                mErrorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Swaps the URL and resets mHasInit, so the new page loads through the TASK_INIT cookie step
     * again instead of a plain reload.
     */
    public void setUrl(String url) {
        mUrl = url;
        mHasInit = false;
        initWebView();
    }

    /**
     * Starts a tab fragment that was created with sIsTab. Once the page has loaded this does
     * nothing.
     */
    public void startLoading() {
        if (!mHasInit) {
            initWebView();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mWorker = new BackgroundWorker(getActivity());
        if (!sIsTab) {
            reloadWebView();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Created in onCreate with its receivers registered there. The bridge, onResume and
     * onActivityResult all use it.
     */
    public ScreenshotHelper mScreenshot;

    /**
     * Ids for evalJS; the first call gets 1. onJsAlert removes an entry when its result arrives,
     * so a callback whose alert never comes stays in the map.
     */
    public AtomicInteger mCount = new AtomicInteger(0);
    public SparseArray<EvalCallback> mCallbacks = new SparseArray<EvalCallback>();

    /**
     * Compresses to JPEG at quality 70 and encodes with NO_WRAP, so the result has no line breaks
     * and fits inside the JS string literal built in onActivityResult. Any exception, including
     * one from a null bitmap, gives null.
     */
    public String bitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String temp = null;
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            byte[] b = baos.toByteArray();
            temp = Base64.encodeToString(b, Base64.NO_WRAP);
        } catch (Exception e) {
        }
        return temp;
    }

    // Runs the script inside alert(); onJsAlert hands the "id|value" result to the registered callback
    public void evalJS(String script, EvalCallback callback) {
        int id = mCount.incrementAndGet();
        mCallbacks.put(id, callback);
        // The script is placed in as an expression. Example: id 3 and "document.title" send
        // alert("3|" + document.title), and onJsAlert hands the title to callback 3.
        mWebView.loadUrl("javascript:alert((function(){return '" + id + "|' + " + script + "})())");
    }

    /**
     * Puts the file in the app's external files directory under "Screenshot", named from the
     * current time in milliseconds. It always returns a File, even when mkdirs fails.
     */
    private File createImageFile() {
        File sampleDirectory = new File(getActivity().getExternalFilesDir(null).getAbsoluteFile().getAbsolutePath(), "Screenshot");
        if (!sampleDirectory.exists()) {
            sampleDirectory.mkdirs();
        }
        return new File(sampleDirectory + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
    }

    /**
     * Handles popup windows opened by script, the alert channel that evalJS uses and file inputs.
     * Its state about the popup lives in the fields below.
     */
    public class CustomWebChromeClient extends WebChromeClient {
        public AlertDialog builder;
        public ProgressBar pb;
        public WebView mWebviewPop;

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            try {
                mWebviewPop.destroy();
            } catch (Exception e2) {
            }
            try {
                builder.dismiss();
            } catch (Exception e2) {
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Logger.e("onCreateWindow");
            this.mWebviewPop = new WebView(ExtendWebViewFragment.this.getContext());
            this.mWebviewPop.setVerticalScrollBarEnabled(false);
            this.mWebviewPop.setHorizontalScrollBarEnabled(false);
            this.mWebviewPop.setWebViewClient(new WebViewClient());
            this.mWebviewPop.setWebChromeClient(this);
            this.mWebviewPop.getSettings().setJavaScriptEnabled(true);
            this.mWebviewPop.getSettings().setSavePassword(true);
            this.mWebviewPop.getSettings().setSaveFormData(true);
            this.builder = new AlertDialog.Builder(ExtendWebViewFragment.this.getContext(), R.style.AlertDialog).create();
            this.builder.setTitle("");
            this.builder.setView(this.mWebviewPop);
            this.builder.show();
            Window window = this.builder.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            CookieManager cookieManager = CookieManager.getInstance();

            cookieManager.setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.setAcceptThirdPartyCookies(this.mWebviewPop, true);
            }
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(mWebviewPop);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.confirm();

            String[] p = message.split("\\|");
            try {
                int id = Integer.parseInt(p[0]);
                EvalCallback c = mCallbacks.get(id);
                if (c != null) {
                    mCallbacks.remove(id);
                    StringBuilder buff = new StringBuilder();
                    for (int i = 1; i < p.length; i++) {
                        if (i > 1) {
                            buff.append("|");
                        }
                        buff.append(p[i]);
                    }
                    c.onComplete(buff.toString());
                }
                return true;
            } catch (Exception e) {
                return super.onJsAlert(view, url, message, result);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
            return true;
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        /**
         * Used by pre-Lollipop WebViews, which look these methods up by name. The camera output
         * goes to a new file in the public Pictures folder, kept in mCapturedImageURI as the
         * fallback result when the returned data is null.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;
            File imageStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES)
                    , "AndroidExampleFolder");
            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs();
            }
            File file = new File(imageStorageDir + File.separator + "IMG_"
                    + String.valueOf(System.currentTimeMillis())
                    + ".jpg");
            mCapturedImageURI = Uri.fromFile(file);
            final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }
    }

    /**
     * Name of the script function that openGallery saved. It receives the Base64 image and its
     * size.
     */
    public String mKitKatUploadFileCallback;
    public String mCameraPhotoPath;

    /**
     * Pending file-input callbacks: the array form for Lollipop and later, the single-Uri form for
     * older versions. Each is set to null once answered.
     */
    public ValueCallback<Uri[]> mFilePathCallback;
    public ValueCallback<Uri> mUploadMessage;
    public Uri mCapturedImageURI = null;

    /**
     * Hides the error panel, then either starts the first load through initWebView or reloads the
     * current page. A reload happens only for http(s) URLs.
     */
    public void reloadWebView() {
        if (mErrorView != null) {
            mErrorView.setVisibility(View.GONE);
        }
        if (!mHasInit) {
            initWebView();
        } else if (mWebView != null) {
            mSwipeContainer.setRefreshing(true);
            if(URLUtil.isNetworkUrl(mUrl)){
                Logger.e("mUrl:"+mUrl);
                mWebView.reload();
            }
        }
    }

    /**
     * Receives the text after the first "|" of the alert message.
     */
    public interface EvalCallback {
        public void onComplete(String result);
    }

    /**
     * Integer division before the widening to double rounds down to whole KB, so 2047 bytes gives
     * 1.0. A missing file has length 0 and gives 0.
     */
    private double getImageSize(String filePath) {
        File file = new File(filePath);
        long file_size = file.length() / 1024;
        return file_size;
    }

    /**
     * Reads OpenableColumns.SIZE from the resolver. A null cursor falls back to the Uri path's
     * file size; no row or a null size gives 0. The cursor is closed in finally on every path.
     */
    private double getImageSize(Uri uri) {
        Cursor cursor = getContext().getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
        if (cursor == null) {
            return getImageSize(uri.getPath());
        }
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0) / 1024;
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mScreenshot.handleActivityResult(requestCode, resultCode, data, getActivity());
        if (requestCode == SELECT_PICTURE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri selectedImage = data.getData();
                String selectedImagePath = selectedImage.getPath();
                String img_arr[] = selectedImagePath.split("/");
                String img_filename = img_arr[(img_arr.length) - 1];
                String encodedImage;

                if (mSwipeContainer != null) {
                    mSwipeContainer.setRefreshing(true);
                }
                try {
                    InputStream imageStream = getContext().getContentResolver().openInputStream(selectedImage);
                    Bitmap bm = BitmapFactory.decodeStream(imageStream);
                    encodedImage = bitMapToString(bm);
                    // Example: with "onPicked" and a 12 KB image it loads
                    // javascript:onPicked("<b64>",12.0). The size prints with ".0" because
                    // getImageSize returns a double.
                    mWebView.loadUrl("javascript:" + mKitKatUploadFileCallback + "(\"" + encodedImage + "\"," + getImageSize(selectedImage) + ")");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The callback is always answered below, with null when the user cancels, so the
            // page's file input keeps working afterwards.
            if (requestCode != FILECHOOSER_RESULTCODE || mFilePathCallback == null) {
                return;
            }
            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                // A camera capture can return no Intent, or one with no data string. Both fall
                // back to the saved photo path.
                if (data == null) {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString == null) {
                        dataString = mCameraPhotoPath;
                    }
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && requestCode == FILECHOOSER_RESULTCODE) {
            if (null == this.mUploadMessage)
                return;
            if (requestCode == FILECHOOSER_RESULTCODE) {
                Uri result = null;
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        result = data == null ? mCapturedImageURI : data.getData();
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), "activity :" + e, Toast.LENGTH_LONG).show();
                }
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey(SNACK_BAR_MESSAGE)) {
                mSnackBarMessage = bundle.getString(SNACK_BAR_MESSAGE);
                bundle.remove(SNACK_BAR_MESSAGE);
            }

            if (bundle.containsKey(IS_WEBVIEW_CUSTOM_UA)) {
                mIsCustomUA = bundle.getBoolean(IS_WEBVIEW_CUSTOM_UA);
            }
        }
        if (getContext() != null) {
            mPrefUtil = new PreferenceHelper(getContext());
        }
        mScreenshot = new ScreenshotHelper();
        mScreenshot.registerReceivers(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        mScreenshot.resumePendingPermission(getContext());
        mSwipeContainer.setOnRefreshListener(this);
        mRetryBtn.setOnClickListener(this);
        if (mSnackBarMessage != null) {
            mSnackBarMessage = null;
        }

        if (mIsRemovedFlagSecure) {
            Window w = getActivity().getWindow();
            if (w != null) {
                w.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
            mIsRemovedFlagSecure = false;
        }
        if (getContext() != null && mAppUsageCallback != null) {
            if (mWebView != null && AppUsageStateManager.checkAppUsagePermission(getContext())) {
                mWebView.loadUrl("javascript:" + mAppUsageCallback);
            }
            mAppUsageCallback = null;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        mSwipeContainer.setOnRefreshListener(null);
        mRetryBtn.setOnClickListener(null);
        CookieSyncManager.getInstance().stopSync();

    }

    @Override
    public void onRefresh() {
        reloadWebView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry) {
            reloadWebView();
        }
    }
}
