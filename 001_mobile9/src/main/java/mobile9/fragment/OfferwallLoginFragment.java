/*
 * Shows a login prompt whose button opens LoginDialog. When the dialog closes with the user logged
 * in, a BackgroundWorker task reloads links for the member. The click listener is attached in
 * onResume and removed in onPause, so the button reacts only while the fragment is resumed, and
 * the options menu's search item is hidden on this screen.
 */
package mobile9.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mobile9.market.ggs.R;

import mobile9.adapter.MenuAdapter;
import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.core.BackgroundWorker;
import mobile9.core.Result;
import mobile9.dialog.LoginDialog;

public class OfferwallLoginFragment extends Fragment
    implements View.OnClickListener, BackgroundWorker.Callbacks {
  private static final String TASK_MEMBER_CHANGED = "offerwall_login_fragment.member_changed";

  private Button loginButton;
  private BackgroundWorker backgroundWorker;

  /**
   * Creates the fragment with an empty argument bundle; no arguments are read back.
   */
  public static OfferwallLoginFragment newInstance() {
    Bundle args = new Bundle();
    OfferwallLoginFragment fragment = new OfferwallLoginFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Runs on the worker thread and always returns null, so there is nothing for
   * onBackgroundTaskCompleted to handle.
   */
  @Override
  public Result executeTaskInBackground(String taskId, Bundle args) {
    switch (taskId) {
      case TASK_MEMBER_CHANGED:
        if (MemberBackend.getMember() != null) {
          //reload links
          LinksBackend.getInstance().loadLinks(null);
        }
        break;
    }
    return null;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The worker is created only when an activity is present; the login callback uses it without a
    // check.
    if (getActivity() != null) {
      backgroundWorker = new BackgroundWorker(getActivity());
    }
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.login) {
      LoginDialog loginDialog = new LoginDialog();
      loginDialog.listener = new LoginDialog.Listener() {
        @Override
        public void onClosed(boolean isLoggedIn, boolean wasLoggedIn) {
          // Links are reloaded only when the dialog closes with the user logged in.
          if (isLoggedIn) {
            backgroundWorker.executeTask(TASK_MEMBER_CHANGED, null, OfferwallLoginFragment.this);
          }
        }

        @Override
        public void onLoggedIn() {
          MenuAdapter.ensureBackendListener();
        }
      };
      FragmentManager fragmentManager = getFragmentManager();
      // The dialog is shown only when a fragment manager is available, which is not the case once
      // the fragment is detached.
      if (fragmentManager != null) {
        loginDialog.show(fragmentManager, null);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needed so that onPrepareOptionsMenu is called for this fragment.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View v = inflater.inflate(R.layout.fragment_offerwall_login, container, false);
    loginButton = (Button) v.findViewById(R.id.login);
    return v;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    BackgroundWorker bw = backgroundWorker;
    // Cancels the reload task, if one was started.
    if (bw != null) {
      bw.cancel(TASK_MEMBER_CHANGED);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    loginButton.setOnClickListener(null);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Hides the search action while this screen is shown; the menu is expected to contain that
    // item.
    menu.findItem(R.id.search).setVisible(false);
  }

  @Override
  public void onResume() {
    super.onResume();
    loginButton.setOnClickListener(this);
  }

  @Override
  public void onBackgroundTaskCompleted(String taskId, Result result) {
    //Nothing to do here.
  }
}
