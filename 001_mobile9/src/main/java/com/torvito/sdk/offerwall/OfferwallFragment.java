/*
 * Shows an offerwall page in a WebView and decides whether to load it from a notice response,
 * which is cached or fetched in the background. onCreate reads the query string and optional
 * category link from the arguments. onActivityCreated either queues the notice request on a
 * BackgroundWorker or, with only a link, calls loadGigs directly, and loadGigs then loads a URL
 * through setUrl or shows the error panel. Two local broadcasts set mTaskIdSubmitted and
 * mNeedRefresh, which onResume consumes to call a page script or reload. Page script calls back
 * through the "gigs" interface to open item pages in SubActivity.
 */
package com.torvito.sdk.offerwall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvito.sdk.R;
import com.torvito.sdk.backend.GigsApi;
import com.torvito.sdk.backend.NoticeApi;
import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.core.Error;
import com.torvito.sdk.core.Logger;
import com.torvito.sdk.core.Result;
import com.torvito.util.EmulatorDetector;
import com.torvito.util.PreferenceHelper;
import com.torvito.sdk.video.utils.Utils;

import java.util.HashMap;

public class OfferwallFragment extends ExtendWebViewFragment
        implements BackgroundWorker.Callbacks {

    /**
     * WebView client that blanks the page when a VPN is reported and, after each load, asks the
     * page whether gigs are available.
     */
    private class GigsCustomWebViewClient extends ExtendWebViewFragment.CustomWebViewClient {
        public boolean isVpn = false;

        public GigsCustomWebViewClient(View parent, String error_url, String initTask) {
            super(parent, error_url, initTask);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // When Utils.getVpnStatus() returns "vpn" the load is stopped and the error panel replaces the page.
            // isVpn remembers this so that onPageFinished, which still fires for the stopped load,
            // keeps the WebView hidden.
            if (Utils.getVpnStatus().equals("vpn") && getContext() != null) {
                mErrorMessage.setText(R.string.no_offer_not_allowed_vpn);
                mErrorContainer.setVisibility(View.VISIBLE);
                if (mSwipeContainer != null) {
                    mSwipeContainer.setRefreshing(false);
                }
                mWebView.stopLoading(); // Stop the current request
                mWebView.setVisibility(View.GONE);
                isVpn = true;
            } else {
                isVpn = false;
            }
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // The isVpn flag set in onPageStarted for this load decides visibility here, so a
            // stopped load does not reappear.
            if (isVpn) {
                mWebView.setVisibility(View.GONE);
            } else {
                mWebView.setVisibility(View.VISIBLE);
            }

            // The page value "available" is parsed as an integer. "1" sets mIsGigsAvailable to
            // true and any other number sets it to false, while a null or empty result keeps the
            // previous value.
            evalJS("available", new EvalCallback() {
                @Override
                public void onComplete(String str) {
                    if (str != null && !str.isEmpty()) {
                        mIsGigsAvailable = (Integer.valueOf(str) == 1);
                    }
                }
            });
        }

    }

    /**
     * Bridge exposed to page script under the name "gigs" in onViewCreated.
     */
    private class GigsJavascriptInterface extends ExtendWebViewFragment.CustomJavascriptInterface {

        @JavascriptInterface
        public void performClick(final String url, int position) {
            // JavascriptInterface methods are called off the UI thread, so the work is posted to
            // the main looper before mWebView.getUrl() and startActivity run. The current page URL
            // goes along as the filter link, and the position argument does not reach the intent.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final Intent intent = new Intent(getContext(), SubActivity.class);
                    intent.putExtra("page_type", "gigs_item_page");
                    intent.putExtra("gigs_filter_link", mWebView.getUrl());
                    intent.putExtra("gigs_link", url);
                    startActivity(intent);
                }
            });
        }

    }

    /**
     * Action names and extra keys for the local broadcasts registered in onAttach, plus the
     * argument key read into mUrl.
     */
    public static final String CALLBACK_RECEIVER = "offerwall_callback_receiver";
    public static final String SUBMITTED_TASK_ID = "offerwall_submitted_task_id";
    public static final String OFFERWALL_GIGS_TASK_INIT = "offerwall_init_task";
    public static final String TAG = "offerwall_fragment_tag";
    public static final String OFFERWALL_REFRESH_RECEIVER = "offerwall_refresh_receiver";
    public static final String GIGS_CAT_LINK = "gigs_cat_link";

    /**
     * Values for mStatus, which onCreateOptionsMenu reads to decide whether the history and help
     * items are visible.
     */
    public final int HIDE_MENU = 1;
    public final int SHOW_MENU = 2;

    /**
     * Keys and the task type shared by onActivityCreated, onRefresh, executeTaskInBackground and
     * onBackgroundTaskCompleted.
     */
    public final String QUERY_PARAMS = "query_params";
    public final String OBJ_NOTICE_API = "obj_notice_api";
    public final String OBJ_GIGS_API = "obj_gigs_api";
    public final String TASK_REQUEST_NOTICE = "task_request_offerwall_notice";

    public BackgroundWorker mWorker;
    public NoticeApi mNoticeApi;
    public NoticeResponse mNoticeResponse;

    /**
     * Set by the callback broadcast. A non-empty value makes onResume pass it to the page's
     * setDraw, after which it is reset to empty.
     */
    public String mTaskIdSubmitted = "";

    public WebView mWebView;
    public View mView;
    public PreferenceHelper mSharedPref;

    public String mUrl;
    public Bundle mQueryBundle;
    public String mQuery;

    public TextView mErrorMessage;
    public View mErrorContainer;
    public SwipeRefreshLayout mSwipeContainer;
    /**
     * Set by the refresh broadcast and cleared by the callback broadcast or when onResume reloads.
     */
    public boolean mNeedRefresh;

    public int mStatus = HIDE_MENU;

    /**
     * Updated from the page's "available" value after each load and forwarded to the help page as
     * the "gig" extra.
     */
    public boolean mIsGigsAvailable = false;

    /**
     * A submitted-task broadcast also cancels any pending refresh, so onResume calls setDraw
     * instead of reloading the page.
     */
    public BroadcastReceiver mCallbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.e("mCallbackReceiver:onReceive");
            mTaskIdSubmitted = intent.getStringExtra(SUBMITTED_TASK_ID);
            mNeedRefresh = false;
        }
    };

    public BroadcastReceiver mOfferwallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.e("mOfferwallReceiver:onReceive");
            mNeedRefresh = true;
        }
    };

    /**
     * Decides from mNoticeResponse whether to load the offerwall or show the error panel. The
     * checks run in order: missing response, the is_police flag (ignored in debuggable apps),
     * failed credential, then the enable, VPN and emulator checks. Only a successful load returns
     * early. Every other path falls through to the end, which stops the spinner, shows the error
     * panel and hides the WebView.
     */
    private void loadGigs() {
        boolean isEmulator = false;
        boolean flagNoAds = false;
        boolean gigsVPN = false;

        // True when the host app's ApplicationInfo flags have the FLAG_DEBUGGABLE bit set.
        boolean isDebug = getContext() != null && ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        if (mSwipeContainer != null) {
            mSwipeContainer.setRefreshing(true);
        }

        if (mNoticeResponse == null) {
            mErrorMessage.setText("Date Error");
        } else if (!(isDebug) && mNoticeResponse.is_police) {
            flagNoAds = true;
        } else if (!mNoticeResponse.credential.success) {
            // A failed credential with a message shows that message. An empty message falls back
            // to the generic no-offer text.
            if (!mNoticeResponse.credential.msg.isEmpty()) {
                mErrorMessage.setText(mNoticeResponse.credential.msg);
            } else {
                flagNoAds = true;
            }
        } else {
            mErrorContainer.setVisibility(View.GONE);

            // History and help appear only on the top-level wall, where there is no category link.
            // invalidateOptionsMenu rebuilds the menu through onCreateOptionsMenu.
            if (getActivity() != null) {
                if (mUrl == null) {
                    mStatus = SHOW_MENU;
                    getActivity().invalidateOptionsMenu();
                } else {
                    mStatus = HIDE_MENU;
                    getActivity().invalidateOptionsMenu();
                }
            }

            // Gigs load only when enabled, when Utils.getVpnStatus() returns "none", and when not on an emulator.
            // The return skips the error panel at the end.
            if (getContext() != null && mNoticeResponse.enable.enable_gigs && Utils.getVpnStatus().equals("none")) {
                if (getContext() == null || !EmulatorDetector.isEmulator(getContext())) {
                    HashMap<String, String> params = new HashMap<String, String>();

                    // Without a query the map stays empty, so the category URL is built with no
                    // extra parameters.
                    if (mQuery != null) {
                        params = Utils.queryToHashMap(mQuery);
                    }

                    //handle check url
                    if (mUrl != null && URLUtil.isNetworkUrl(mUrl)) {
                        setUrl(mUrl);
                    } else {
                        setUrl(GigsApi.getCategoryUrl(getContext(), params));
                    }
                    return;
                }
            }

            // Reached when gigs are disabled, the VPN status is not "none", or the device is an
            // emulator. Emulator wins over VPN. For example, with enable_gigs false, status "none"
            // and a real device, flagNoAds is set and error_no_offer is shown.
            if (getContext() != null && EmulatorDetector.isEmulator(getContext())) {
                isEmulator = true;
            } else if (Utils.getVpnStatus().equals("vpn")) {
                gigsVPN = true;
            } else {
                flagNoAds = true;
            }
        }

        // At most one message is set here. When no flag is set, as with a null response or a
        // credential message, the text set earlier stays.
        if (isEmulator) {
            mErrorMessage.setText(R.string.emulator_dialog_message);
        } else if (flagNoAds) {
            mErrorMessage.setText(R.string.error_no_offer);
        } else if (gigsVPN) {
            mErrorMessage.setText(R.string.no_offer_not_allowed_vpn);
        }

        mSwipeContainer.setRefreshing(false);
        mErrorContainer.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);
    }

    /**
     * A null bundle is replaced by an empty one, so getArguments() is non-null in onCreate and
     * onActivityCreated.
     */
    public static OfferwallFragment newInstance(Bundle bundle) {

        if (bundle == null) {
            bundle = new Bundle();
        }

        OfferwallFragment fragment = new OfferwallFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Fills the given intent in place and returns the same instance, so callers may ignore the
     * return value.
     */
    private Intent setupFaqParams(Intent intent) {
        intent.putExtra("page_type", "help_page");
        intent.putExtra("gig", mIsGigsAvailable);
        // The help page is told the current gigs availability and whether Utils.getVpnStatus() returns "vpn".
        intent.putExtra("vpn", (Utils.getVpnStatus().equals("vpn")));

        return intent;
    }

    public boolean canGoBack() {
        return (mWebView != null && mWebView.canGoBack());
    }

    @Override
    public Result executeTaskInBackground(String taskType, Bundle taskData) {
        switch (taskType) {
            case TASK_REQUEST_NOTICE:
                if (taskData == null) {
                    return new Result(Error.EMPTY, null, null);
                }
                HashMap<String, String> params = Utils.queryToHashMap(taskData.getString(QUERY_PARAMS));

                if (params.containsKey("app_key") && !params.get("app_key").isEmpty()
                        && params.containsKey("sub_pubid") && !params.get("sub_pubid").isEmpty()) {
                    return mNoticeApi.request(params);
                } else {
                    return new Result(Error.EMPTY, null, null);
                }
        }

        return super.executeTaskInBackground(taskType, taskData);
    }

    public void goBack() {
        if (mWebView != null) {
            mWebView.goBack();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The NoticeApi is kept in the worker under OBJ_NOTICE_API and reused when present,
        // otherwise created and stored. The cached response is read first so loadGigs has data
        // when only a link is given.
        mWorker = new BackgroundWorker(getActivity());

        mNoticeApi = (NoticeApi) mWorker.get(OBJ_NOTICE_API);
        mNoticeResponse = NoticeApi.getNoticeResponse(getContext());

        if (mNoticeApi == null) {
            mNoticeApi = new NoticeApi(getContext());
            mWorker.put(OBJ_NOTICE_API, mNoticeApi);
        }

        // A non-empty query starts a fresh notice request, whose result replaces the cached
        // response on success.
        if (mQuery != null && !mQuery.isEmpty()) {
            mQueryBundle = new Bundle();
            mQueryBundle.putString(QUERY_PARAMS, mQuery);
            mWorker.executeTask(TASK_REQUEST_NOTICE, mQueryBundle, this);
        } else if (mUrl != null) {
            loadGigs();
        }

        // A gigs_filter_link stored in preferences takes precedence over gigs_link. Containing
        // "ty=3" opens the history page, "ty=faq" opens help, and anything else opens it as a
        // category page. Each branch removes only its own key before starting the activity, so
        // that redirect happens once.
        if (getArguments() != null) {
            String gigsFilterLink = mSharedPref.getString("gigs_filter_link", null);
            String gigsLink = mSharedPref.getString("gigs_link", null);

            //handle redirect click menu bar
            if (gigsFilterLink != null) {
                final Intent intent = new Intent(getContext(), SubActivity.class);

                if (gigsFilterLink.contains("ty=3")) {
                    intent.putExtra("page_type", "history_page");
                    if (gigsLink != null) {
                        intent.putExtra("gigs_link", gigsLink);
                    }
                } else if (gigsFilterLink.contains("ty=faq")) {
                    setupFaqParams(intent);
                } else {
                    intent.putExtra("page_type", "gigs_category_page");
                    intent.putExtra("gigs_cat_link", gigsFilterLink);
                }
                //clear
                mSharedPref.remove("gigs_filter_link");

                startActivity(intent);
            } else if (gigsLink != null) {
                final Intent intent = new Intent(getContext(), SubActivity.class);
                intent.putExtra("page_type", "gigs_item_page");
                intent.putExtra("gigs_filter_link", mUrl);
                intent.putExtra("gigs_link", gigsLink);

                //clear
                mSharedPref.remove("gigs_link");

                startActivity(intent);
            }
        }
    }

    /**
     * Receivers registered here are unregistered in onDetach, so broadcasts arrive only while the
     * fragment is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        LocalBroadcastManager.getInstance(context).registerReceiver(mCallbackReceiver,
                new IntentFilter(CALLBACK_RECEIVER));
        LocalBroadcastManager.getInstance(context).registerReceiver(mOfferwallReceiver,
                new IntentFilter(OFFERWALL_REFRESH_RECEIVER));
    }

    /**
     * Steps back in the WebView history when possible with the spinner on, then returns
     * canGoBack() as read after that call.
     */
    public boolean onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            mSwipeContainer.setRefreshing(true);
        }
        return mWebView.canGoBack();
    }

    /**
     * On success the response is stored and loadGigs runs, returning without reaching the
     * superclass. EMPTY hides the retry button, since a request without the required keys cannot
     * succeed, while other errors show their message. In both failure cases the error panel is
     * shown and the superclass is then called.
     */
    @Override
    public void onBackgroundTaskCompleted(String taskType, Result result) {
        switch (taskType) {
            case TASK_REQUEST_NOTICE:
                if (result != null && result.isSuccess()) {
                    mNoticeResponse = (NoticeResponse) result.getResult();
                    loadGigs();
                    return;
                } else {
                    if (result != null) {
                        if (result.getError() == Error.EMPTY) {
                            mView.findViewById(R.id.retry).setVisibility(View.GONE);
                        } else {
                            mErrorMessage.setText(result.getErrorMessage());
                        }
                    }

                    mErrorContainer.setVisibility(View.VISIBLE);

                    if (mSwipeContainer != null) {
                        mSwipeContainer.setRefreshing(false);
                    }
                }

                break;
        }

        super.onBackgroundTaskCompleted(taskType, result);
    }

    @Override
    public void onClick(View view) {
        // The retry button in the error panel repeats the refresh path.
        if (view.getId() == R.id.retry) {
            onRefresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mQuery comes from "offerwall_params" and mUrl from the category link argument. Together
        // they choose the path in onActivityCreated, onRefresh, the menu and the action bar.
        mSharedPref = new PreferenceHelper(getContext());

        if (getArguments() != null) {
            mQuery = getArguments().getString("offerwall_params");
            mUrl = getArguments().getString(OfferwallFragment.GIGS_CAT_LINK, null);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.offerwall_menu, menu);

        // Every item is hidden first, and only history and help are shown again in the SHOW_MENU
        // state.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }

        if (mStatus == SHOW_MENU) {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getItemId() == R.id.menu_history
                    || menu.getItem(i).getItemId() == R.id.menu_help) {
                    menu.getItem(i).setVisible(true);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_offerwall_webview, container, false);

        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

            if (actionBar != null) {
                // The top-level wall inside OfferwallActivity shows the logo in place of the
                // title. A category page inside SubActivity only hides the title.
                if (mUrl == null && (getActivity() instanceof OfferwallActivity)) {
                    actionBar.setDisplayShowTitleEnabled(false);
                    actionBar.setDisplayShowHomeEnabled(true);
                    actionBar.setIcon(R.drawable.az_logo);
                    actionBar.setDisplayUseLogoEnabled(true);
                } else if (mUrl != null && (getActivity() instanceof SubActivity)) {
                    actionBar.setDisplayShowTitleEnabled(false);
                }
            }
        }

        // These views must be found here, before onViewCreated configures mWebView and loadGigs
        // writes to the error views.
        mErrorContainer = mView.findViewById(R.id.error);
        mErrorMessage = (TextView) mView.findViewById(R.id.error_label);
        mSwipeContainer = (SwipeRefreshLayout) mView.findViewById(R.id.swipeContainer);

        mWebView = (WebView) mView.findViewById(R.id.web);

        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unless the host is SubActivity, a "screenshot_respond_receiver" broadcast with a false
        // result is sent on destroy.
        if (getActivity() != null && !(getActivity() instanceof SubActivity)) {
            Intent intent = new Intent("screenshot_respond_receiver");
            intent.putExtra("screenshot_success_receiver", false);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (getContext() != null) {
            if (mCallbackReceiver != null) {
                LocalBroadcastManager.getInstance(getContext())
                        .unregisterReceiver(mCallbackReceiver);
            }

            if (mOfferwallReceiver != null) {
                LocalBroadcastManager.getInstance(getContext())
                        .unregisterReceiver(mOfferwallReceiver);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home finishes the host activity. History and help set page_type, and the intent starts
        // only when page_type was set, so Home and other items never open SubActivity. The method
        // always returns true.
        final Intent intent = new Intent(getActivity(), SubActivity.class);

        if (id == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else if (id == R.id.menu_history) {
            intent.putExtra("page_type", "history_page");
        } else if (id == R.id.menu_help) {
            setupFaqParams(intent);
        }
        if (intent.hasExtra("page_type")) {
            startActivity(intent);
        }
        return true;
    }

    @Override
    public void onRefresh() {
        // With a link, loadGigs reruns on the current mNoticeResponse without a new request.
        // Otherwise the notice request is repeated with mQueryBundle, which is null when no query
        // was given.
        if (mUrl != null) {
            loadGigs();
        } else {
            mWorker.executeTask(TASK_REQUEST_NOTICE, mQueryBundle, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A submitted task id wins over a pending refresh. The script call is posted to the
        // WebView's queue, and the reload reuses the WebView's current URL through setUrl.
        if (!mTaskIdSubmitted.isEmpty()) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    // Builds a javascript: URL calling setDraw with the id as a quoted string. For
                    // example, id 42 gives javascript:setDraw("42").
                    mWebView.loadUrl(com.android.tools.r8.Utils2.startBuilder("javascript:setDraw(\"")
                            .append(mTaskIdSubmitted).append("\")")
                            .toString());
                    mTaskIdSubmitted = "";
                }
            });
        } else if (mNeedRefresh && mWebView != null) {
            mNeedRefresh = false;

            mSwipeContainer.setRefreshing(true);
            Logger.e("OnRefresh");
            setUrl(mWebView.getUrl());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // JavaScript and DOM storage are enabled because the page relies on evalJS and the "gigs"
        // bridge. Caching is off so that each load fetches the page again.
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebView.setWebViewClient(new GigsCustomWebViewClient(mView, "", OFFERWALL_GIGS_TASK_INIT));
        mWebView.setWebChromeClient(new CustomWebChromeClient());
        mWebView.addJavascriptInterface(new GigsJavascriptInterface(), "gigs");

    }

}
