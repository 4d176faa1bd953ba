/*
 * Shows a backend-supplied video page in a WebView inside a fragment. onCreate reads the URL
 * argument and finds or creates a GigsApi stored in the BackgroundWorker. onViewCreated sets up
 * the WebView, may append stored dbm values to the URL, and starts TASK_REQUEST_URL. That task
 * fetches JSON through the backend, and on completion loads its HTML with the video URL as base,
 * which is kept in mBaseUrl. mUrl and mBaseUrl decide which hosts get the App-Key header when
 * navigations are rerouted, lifecycle callbacks pause and resume playback through page JavaScript,
 * and the page can close the activity through PlayerBridge.
 */
package com.torvito.sdk.video;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvito.sdk.video.backend.GigsApi;
import com.torvito.sdk.video.backend.NoticeApi;
import com.torvito.sdk.video.backend.model.EmbedGigsResponse;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.core.App;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.core.Result;
import com.torvito.sdk.video.utils.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;

public class WebviewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        BackgroundWorker.Callbacks {

    /**
     * Argument key for the page URL; onCreate reads the same "url" string literally.
     */
    public static final String URL = "url";

    /**
     * onCreate looks the backend up under this key first and only creates and stores one when the
     * lookup returns null.
     */
    public static final String OBJ_GIGS_BACKEND = "gigs_backend.video";
    public static final String TASK_REQUEST_URL = "task_request_url";

    public boolean hideActionBar;
    public String mUrl;
    public GigsApi mGigsBackend;
    public BackgroundWorker mWorker;
    public Handler mainThreadHandler;
    public SwipeRefreshLayout mRefresh;
    public WebView mWebView;
    public Toolbar mToolbar;
    public View mView;
    public SharedPreferencesUtil mPref;
    /**
     * Set only when the backend response arrives, so until then isAppHost can match only the host
     * of mUrl.
     */
    private String mBaseUrl;

    /**
     * A null bundle is replaced with an empty one, so getArguments is never null and mUrl is
     * simply null.
     */
    public static WebviewFragment newInstance(Bundle args){
        if (args == null){
            args = new Bundle();
        }
        WebviewFragment fragment = new WebviewFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null){
            mUrl = getArguments().getString("url");
        }

        // Posts from onPause and onResume run on the UI thread, which WebView calls need;
        // onDestroy clears whatever is still queued.
        mainThreadHandler = new Handler(Looper.getMainLooper());
        // The preferences, worker and backend are set only when the fragment is attached to an
        // activity.
        if (getActivity() != null){
            mPref = new SharedPreferencesUtil(getActivity());
            mWorker = new BackgroundWorker(getActivity());
            mGigsBackend = (GigsApi) mWorker.get(OBJ_GIGS_BACKEND);
            if (mGigsBackend == null) {
                mGigsBackend = new GigsApi(getContext());
                mWorker.put(OBJ_GIGS_BACKEND, mGigsBackend);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_webview, container, false);
        mRefresh = mView.findViewById(R.id.swipeContainer);
        // The swipe gesture is off, but the spinner is still driven by the page start and finish
        // callbacks.
        mRefresh.setEnabled(false);
        mRefresh.setColorSchemeResources(R.color.primary);
        mWebView = mView.findViewById(R.id.web);

        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        WebSettings webSettings = mWebView.getSettings();
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            // Lets media start without a tap, so script playback such as onResume's playVideo call
            // can begin on its own.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);

        String moo_dbm = mPref.getStringValue("moo_dbm", null);
        if (moo_dbm != null && !moo_dbm.isEmpty()){
            String dbm = mPref.getStringValue("dbm", null);
            StringBuilder newUrl = new StringBuilder();
            newUrl.append(mUrl).append("&dbm=").append(dbm).append("&dbm_key=").append(moo_dbm);
            mUrl = newUrl.toString();
        }
        // Started after mUrl is final so the request includes the appended values; the result
        // comes back through onBackgroundTaskCompleted.
        mWorker.executeTask(TASK_REQUEST_URL, null, WebviewFragment.this);
        // Page script can call PlayerBridge.onFinish().
        mWebView.addJavascriptInterface(new OtherWebViewJavascriptInterface(), "PlayerBridge");
        mWebView.setWebViewClient(new OtherWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending pause/play posts so none reaches the WebView after the fragment is
        // destroyed.
        mainThreadHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:pauseVideo()");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:playVideo()");
            }
        });
    }

    /**
     * Builds a new map on each call; App-Key is added only when NoticeApi returns a credential
     * with a non-null app_key.
     */
    private Map<String, String> getCustomHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Requested-With", "com.android.browser");
        NoticeResponse response = NoticeApi.getNoticeResponse(getContext());
        if (response != null && response.credential != null
                && response.credential.app_key != null){
            headers.put("App-Key", response.credential.app_key);
        }
        return headers;
    }

    private Map<String, String> getHeadersFor(String url) {
        Map<String, String> headers = getCustomHeaders();
        if (!isAppHost(url)) {
            headers.remove("App-Key");
        }
        return headers;
    }

    /**
     * Host comparison ignores case; a URL without a host, such as "about:blank", is never treated
     * as an app host.
     */
    private boolean isAppHost(String url) {
        String host = hostOf(url);
        if (host == null) {
            return false;
        }
        return host.equalsIgnoreCase(hostOf(mUrl)) || host.equalsIgnoreCase(hostOf(mBaseUrl));
    }

    private static String hostOf(String url) {
        // Returns null for a null URL or one without a host, and equalsIgnoreCase(null) is false,
        // so an unset mBaseUrl never matches.
        return url != null ? Uri.parse(url).getHost() : null;
    }

    @Override
    public void onRefresh() {
        mWebView.reload();
    }

    private class OtherWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Page start and finish switch the refresh spinner on and off.
            mRefresh.setRefreshing(false);
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mRefresh.setRefreshing(true);
        }

        /**
         * Both overrides reload main-frame targets through loadUrl with per-host headers. Returning
         * true stops the WebView from also loading it without those headers.
         */
        @TargetApi(21)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Subframe navigations return false and load normally, without the custom headers.
            if (!request.isForMainFrame()) {
                return false;
            }
            String target = request.getUrl().toString();
            view.loadUrl(target, getHeadersFor(target));
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url, getHeadersFor(url));
            return true;
        }
    }

    public class OtherWebViewJavascriptInterface {
        @JavascriptInterface
        public void onFinish(){
            // Checked because the page can call this after the fragment has left its activity.
            if (getActivity() != null){
                getActivity().finish();
            }
        }
    }

    @Override
    public Result executeTaskInBackground(String taskName, Bundle params) {
        Result result = null;
        // Only TASK_REQUEST_URL is handled; any other task name yields a null result.
        if (TASK_REQUEST_URL.equals(taskName)){
            result = mGigsBackend.loadUrl(mUrl);
        }

        return result;
    }

    @Override
    public void onBackgroundTaskCompleted(String taskName, Result result) {
        if (TASK_REQUEST_URL.equals(taskName)){
            // On failure nothing is loaded and the WebView stays empty. On success the JSON's
            // video_info.url becomes both mBaseUrl and the base for video_html, so relative links
            // resolve against it and its host receives App-Key.
            if (result.isSuccess()){
                String json = (String) result.getResult();
                EmbedGigsResponse response = App.gson().fromJson(json, EmbedGigsResponse.class);
                mBaseUrl = response.video_info.url;
                mWebView.loadDataWithBaseURL(response.video_info.url, response.video_html,
                        "text/html", "utf-8", null);
            }
        }
    }
}
