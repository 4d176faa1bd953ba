/*
 * Shows the login page in WebDialog's WebView and turns the page's m9 value into a saved member.
 * Each finished page is evaluated, and a non-empty value starts the login task. That task parses
 * the value as a MemberUploadsResponse and, when a member is present, saves it, tags it with
 * OneSignal and marks the dialog logged in. Completion of the task dismisses the dialog either
 * way. onDestroy then broadcasts a tab refresh after a login and reports loggedIn and cancelled to
 * the listener.
 */
package mobile9.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonParseException;
import com.mobile9.market.ggs.R;
import com.onesignal.OneSignal;

import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.MemberUploadsResponse;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.core.Http;
import mobile9.core.Result;

public class LoginDialog
        extends WebDialog {

    /**
     * Starts as true and is cleared only by a successful login, so closing the dialog any other
     * way reports cancelled.
     */
    public boolean cancelled = true;
    public boolean loggedIn;
    public Listener listener;

    public class LoginWebViewClient
            extends WebDialog.DialogWebViewClient {

        public LoginWebViewClient() {
            super();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LoginDialog.this.evaluate("m9", new WebDialog.EvalCallback(){

                @Override
                public void onComplete(String template) {
                    // An empty evaluation result starts no task, so the dialog stays open on pages
                    // that give no value.
                    if (template.isEmpty()) {
                        return;
                    }
                    Bundle params = new Bundle();
                    params.putString("value", template);
                    LoginDialog.this.worker.executeTask("login_dialog.login", params, LoginDialog.this);
                }
            });
        }
    }

    public static interface Listener {
        public void onLoggedIn();

        void onClosed(boolean loggedIn, boolean cancelled);
    }
    @Override
    public void onDestroy() {
        // The refresh broadcast goes out only after a login, and only while a context is still
        // available.
        if (this.loggedIn && this.getContext() != null) {
            LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(new Intent("tab_refresh_receiver"));
        }
        if (this.listener != null) {
            this.listener.onClosed(this.loggedIn, this.cancelled);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenSize.trackScreen(this.getActivity(), LoginDialog.class.getSimpleName(), null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.titleView.setText(R.string.login);
        this.webView.setWebViewClient(new LoginWebViewClient());
    }

    @Override
    public void onBackgroundTaskCompleted(String taskId, Result result) {
        if (taskId.equals(this.taskName)) {
            this.setupContent();
        }
        // The dialog closes after every login attempt, even when parsing found no member. In that
        // case loggedIn stays false and cancelled stays true.
        if (taskId.equals("login_dialog.login")) {
            if (this.getDialog() != null) {
                this.getDialog().dismiss();
            }
        } else if (taskId.equals("login_dialog.links_get_items") && result.isSuccess()) {
            // Unlike the credits page, the login page is loaded without extra headers.
            this.webView.loadUrl(LinksBackend.getLoginUrl());
        }
    }

    @Override
    public void setupContent() {
        if (LinksBackend.isLoaded()) {
            this.webView.loadUrl(LinksBackend.getLoginUrl());
        } else {
            this.worker.executeTask("login_dialog.links_get_items", null, this);
        }
    }

    @Override
    public Result executeTaskInBackground(String taskId, Bundle params) {
        if (taskId.equals(this.taskName)) {
            Http.syncCookies();
        }
        if (taskId.equals("login_dialog.login")) {
            MemberUploadsResponse memberResponse = null;
            try {
                // Worked case: a value that fails to parse, or that has no member object, changes
                // nothing. The later dismissal then reports onClosed(false, true).
                String json = params.getString("value");
                memberResponse = App.getGson().fromJson(json, MemberUploadsResponse.class);
            }
            catch (JsonParseException e) {
                e.printStackTrace();
            }
            if (memberResponse != null && memberResponse.member != null) {
                // onLoggedIn fires here, before the member is saved and before the dialog closes.
                // onClosed comes later, from onDestroy.
                if (this.listener != null) {
                    this.listener.onLoggedIn();
                }
                MemberBackend.saveMember(memberResponse.member);
                OneSignal.sendTag("member_id", String.valueOf(memberResponse.member.id));
                this.cancelled = false;
                this.loggedIn = true;
            }
        } else if (taskId.equals("login_dialog.links_get_items")) {
            return LinksBackend.getInstance().loadLinks(params);
        }
        // The login task and the base task both return null.
        return null;
    }
}
