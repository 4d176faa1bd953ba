/*
 * Drives the navigation drawer menu. A MenuAdapter built in onCreateView holds the items, and the
 * adapter's callbacks either update it directly or go through a BackgroundWorker keyed by the
 * TASK_ ids, whose results come back to onBackgroundTaskCompleted. Events from Update, toggle
 * events from PushNotification and local broadcasts for premium and notice changes also end in
 * adapter rebuilds or refreshes. Static listener slots on PushNotification and Update are claimed
 * in onStart and onResume and cleared in onPause, so only a running fragment receives those
 * events. The adapter must exist before onResume, which reads its item list without a null check.
 */
package mobile9.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile9.market.ggs.R;

import mobile9.activity.MainActivity;
import mobile9.adapter.MenuAdapter;
import mobile9.adapter.model.MenuSettings;
import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.Member;
import mobile9.backend.model.UpdateResponse;
import mobile9.common.Premium;
import mobile9.common.PushNotification;
import mobile9.common.ScreenSize;
import mobile9.common.Update;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Result;
import mobile9.dialog.LoginDialog;

/**
 * Navigation drawer menu. Runs its own background tasks through a BackgroundWorker and receives
 * results back through onBackgroundTaskCompleted. It only registers as a drawer listener while resumed, and
 * the registeredWithActivity flag guards against adding itself twice.
 */
public class MenuFragment extends Fragment implements MenuAdapter.Listener,
    PushNotification.Listener,
    BackgroundWorker.Callbacks,
    MemberBackend.Listener,
    DrawerLayout.DrawerListener,
    Update.Listener {

  /**
   * Task ids passed to backgroundWorker; executeTaskInBackground and onBackgroundTaskCompleted
   * switch on these same strings, so each must stay distinct.
   */
  private static final String TASK_MEMBER_CHANGED = "menu_fragment.member_changed";
  private static final String TASK_UPDATE_SELECTED = "menu_fragment.update_selected";
  private static final String TASK_DATA_SAVING_MODE_CHANGED = "menu_fragment.data_saving_mode_changed";
  private static final String TASK_LOGOUT = "member_backend.logout";

  /**
   * Set in onCreateView, so it is null before the view is first created; some callbacks check for
   * that and others assume it is set.
   */
  private MenuAdapter menuAdapter;
  private Listener listener;

  /**
   * Read once in onCreate; onDrawerClosed stores the preference but does not update this field, so
   * refreshMenu keeps asking the host for a refresh until the fragment is created again.
   */
  private boolean drawerLearned;

  /**
   * True while this fragment is added as a drawer listener on MainActivity; onResume and
   * refreshMenu set it when adding, and onPause clears it when removing.
   */
  public boolean registeredWithActivity = false;

  /**
   * Non-null only from logout() until the TASK_LOGOUT completion dismisses it.
   */
  private ProgressDialog progressDialog;
  private BackgroundWorker backgroundWorker;
  /**
   * Keeps onDownloadFinished from showing a second install dialog while one is open; the dialog's
   * dismiss listener resets it.
   */
  private boolean updateDialogShown;

  /**
   * Rebuilds the visible items. While the drawer is not learned it also asks the host for a
   * refresh, and it adds the fragment back as a drawer listener if onPause removed it.
   */
  public void refreshMenu() {
    menuAdapter.refreshMenu();
    if (!drawerLearned && listener != null) {
      listener.onRefreshRequested();
    }
    //allow this fragment to be the drawer listener again
    if (getActivity() != null && !registeredWithActivity) {
      ((MainActivity) getActivity()).addDrawerListener(this);
      registeredWithActivity = true;
    }
  }

  /**
   * Registered in onAttach for "premium_success" and "notice_completed". When the intent carries
   * an "update_response" JSON string, that string is parsed into the adapter's updateResponse
   * before the refresh; otherwise the menu refreshes with the previous response.
   */
  private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String response = null;
      if (intent.hasExtra("update_response")) {
        response = intent.getStringExtra("update_response");
      }

      if (response != null) {
        menuAdapter.updateResponse =
            App.getGson().fromJson(response, UpdateResponse.class);
        menuAdapter.refreshMenu();
      } else {
        menuAdapter.refreshMenu();
      }
    }
  };

  /**
   * Runs on the worker's background thread. The logout and data-saving cases return a Result that
   * onBackgroundTaskCompleted reads, while the member-changed and selection cases return null and
   * have no completion handling.
   */
  @Override
  public Result executeTaskInBackground(String taskId, Bundle args) {
    switch (taskId) {
      case TASK_MEMBER_CHANGED:
        if (MemberBackend.getMember() != null) {
          // Links are reloaded only when a member is present after the change.
          LinksBackend.getInstance().loadLinks(null);
        }
        break;
      case TASK_LOGOUT:
        // After a successful logout the family filter is turned back on, matching the
        // setFamilyFilterState(true) call made when the task finishes.
        Result r = MemberBackend.clearMember();
        if (r.isSuccess()) {
          SharedPreferences prefs = Premium.preferences;
          if (prefs != null) {
            prefs.edit().putBoolean("family_filter", true).apply();
          }
        }
        return r;
      case TASK_UPDATE_SELECTED:
        // Receives the bundle built in onItemSelected, which carries the "menu_id" key.
        menuAdapter.selectMenu(args);
        break;
      case TASK_DATA_SAVING_MODE_CHANGED:
        // The switch is stored as 1 for enabled and 0 for disabled, and a missing key counts as
        // disabled.
        ScreenSize.saveDataSavingMode(
            args.getBoolean("enabled", false)
                ? 1
                : 0
        );
        // Echoes args as the result extras, so the completion handler reads back the same
        // "enabled" flag.
        return new Result(null, args);
    }
    return null;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Every executeTask call in this class uses the worker created here.
    backgroundWorker = new BackgroundWorker(getActivity());
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Hosts that do not implement Listener are accepted, and each use of listener checks for null.
    if (context instanceof Listener) {
      listener = (Listener) context;
    }
    if (getContext() != null) {
      // The same receiver is registered under two actions, and the single unregisterReceiver in
      // onDetach removes both registrations.
      LocalBroadcastManager.getInstance(getContext())
          .registerReceiver(updateReceiver, new IntentFilter("premium_success"));
      LocalBroadcastManager.getInstance(getContext())
          .registerReceiver(updateReceiver, new IntentFilter("notice_completed"));
    }
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // Defaults to false, so on a fresh install refreshMenu asks the host for a refresh.
    drawerLearned = sp.getBoolean("navigation_drawer_learned", false);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_menu, container, false);

    RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
    list.setLayoutManager(new LinearLayoutManager(getContext()));

    // The adapter reports user actions back to this fragment through the MenuAdapter.Listener
    // methods.
    menuAdapter = new MenuAdapter(getContext(), this);
    list.setAdapter(menuAdapter);

    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Clears the items, unregisters the adapter's own network receiver, and detaches the adapter
    // and the static MemberBackend listener slot from this fragment.
    if (menuAdapter != null) {
      menuAdapter.items.clear();
      BroadcastReceiver receiver = menuAdapter.networkReceiver;
      if (receiver != null) {
        menuAdapter.context.unregisterReceiver(receiver);
      }
      menuAdapter.listener = null;
      MemberBackend.listener = null;
    }
    // Cancels each task id this fragment may have started.
    BackgroundWorker bw = backgroundWorker;
    if (bw != null) {
      bw.cancel(TASK_DATA_SAVING_MODE_CHANGED);
      bw.cancel(TASK_MEMBER_CHANGED);
      bw.cancel(TASK_LOGOUT);
      bw.cancel(TASK_UPDATE_SELECTED);
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
    if (getContext() != null) {
      LocalBroadcastManager.getInstance(getContext())
          .unregisterReceiver(updateReceiver);
    }
  }

  @Override
  public void onDrawerClosed(View drawerView) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
    // Only the preference is written; drawerLearned picks it up the next time onCreate runs.
    sp.edit().putBoolean("navigation_drawer_learned", true).apply();
  }

  @Override
  public void onDrawerOpened(View drawerView) {
    menuAdapter.refreshCover();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Releases the static listener slots claimed in onStart and onResume.
    PushNotification.setListener(null);
    if (getActivity() != null) {
      registeredWithActivity = false;
      ((MainActivity) getActivity()).removeDrawerListener(this);
    }
    Update.listener = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    // These are also set in onStart; setting them here restores them after an onPause that cleared
    // them.
    PushNotification.setListener(this);
    Update.listener = this;
    // An empty item list is rebuilt with state 0, the same value onUpdateState uses when there is no
    // upgrade and ready is false.
    if (menuAdapter.items.size() == 0) {
      menuAdapter.rebuildItems(0);
    }
    // The flag is set together with the add, so refreshMenu sees it and does not add the listener
    // a second time.
    if (getActivity() != null && !registeredWithActivity) {
      registeredWithActivity = true;
      ((MainActivity) getActivity()).addDrawerListener(this);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    PushNotification.setListener(this);
    Update.listener = this;
  }

  @Override
  public void onCopyrightClicked() {

  }

  @Override
  public void onEnabledChanged(boolean enabled) {
    if (menuAdapter != null) {
      MenuSettings pushNotificationItem = menuAdapter.pushSettings;
      if (pushNotificationItem != null) {
        // Re-enables the switch and sets it to the state PushNotification reports, not to the
        // user's tap.
        pushNotificationItem.setSwitchEnabled(true);
        menuAdapter.pushSettings.setSwitchChecked(enabled);
      }
    }
  }

  @Override
  public void onFamilyFilterChanged(final boolean enabled) {
    // Granted or requiresRefresh applies the new filter value and stores it, and requiresRefresh
    // also reloads links in the background. A refusal sets the switch back: for example, a denied
    // request to turn the filter off leaves it shown as on.
    Premium.requirePremium(getActivity(), enabled, new Premium.Callback() {
      @Override
      public void onResult(boolean granted, boolean requiresRefresh,
          boolean preferGooglePlay) {
        if (granted || requiresRefresh) {
          menuAdapter.setFamilyFilterState(enabled);
          SharedPreferences prefs = Premium.preferences;
          if (prefs != null) {
            prefs.edit().putBoolean("family_filter", enabled).apply();
          }
          if (requiresRefresh) {
            backgroundWorker.executeTask(TASK_MEMBER_CHANGED, null, MenuFragment.this);
          }
        } else {
          menuAdapter.setFamilyFilterState(!enabled);
        }
      }
    });
  }

  @Override
  public void onDataSavingChanged(boolean isSelected) {
    // The switch is re-enabled and checked only when the background save completes.
    Bundle args = new Bundle();
    args.putBoolean("enabled", isSelected);
    backgroundWorker.executeTask(TASK_DATA_SAVING_MODE_CHANGED, args, this);
  }

  @Override
  public void onMemberChanged(Member member) {
  }

  @Override
  public void onUpdateState(boolean isUpgrade, boolean ready) {
    // isUpgrade takes priority over ready: (true, any) gives 2, (false, true) gives 1, and (false,
    // false) gives 0. These are the states that rebuildItems and applyState take.
    final int state = isUpgrade ? 2 :
        ready ? 1 : 0;

    // applyState runs at once when already on the main thread and is posted there otherwise,
    // because it rebuilds views and may show a dialog.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      applyState(state);
    } else {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          applyState(state);
        }
      });
    }
  }

  @Override
  public void onBackgroundTaskCompleted(String taskId, Result result) {
    switch (taskId) {
      case TASK_DATA_SAVING_MODE_CHANGED:
        // The flag comes from the args echoed back by the background task.
        boolean enabled = result.extras.getBoolean("enabled");
        MenuSettings dataSavingItem = menuAdapter.dataSavingSettings;
        if (dataSavingItem != null) {
          dataSavingItem.setSwitchEnabled(true);
          menuAdapter.dataSavingSettings.setSwitchChecked(enabled);
        }
        break;
      case TASK_LOGOUT:
        // The dialog from logout() is dismissed before either outcome is reported, and the
        // reference is cleared so a later logout creates a new one.
        progressDialog.dismiss();
        progressDialog = null;
        if (result.isSuccess()) {
          MainActivity activity = (MainActivity) getActivity();
          if (activity != null) {
            // On success the activity is told the apk version changed, and the switch shows the
            // family filter as on, matching the preference written in the background task.
            activity.onApkVersionChanged();
          }
          menuAdapter.setFamilyFilterState(true);
          Toast.makeText(getContext(), R.string.you_are_log_out,
              Toast.LENGTH_SHORT).show();
        } else {
          // On failure, "try again" calls logout() again, which shows a fresh progress dialog and
          // queues the task again.
          new AlertDialog.Builder(getContext())
              .setMessage(R.string.fail_log_out)
              .setPositiveButton(R.string.try_again,
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      logout();
                    }
                  })
              .setNegativeButton(R.string.cancel, null).show();
        }
        break;
    }
  }

  @Override
  public void onItemSelected(String menuId, boolean userInteraction) {
    // Only selections made without user interaction are sent back to the adapter through the
    // worker. The host listener is told of both kinds.
    if (!userInteraction) {
      Bundle args = new Bundle();
      args.putString("menu_id", menuId);
      backgroundWorker.executeTask(TASK_UPDATE_SELECTED, args, this);
    }
    if (listener != null) {
      listener.onMenuItemSelected(menuId, userInteraction);
    }
  }

  @Override
  public void onLoginResult(boolean loggedIn, boolean changed) {
    if (menuAdapter != null) {
      // checked is true when the two flags match: (true, true) and (false, false) check the
      // switch, while (true, false) and (false, true) uncheck it. onPreferGooglePlayChanged passes
      // loggedIn as true, so there checked equals the requested value.
      boolean checked = changed == loggedIn;
      MenuSettings preferGooglePlayItem = menuAdapter.preferGooglePlaySettings;
      if (preferGooglePlayItem != null) {
        preferGooglePlayItem.setSwitchEnabled(true);
        menuAdapter.preferGooglePlaySettings.setSwitchChecked(checked);
      }
    }
  }

  @Override
  public void onProgress(int totalSize, int currentIteration, boolean indeterminate) {
    // Progress reaches the adapter only when indeterminate is true.
    if (menuAdapter != null && indeterminate) {
      menuAdapter.setProgress(totalSize, currentIteration);
    }
  }

  @Override
  public void onDownloadFinished(boolean success, boolean cancelled) {
    // A cancelled download clears the progress. If it also reports success, the update is started
    // with the true flag and no install dialog is shown.
    if (cancelled) {
      menuAdapter.setProgress(0, 0);
      if (success) {
        Update.startUpdate(getContext(), null, true);
      }
    } else if (success) {
      if (menuAdapter != null) {
        // At most one install dialog is open at a time, and the items are rebuilt with state 1,
        // the ready state from onUpdateState.
        if (!updateDialogShown) {
          updateDialogShown = true;
          menuAdapter.rebuildItems(1);
          new AlertDialog.Builder(getContext())
              .setMessage(R.string.new_version_ready)
              .setPositiveButton(R.string.file_handler_install,
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      Update.startUpdate(getContext(), null, false);
                    }
                  })
              .setNegativeButton(android.R.string.cancel, null)
              .setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                  updateDialogShown = false;
                }
              })
              .show();
        }
      }
    }
  }

  /**
   * Rebuilds the menu for the given state, and for state 2 also counts upgrade prompts in
   * preferences.
   */
  private void applyState(int state) {

    if (menuAdapter != null) {
      menuAdapter.rebuildItems(state);
    }

    if (state == 2) {

      final String KEY_PROMPT_UPGRADE_COUNT = "prompt_upgrade_count";

      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
      int count = sp.getInt(KEY_PROMPT_UPGRADE_COUNT, 0);

      // The prompt shows when the stored count is a multiple of 5. Counts 0, 5 and 10 show it, so
      // the first state-2 call and every fifth one after it prompt.
      if (count % 5 == 0) {
        new AlertDialog.Builder(getContext())
            .setMessage(R.string.upgrade_to_deco)
            .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // A host refresh is requested only when the adapter reports that the update
                // started.
                if (menuAdapter != null && menuAdapter.startUpdate() && listener != null) {
                  listener.onRefreshRequested();
                }
              }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
      }
      // The count goes up on every state-2 call, whether or not the prompt was shown.
      sp.edit().putInt(KEY_PROMPT_UPGRADE_COUNT, count + 1).apply();
    }
  }

  @Override
  public void onDrawerSlide(View drawerView, float slideOffset) {
  }

  @Override
  public void onDrawerStateChanged(int newState) {
  }

  /**
   * Implemented by the hosting context to receive menu selections and refresh requests; it is
   * picked up in onAttach.
   */
  public interface Listener {
    void onMenuItemSelected(String id, boolean isAutomatic);

    void onRefreshRequested();
  }

  @Override
  public void onPushNotificationChanged(boolean enabled) {
    // Does nothing until PushNotification has finished initialising and has subscribed tags. After
    // that, each toggle runs EnableTask on the shared AsyncTask thread pool.
    if (PushNotification.initDone && PushNotification.subscribedTags != null) {
      AsyncTask<Void, Void, Void> task = new PushNotification.EnableTask(enabled);
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  @Override
  public void onDropdownClicked(View view) {
    // A synced member gets a popup with a single logout item, id 2. Anyone else gets the login
    // dialog, and a login that ends logged in reloads links in the background.
    if (MemberBackend.synced) {
      PopupMenu popup = new PopupMenu(getActivity(), view);
      Menu menu = popup.getMenu();
      menu.add(Menu.NONE, 2, Menu.NONE, R.string.logout);
      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          // The logout item is handled only while a host listener is attached; otherwise the click
          // returns false.
          if (listener != null) {
            switch (item.getItemId()) {
              case 2:
                confirmLogout();
                return true;
            }
          }
          return false;
        }
      });
      popup.show();
    } else {
      LoginDialog loginDialog = new LoginDialog();
      loginDialog.listener = new LoginDialog.Listener() {
        @Override
        public void onClosed(boolean isLoggedIn, boolean wasLoggedIn) {
          if (isLoggedIn) {
            backgroundWorker.executeTask(TASK_MEMBER_CHANGED, null, MenuFragment.this);
          }
        }

        @Override
        public void onLoggedIn() {
          MenuAdapter.ensureBackendListener();
        }
      };
      loginDialog.show(getFragmentManager(), null);
    }
  }

  @Override
  public void onPreferGooglePlayChanged(final boolean preferGooglePlay) {
    final FragmentActivity activity = getActivity();

    // Login is required only when the member is not synced and the apk version is anything other
    // than "mobile9". The LoginListener then carries the requested value through the login.
    boolean loginRequired = !MemberBackend.synced &&
        !LinksBackend.getApkVersion().equals("mobile9");

    if (loginRequired) {
      LoginDialog loginDialog = new LoginDialog();
      loginDialog.listener = new MemberBackend.LoginListener(preferGooglePlay, this);
      loginDialog.show(activity.getSupportFragmentManager(), null);
      Toast.makeText(activity, R.string.login_before_change_setting, Toast.LENGTH_LONG).show();
    } else {
      // When no login is needed, the preference is saved at once and the switch is updated as if
      // logged in.
      MemberBackend.setPreferGooglePlay(preferGooglePlay);
      onLoginResult(true, preferGooglePlay);
    }
  }

  private void logout() {
    MenuAdapter.ensureBackendListener();
    progressDialog =
        new ProgressDialog(getContext(), R.style.AppTheme_Dialog);
    progressDialog.setMessage(ScreenSize
        .getString(R.string.logging_out));
    progressDialog.setIndeterminate(true);
    // The dialog cannot be cancelled, so it stays up until onBackgroundTaskCompleted dismisses it.
    progressDialog.setCancelable(false);
    progressDialog.show();
    // The result reaches onBackgroundTaskCompleted, which dismisses this dialog and reports
    // success or failure.
    backgroundWorker.executeTask(TASK_LOGOUT, null, this);
  }

  private void confirmLogout() {
    // Skips the confirmation when the activity is gone or finishing.
    if (getActivity() != null && !getActivity().isFinishing()) {
      new AlertDialog.Builder(getContext())
          .setMessage(R.string.confirm_log_out)
          .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              logout();
            }
          })
          .setNegativeButton(R.string.no, null)
          .show();
    }
  }
}
