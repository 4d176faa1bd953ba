package com.torvito.sdk.offerwall;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.torvito.sdk.Offerwall;
import com.torvito.sdk.R;
import com.torvito.sdk.backend.GigsApi;

/**
 * Second-level offerwall screen: shows the page named by the "page_type" extra in one fragment,
 * built from the intent's extras.
 */
public class SubActivity extends AppCompatActivity {

  public static final String PAGE_TYPE = "page_type";
  public static final String TAG = "sub_fragment_tag";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_offerwall);

    Window window = getWindow();
    if (window != null) {
      // FLAG_SECURE keeps this window out of screenshots and screen recordings.
      window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
          WindowManager.LayoutParams.FLAG_SECURE);
    }

    // A recreated activity keeps the fragment the manager restored.
    if (savedInstanceState != null) {
      return;
    }

    // The page keys are added to a copy, so the intent's own extras stay as they came.
    Bundle args = new Bundle();
    if (getIntent().getExtras() != null) {
      args.putAll(getIntent().getExtras());
    }
    // Without a page_type the switch falls to default and the activity finishes.
    String pageType = args.getString(PAGE_TYPE, "");
    Fragment fragment = null;
    switch (pageType) {
      case "image_viewer_page":
        // The image is shown by loading image_url in the web view fragment.
        args.putString(WebviewFragment.WEBVIEW_URL, args.getString("image_url"));
        fragment = WebviewFragment.newInstance(args);
        break;

      case "auto_redirect_page":
        fragment = AutoRedirectWebViewFragment.newInstance(args);
        break;

      case "other_page":
        fragment = WebviewFragment.newInstance(args);
        break;

      case "gigs_item_page":
        args.putString(OfferwallFragment.GIGS_CAT_LINK, args.getString("gigs_link"));
        fragment = OfferwallFragment.newInstance(args);
        // The list the item was opened from goes with a screenshot request.
        ((OfferwallFragment) fragment).mGigsFilterUrl = args.getString("gigs_filter_link");
        break;

      case "gigs_category_page":
        fragment = OfferwallFragment.newInstance(args);
        break;

      case "history_page":
        String historyUrl = GigsApi.setupUrl(this, GigsApi.getHistoryUrl() + "&", Offerwall.getParams(this));
        args.putString(OfferwallFragment.GIGS_CAT_LINK, historyUrl);
        fragment = OfferwallFragment.newInstance(args);
        // A pending gig link opens over the history list.
        if (args.getString("gigs_link") != null) {
          // A second SubActivity opens on top while this one still adds the history list below.
          // Back from the gig therefore lands on the history list, whose url is passed as the
          // filter link.
          Intent intent = new Intent(this, SubActivity.class);
          intent.putExtra(PAGE_TYPE, "gigs_item_page");
          intent.putExtra("gigs_filter_link", historyUrl);
          intent.putExtra("gigs_link", args.getString("gigs_link"));
          startActivity(intent);
        }
        break;

      case "help_page":
        // Missing gig or vpn flags are sent as 0, e.g. gig=1&vpn=0 when only gig is true.
        args.putString(WebviewFragment.WEBVIEW_URL, GigsApi.getFaqUrl()
            + "&gig=" + (args.getBoolean("gig", false) ? 1 : 0)
            + "&vpn=" + (args.getBoolean("vpn", false) ? 1 : 0));
        fragment = WebviewFragment.newInstance(args);
        break;

      default:
        // No page to show.
        finish();
        return;
    }

    // The fragment is set here, because every case either creates one or returns.
    getSupportFragmentManager().beginTransaction()
        .add(R.id.fragment_placeholder, fragment, TAG)
        .commit();
  }

  @Override
  public void onBackPressed() {
    Fragment f = getSupportFragmentManager().findFragmentByTag(TAG);
    // An offerwall page goes back in its own history first.
    if (f instanceof OfferwallFragment && ((OfferwallFragment) f).canGoBack()) {
      ((OfferwallFragment) f).goBack();
      return;
    }
    super.onBackPressed();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The Up arrow closes the screen instead of walking back through the page history.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
