/*
 * Hosts a WebView screen that is set up from fragment arguments. newInstance stores the Bundle,
 * and onCreate copies the URL, title, home flag and hide flag into fields. onCreateView inflates
 * the layout and finds the WebView. onViewCreated turns off caching and attaches the clients and a
 * JavaScript bridge. onActivityCreated then applies the fields to the host's support action bar,
 * so onCreate must have filled them first. When a page whose URL contains "redeem_draws" finishes
 * loading, the action bar title becomes the page's title.
 */
package com.torvito.sdk.offerwall;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvito.sdk.R;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.sdk.core.BackgroundWorker;

public class WebviewFragment extends ExtendWebViewFragment implements View.OnClickListener, BackgroundWorker.Callbacks, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Bundle keys that callers put into the arguments passed to newInstance; onCreate reads the
     * first four of these.
     */
    public static final String WEBVIEW_URL = "webview.url";
    public static final String TITLE = "webview.title";
    public static final String IS_HOME = "webview.isHome";
    public static final String HIDE_ACTION_BAR = "webview.hide_actionbar";
    public static final String FORCE_REFRESH = "webview.profile.refresh";
    /**
     * Task name handed to the web view client built in onViewCreated.
     */
    public static final String TASK_INIT = "webview_fragment.init";

    public String mUrl;
    public String mTitle;
    public boolean mHideActionbar;
    public boolean mIsHome;
    public View mView;
    public WebView mWebView;


    public WebviewFragment() {
        // Empty constructor is required for fragment subclasses.
    }

    public static WebviewFragment newInstance(Bundle data) {
        WebviewFragment fragment = new WebviewFragment();

        // A null Bundle is replaced by an empty one, so onCreate still gets arguments and every
        // field falls back to its default: null strings and false flags.
        if (data == null) {
            data = new Bundle();
        }
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be an AppCompatActivity; any other activity type makes this cast throw
        // ClassCastException.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar ab = activity.getSupportActionBar();
        if (ab != null) {
            if (mHideActionbar) {
                ab.hide();
            }
            // A missing or empty title leaves the action bar's current title unchanged.
            if (mTitle != null && !mTitle.isEmpty()) {
                ab.setTitle(mTitle);
            }
            // Both flags are the inverse of IS_HOME, so a home screen shows no up arrow, while
            // IS_HOME false enables it.
            ab.setDisplayHomeAsUpEnabled(!mIsHome);
            ab.setDisplayShowHomeEnabled(!mIsHome);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data = this.getArguments();
        if (data != null) {
            mUrl = data.getString(WEBVIEW_URL);
            mTitle = data.getString(TITLE);
            mIsHome = data.getBoolean(IS_HOME, false);
            mHideActionbar = data.getBoolean(HIDE_ACTION_BAR, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_offerwall_webview, container, false);
        mWebView = (WebView) mView.findViewById(R.id.web);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final WebSettings settings = mWebView.getSettings();
        settings.setAppCacheEnabled(false);
        // With no cache, each load of mUrl fetches the page from the network instead of reusing
        // stored content.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new CustomWebViewClient(mView, mUrl, TASK_INIT));
        // Page scripts reach the bridge object under the global name "webview".
        mWebView.addJavascriptInterface(new OtherWebViewJavascriptInterface(), "webview");
        mWebView.setWebChromeClient(new CustomWebChromeClient());
    }

    private class OtherWebViewJavascriptInterface extends CustomJavascriptInterface {
    }

    private class CustomWebViewClient extends ExtendWebViewFragment.CustomWebViewClient {
        public CustomWebViewClient(View mView, String mUrl, String task) {
            super(mView, mUrl, task);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only pages whose URL contains "redeem_draws" have their document title copied to the
            // action bar, and only when a title argument was given.
            if (url.contains("redeem_draws")) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                // getActivity returns null once the fragment is detached, and a finishing activity
                // is skipped so its bar is not touched.
                if (activity != null && !activity.isFinishing()) {
                    ActionBar ab = activity.getSupportActionBar();
                    if (mTitle != null && ab != null) {
                        ab.setTitle(view.getTitle());
                    }
                }
            }
        }
    }
}
