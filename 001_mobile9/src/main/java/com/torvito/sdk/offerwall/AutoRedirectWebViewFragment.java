/*
 * Shows a series of pages picked by the backend in a WebView and times how long each one stays
 * open before asking the backend to verify it. onActivityCreated requests the first page on a
 * BackgroundWorker. Each finished get or verify task returns a response whose page_info gives the
 * next URL and its minimum watch time. startCountDown loads that URL, and onPageFinished starts
 * UpdateTimerRunnable, which ticks once a second on the main looper and sends the verify task when
 * the minimum is reached. A touch on the WebView makes the next page wait for a floating button
 * click, and pause and resume stop and restart the ticking.
 */
package com.torvito.sdk.offerwall;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.torvito.sdk.R;
import com.torvito.sdk.backend.GigsApi;
import com.torvito.sdk.backend.model.AutoRedirectGigsResponse;
import com.torvito.sdk.backend.model.YoutubeVideoInfo;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.core.Result;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Locale;

public class AutoRedirectWebViewFragment extends ExtendWebViewFragment implements
    BackgroundWorker.Callbacks, View.OnTouchListener {

  /**
   * Kept so pageNotAvailable can tell whether a dialog is already showing and not stack a second
   * one.
   */
  public AlertDialog mNoPageDialog;
  public UpdateTimerRunnable mUpdateRunnable;
  public static final String TASK_GET_REDIRECT_PAGE = "gigs_backend.getRedirectPage";
  public static final String TASK_VERIFIED_REDIRECT_PAGE = "gigs_backend.verifyRedirectPage";
  public static final String TASK_INIT = "autoRedirectWebview_fragment.init";
  /**
   * Set by any ACTION_DOWN on the WebView and cleared by startCountDown and pageNotAvailable; it
   * decides whether the next successful response loads its page at once or waits for a button
   * click.
   */
  public boolean mIsTouch;
  public View mView;
  /**
   * Counts seconds already spent on the page, not seconds remaining. 0 means a countdown is armed
   * but not yet ticking, and -1 makes the runnable do nothing.
   */
  public int mTimeLeft;
  public int mMinSuftPageTime;
  public boolean mIsPause;
  public Handler mHandler;
  public AutoRedirectGigsResponse mResponse;
  public FloatingActionButton mFab;
  public TextView mFabCountDown;
  public ProgressBar mFabProgess;
  /**
   * Records an unsuccessful response that arrived after a touch, so the next button click shows
   * the dialog instead of starting a countdown.
   */
  public boolean mIsNoPageAvailable;
  public ActionBar mActionBar;
  public BackgroundWorker mWorker;
  public GigsApi mGigsBackend;
  /**
   * Key under which the GigsApi instance is stored in the worker, so an existing instance is
   * reused rather than built again.
   */
  public static final String OBJ_GIGS_BACKEND = "gigs_backend.getPage";
  public WebView mWebView;

  public static AutoRedirectWebViewFragment newInstance(Bundle args) {
    AutoRedirectWebViewFragment fragment = new AutoRedirectWebViewFragment();
    // A null args becomes an empty Bundle, so getArguments is non-null when is_featured is read
    // later.
    if (args == null) {
      args = new Bundle();
    }
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Counts the seconds spent on the page and verifies it once the minimum time is reached.
   */
  class UpdateTimerRunnable implements Runnable {
    @Override
    public void run() {
      if (!mIsPause && mTimeLeft != -1) {
        // With min_watch_time 30, the first run raises mTimeLeft from 0 to 1 and shows "29s". The
        // run that takes it to 30 shows "0s", and the next run sends the verify task. That run
        // does not repost itself, so ticking stops until a new page finishes loading.
        if (mTimeLeft >= mMinSuftPageTime) {
          mFab.setImageResource(R.drawable.ic_next);
          mFabCountDown.setVisibility(View.INVISIBLE);
          mFabProgess.setVisibility(View.VISIBLE);
          Bundle bundle = new Bundle();
          bundle.putString("tid", mResponse.gid);
          bundle.putInt("ts", mResponse.ts);
          mWorker.executeNewTask(TASK_VERIFIED_REDIRECT_PAGE, bundle,
              AutoRedirectWebViewFragment.this);
        } else {
          mTimeLeft++;
          // The label shows seconds still needed, computed from the elapsed count.
          mFabCountDown.setText(String.format(Locale.US, "%ds", mMinSuftPageTime - mTimeLeft));
          mHandler.postDelayed(this, 1000);
        }
      }
    }
  }

  /**
   * Start count down.
   */
  private void startCountDown() {
    // Touches are counted afresh for each page.
    mIsTouch = false;
    YoutubeVideoInfo info = mResponse.page_info;
    mMinSuftPageTime = info.min_watch_time;
    // The 0 here is the marker that lets onPageFinished start the timer for this page.
    mTimeLeft = 0;
    setUrl(info.url);

    // While the countdown runs, the button is grey and cannot be clicked, and its icon is cleared
    // so the countdown text shows.
    mFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.text_grey)));
    mFab.setClickable(false);
    mFabCountDown.setVisibility(View.VISIBLE);
    mFab.setImageResource(0);
  }

  @Override
  public Result executeTaskInBackground(String taskIdentify, Bundle bundle) {

    Bundle args = bundle;
    if (args == null) {
      args = new Bundle();
    }

    if (getArguments() != null) {
      // Each task bundle carries the fragment's is_featured flag, false when it is absent.
      args.putBoolean("is_featured",
          getArguments().getBoolean("is_featured", false));
    }

    switch (taskIdentify) {
      case TASK_GET_REDIRECT_PAGE:
        return mGigsBackend.getRedirectPage(args);

      case TASK_VERIFIED_REDIRECT_PAGE:
        return mGigsBackend.verifyRedirectPage(args);

      default:
        // Identifiers other than the two gig tasks go to the superclass.
        return super.executeTaskInBackground(taskIdentify, args);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    AppCompatActivity activity = ((AppCompatActivity) getActivity());
    if (activity != null) {
      mActionBar = activity.getSupportActionBar();
      if (mActionBar != null) {
        mActionBar.setTitle("");
        mActionBar.setSubtitle("");
        mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary)));
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
      }
    }

    // The worker is built once per fragment instance.
    if (mWorker == null) {
      mWorker = new BackgroundWorker(getActivity());
      mGigsBackend = (GigsApi) mWorker.get(OBJ_GIGS_BACKEND);
      if (mGigsBackend == null) {
        mGigsBackend = new GigsApi(getContext());
        mWorker.put(OBJ_GIGS_BACKEND, mGigsBackend);
      }
    }

    // The first request passes a null bundle, which executeTaskInBackground replaces with an empty
    // one.
    mWorker.executeNewTask(TASK_GET_REDIRECT_PAGE, null, this);
  }


  @SuppressLint("RestrictedApi")
  @Override
  public void onBackgroundTaskCompleted(String taskIdentify, Result result) {
    super.onBackgroundTaskCompleted(taskIdentify, result);

    switch (taskIdentify) {
      // Both tasks share one path because a verify response also carries the next page to show.
      case TASK_VERIFIED_REDIRECT_PAGE:
      case TASK_GET_REDIRECT_PAGE:
        // A failed task result changes nothing on screen.
        if (result.isSuccess()) {
          mResponse = (AutoRedirectGigsResponse) result.getResult();
          if (mResponse.success) {
            mFab.setVisibility(View.VISIBLE);
            // After a touch the page is not loaded automatically. -1 halts the runnable, and the
            // button turns clickable and primary-coloured so a click calls startCountDown.
            if (mIsTouch) {
              mTimeLeft   = -1;
              mFab.setClickable(true);
              mFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.primary)));
              mFabProgess.setVisibility(View.INVISIBLE);
            } else {
              startCountDown();
            }
          } else {
            // An unsuccessful response hides the button. Without a touch the dialog appears now;
            // otherwise it is deferred to the next button click.
            mFab.setVisibility(View.GONE);
            mFabProgess.setVisibility(View.INVISIBLE);
            if (!mIsTouch) {
              pageNotAvailable();
            } else {
              mIsNoPageAvailable = true;
            }
          }
        }
        break;

      default:
        break;
    }
  }

  @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    mView = inflater.inflate(R.layout.fragment_auto_redirect_webview, container, false);
    mWebView = (WebView) mView.findViewById(R.id.web);
    // Records touches through onTouch so the next response can tell the user interacted with the
    // page.
    mWebView.setOnTouchListener(this);
    mFab = (FloatingActionButton) mView.findViewById(R.id.fab);
    mFab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mIsNoPageAvailable) {
          pageNotAvailable();
          mIsNoPageAvailable = false;
        } else {
          startCountDown();
        }
      }
    });
    mFabCountDown = (TextView) mView.findViewById(R.id.fab_countdown);
    mFabProgess  = (ProgressBar) mView.findViewById(R.id.fab_progress);
    // Tints the spinner shown on the button while a request is in flight.
    mFabProgess.getIndeterminateDrawable().setColorFilter(getResources()
        .getColor(R.color.primary), PorterDuff.Mode.SRC_IN);
    return mView;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops the pending tick; mIsPause also makes any run that still fires do nothing.
    mIsPause = true;
    if (mHandler != null && mUpdateRunnable != null) {
      mHandler.removeCallbacks(mUpdateRunnable);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    mIsPause = false;
    if (mHandler != null && mUpdateRunnable != null) {
      // Restarts ticking at once on resume, using the runnable from the last page load.
      mHandler.postDelayed(mUpdateRunnable, 0);
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Only ACTION_DOWN counts. Returning false lets the WebView still handle the event, so
    // scrolling and clicks keep working.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      mIsTouch = true;
    }
    return false;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    mWebView.setWebViewClient(new AutoRedirectCustomWebViewClient(mView, mUrl, TASK_INIT));
    // Exposes the interface to page scripts under the name "webview".
    mWebView.addJavascriptInterface(new AutoRedirectWebViewJavascriptInterface(), "webview");
  }

  public void pageNotAvailable() {
    // The dialog is built only while the activity is alive and no earlier dialog is showing.
    if (getActivity() != null && !getActivity().isFinishing()) {
      if (mNoPageDialog == null || !mNoPageDialog.isShowing()) {
        mNoPageDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
            android.R.style.Theme_Dialog))
            .setCancelable(false)
            .setMessage(R.string.no_page_retry)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

              public void onClick(DialogInterface dialog, int which) {
                // The dialog cannot be cancelled, so OK, which closes the host activity, is the
                // only way out.
                getActivity().finish();
              }
            }).show();
      }
    }
    // Cleared even when no dialog was built.
    mIsTouch = false;
  }

  /**
   * Javascript interface for this web view.
   */
  private class AutoRedirectWebViewJavascriptInterface extends
      ExtendWebViewFragment.CustomJavascriptInterface {
  }

  /**
   * Web view client that blocks link navigation and starts the timer once a page has loaded.
   */
  public class AutoRedirectCustomWebViewClient extends CustomWebViewClient {

    public AutoRedirectCustomWebViewClient(View view, String url, String initTask) {
      super(view, url, initTask);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // The superclass result is discarded. Returning true stops the WebView from loading the
      // clicked URL itself.
      super.shouldOverrideUrlLoading(view, url);
      return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // The blank page's title is skipped, and only a real page title is shown.
      if (mActionBar != null && !view.getTitle().equals("about:blank")) {
        mActionBar.setTitle(view.getTitle());
        // mTimeLeft is 0 only before the first tick, so a second load or redirect of the same page
        // does not start a second timer. A new Handler and runnable are made for each page.
        if (mTimeLeft == 0) {
          mHandler = new Handler(Looper.getMainLooper());
          mUpdateRunnable = new UpdateTimerRunnable();
          mHandler.postDelayed(mUpdateRunnable, 0);
          mFabProgess.setVisibility(View.INVISIBLE);
        }
      }
    }
  }
}
