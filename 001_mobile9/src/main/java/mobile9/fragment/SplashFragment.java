/*
 * Runs the startup load behind a splash screen and reports to the host activity through
 * Listener.onLoadComplete. The background task fetches the notice and loads links. On success it
 * prepares storage directories when write permission is held, records whether a member row exists,
 * reads or seeds the prefer_google_play setting, and notes whether a data-saving choice is still
 * needed. The loading and loadFinished flags let onStart choose between starting a load, reporting
 * completion again, or waiting while a load or the data-saving dialog is pending. A failure swaps
 * the spinner for an error message and a retry button.
 */
package mobile9.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.mobile9.market.ggs.R;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.LinksResponse;
import mobile9.common.FileManager;
import mobile9.common.ScreenSize;
import mobile9.common.Update;
import mobile9.core.BackgroundWorker;
import mobile9.core.Result;
import mobile9.database.MemberTable;
import mobile9.database.SettingsTable;

public class SplashFragment extends Fragment implements View.OnClickListener, BackgroundWorker.Callbacks {

    /**
     * Set only when the host context implements Listener; cleared in onDetach.
     */
    public Listener listener;

    public BackgroundWorker backgroundWorker;

    public ProgressBar loadingIndicator;
    public View errorView;
    public TextView errorLabel;
    public Button retryButton;

    /**
     * True from startLoading until a result arrives, and again while the data-saving dialog waits
     * for a choice.
     */
    public boolean loading;
    /**
     * Set once loading and any data-saving choice are done, so a later onStart just reports
     * completion.
     */
    public boolean loadFinished;
    /**
     * Written by the background task and read when it completes.
     */
    public boolean showDataSavingPrompt;

    /**
     * Static accessor for the listener field.
     */
    public static Listener getListener(SplashFragment fragment) {
        return fragment.listener;
    }

    @Override
    public Result executeTaskInBackground(String key, Bundle params) {
        if (key.equals("links_backend.get_items")) {

            Update.fetchNotice(getContext());
            Result result = LinksBackend.getInstance().loadLinks(params);

            if (result.isSuccess()) {

                Context context = getContext();

                if (context != null) {

                    Context context1 = getContext();
                    // Below API 23 the permission is granted at install, so only newer versions
                    // check it at run time.
                    boolean isPermissionGranted = android.os.Build.VERSION.SDK_INT < 23 || context1.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                    if (isPermissionGranted) {

                        LinksResponse linksResponse = (LinksResponse) result.data;
                        // One directory set is prepared for each key of the response's family map.
                        FileManager.prepareDirectories(getContext(), linksResponse.family.keySet());
                    }
                }

                // synced is true when a MemberTable row with id 1 exists.
                MemberBackend.synced = SugarRecord.findById(MemberTable.class, Long.valueOf(1L)) != null;

                SettingsTable settingsTable = new Select<>(SettingsTable.class)
                        .where(new Condition("key").eq("prefer_google_play")).first();

                // First run: the setting is created as "1" when the APK version is "store" and as
                // empty otherwise; later runs read the stored value.
                if (settingsTable == null) {
                    settingsTable = new SettingsTable();

                    settingsTable.setKey("prefer_google_play");

                    MemberBackend.preferGooglePlayValue = "";

                    if (LinksBackend.getApkVersion().equals("store")) {

                        MemberBackend.preferGooglePlayValue = "1";
                    }

                    settingsTable.setValue(MemberBackend.preferGooglePlayValue);
                    settingsTable.save();
                } else {
                    MemberBackend.preferGooglePlayValue = settingsTable.getValue();
                }

                // The prompt is only asked for when getDataSavingMode returns -1.
                showDataSavingPrompt = ScreenSize.getDataSavingMode() == -1;
            }

            return result;
        } else {
            // Keys other than the links task produce no result.
            return null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Listener) listener = (Listener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        backgroundWorker = new BackgroundWorker(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_splash, container, false);

        errorView = view.findViewById(R.id.error);

        loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);
        errorLabel = (TextView) view.findViewById(R.id.error_label);
        retryButton = (Button) view.findViewById(R.id.retry);

        getContext();
        getActivity();

        return view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (backgroundWorker != null) {

            // Cancels the pending load when the fragment is destroyed.
            backgroundWorker.cancel("links_backend.get_items");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onStop() {
        super.onStop();

        retryButton.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        ScreenSize.trackScreen(getActivity(), SplashFragment.class.getSimpleName(), null);
    }

    @Override
    public void onStart() {
        super.onStart();

        retryButton.setOnClickListener(this);

        // Not loading and not finished, e.g. after a failure, starts a new load; finished reports
        // completion again; a pending load or dialog leaves things alone.
        if (!loading) {

            if (loadFinished) {

                if (listener != null) listener.onLoadComplete();

            } else startLoading();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry) {

            startLoading();
        }
    }

    public final void startLoading() {

        loading = true;

        errorView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);

        backgroundWorker.executeTask("links_backend.get_items", null, this);
    }

    @Override
    public void onBackgroundTaskCompleted(String key, Result result) {
        // A result that arrives after detach is ignored.
        if (getContext() == null) return;

        if (key.equals("links_backend.get_items")) {

            loading = false;

            if (result.isSuccess()) {

                if (showDataSavingPrompt) {

                    // Stays set until a choice is made, so onStart does not start another load.
                    loading = true;

                    loadingIndicator.setVisibility(View.GONE);

                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // "Yes" saves mode 1; "no" saves 0. The dialog cannot be cancelled, so
                            // one of them is always chosen.
                            ScreenSize.saveDataSavingMode(which == DialogInterface.BUTTON_POSITIVE ? 1 : 0);

                            loading = false;
                            loadFinished = true;

                            if (listener != null) listener.onLoadComplete();
                        }
                    };

                    AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.enable_data_saving_mode)
                        .setMessage(getString(R.string.data_saving_mode_message_1) +
                            "\n\n" + getString(R.string.data_saving_mode_message_2))
                        .setPositiveButton(R.string.yes, onClickListener)
                        .setNegativeButton(R.string.no, onClickListener)
                        .setCancelable(false)
                        .show();

                } else {

                    // On the dialog path, loadFinished is set once a choice is made.
                    loadFinished = true;

                    if (listener != null) listener.onLoadComplete();
                }

            } else {

                // loading is already false and loadFinished stays false, so the retry button or
                // the next onStart starts a new load.
                loadingIndicator.setVisibility(View.GONE);
                errorLabel.setText(result.getMessage());
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    public interface Listener {
        void onLoadComplete();
    }
}
