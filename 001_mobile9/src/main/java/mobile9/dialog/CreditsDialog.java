/*
 * Shows the premium-credits purchase page in the WebView inherited from WebDialog, and reports the
 * outcome through Listener when the fragment is destroyed. setupContent loads the credits URL with
 * an App-Key header, and first fetches links in the background if LinksBackend has none. When a
 * page finishes, its m9 value is read as a PremiumResponse, which sets purchased or cancelled and
 * closes the dialog. A login link opens LoginDialog and reloads the credits page after a
 * successful login, while market links open outside the WebView. Outside touches do not close the
 * dialog, and the back key asks for confirmation first.
 */
package mobile9.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonParseException;
import com.google.gson.internal.Primitives;
import com.mobile9.market.ggs.R;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;

import mobile9.adapter.MenuAdapter;
import mobile9.backend.LinksBackend;
import mobile9.backend.model.PremiumResponse;
import mobile9.backend.model.UpdateResponse;
import mobile9.common.ScreenSize;
import mobile9.common.Update;
import mobile9.core.App;
import mobile9.core.Http;
import mobile9.core.Result;

public class CreditsDialog
        extends WebDialog
        implements DialogInterface.OnKeyListener {

    /**
     * Set from a failed PremiumResponse's cancel flag or from a cancelled login. It is reported in
     * onDestroy and also suppresses the failure toast.
     */
    public boolean cancelled;
    /**
     * Headers sent with every credits page load. The map is built in onCreate, so it is null
     * before that runs.
     */
    public HashMap<String, String> headers;
    public Listener listener;
    /**
     * Set only by onPurchaseSucceeded, before the dialog is dismissed, so onDestroy reports true.
     */
    public boolean purchased;

    /**
     * Installed in onViewCreated in place of the base client. It reads the purchase result after
     * each page load and intercepts login and market links.
     */
    private class CreditsWebViewClient
            extends WebDialog.DialogWebViewClient {

        public CreditsWebViewClient() {
            super();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            CreditsDialog.this.evaluate("m9", new WebDialog.EvalCallback() {

                @Override
                public void onComplete(String template) {
                    // An empty evaluation result is ignored, and the dialog stays open for the
                    // next page.
                    if (template.isEmpty()) {
                        return;
                    }
                    PremiumResponse premiumResponse = null;
                    try {
                        premiumResponse = Primitives.wrap(PremiumResponse.class).cast(
                                App.getGson().fromJson(template, (Type) PremiumResponse.class));
                    } catch (JsonParseException e) {
                        // An unparseable result counts as a failed purchase.
                    }
                    // Worked cases: when success is true the flow goes to onPurchaseSucceeded.
                    // When success is false the response's cancel flag is stored, and the failure
                    // toast shows only if that flag is false. An unparseable or null result leaves
                    // cancelled as it was, then closes the dialog.
                    boolean purchased = false;
                    if (premiumResponse != null) {
                        if (premiumResponse.success) {
                            purchased = true;
                        } else {
                            // This must run before the isCancelled check below, because that check
                            // decides whether a failure toast appears.
                            setCancelled(CreditsDialog.this, premiumResponse.cancel);
                        }
                    }
                    if (purchased) {
                        CreditsDialog.onPurchaseSucceeded(CreditsDialog.this);
                    } else {
                        if (!CreditsDialog.isCancelled(CreditsDialog.this)) {
                            Context context = CreditsDialog.this.getContext();
                            // Falls back to the application context when the fragment is detached,
                            // so the toast can still show.
                            Toast.makeText(context == null ? App.instance : context, R.string.premium_purchase_failed, Toast.LENGTH_SHORT).show();
                        }
                        CreditsDialog.this.dismiss();
                    }
                }
            });
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Login links are handled in the app, and returning true keeps the WebView from
            // loading them. A link without member=1 also gets a toast asking the user to log in
            // first.
            if (url.startsWith("intent://login")) {
                if (!url.contains("member=1")) {
                    Toast.makeText(CreditsDialog.this.getContext(), R.string.login_before_purchase_credits, Toast.LENGTH_SHORT).show();
                }
                LoginDialog loginDialog = new LoginDialog();
                loginDialog.listener = new LoginDialog.Listener(){

                    @Override
                    public void onClosed(boolean loggedIn, boolean cancelled) {
                        // The login dialog can close after this fragment has been detached, and in
                        // that case nothing is done.
                        if (CreditsDialog.this.getContext() == null || CreditsDialog.this.getActivity() == null) {
                            return;
                        }
                        if (loggedIn) {
                            // After a login the credits page is reloaded with the same headers. If
                            // links are missing they are fetched first, and that task's completion
                            // then loads the page.
                            if (LinksBackend.isLoaded()) {
                                CreditsDialog.this.webView.loadUrl(LinksBackend.getCreditsUrl(), CreditsDialog.getHeaders(CreditsDialog.this));
                            } else {
                                CreditsDialog.this.worker.executeTask("credit_web_dialog.links_get_items", null, CreditsDialog.this);
                            }
                        } else if (cancelled) {
                            // Backing out of the login cancels the whole purchase.
                            // dismissAllowingStateLoss lets the dismissal go ahead even after the
                            // activity has saved its state.
                            CreditsDialog.setCancelled(CreditsDialog.this, true);
                            CreditsDialog.this.dismissAllowingStateLoss();
                        }
                    }

                    @Override
                    public void onLoggedIn() {
                        MenuAdapter.ensureBackendListener();
                    }
                };
                loginDialog.show(CreditsDialog.this.getFragmentManager(), null);
                return true;
            }
            // Any URL that ScreenSize maps to a market URL is stopped here and opened outside the
            // WebView.
            String marketUrl = ScreenSize.toMarketUrl(url);
            if (marketUrl != null) {
                CreditsDialog.this.webView.stopLoading();
                ScreenSize.openMarketLink(marketUrl);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public static interface Listener {
        void onClosed(boolean purchased, boolean cancelled);
    }

    public static void onPurchaseSucceeded(CreditsDialog dialog) {
        // The flag is set before dismiss, so it is already in place when onDestroy reports to the
        // listener.
        dialog.purchased = true;
        Context context = dialog.getContext();
        Toast.makeText(context == null ?
                        App.instance : context, R.string.purchase_successful, Toast.LENGTH_LONG).show();
        dialog.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Outside taps and the default back handling cannot close the dialog. Closing goes through
        // the onKey confirmation, a page result or a cancelled login.
        this.setCancelable(false);
        PreferenceManager.getDefaultSharedPreferences(this.getContext());
        this.headers = new HashMap<String, String>();
        UpdateResponse m9 = Update.getSavedResponse(this.getContext());
        // The App-Key header is added only when a saved update response with an app key exists.
        // Otherwise requests carry no extra headers.
        if (m9 != null && m9.app_key != null) {
            this.headers.put("App-Key", m9.app_key);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(this);
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the key listener from the dialog before the outcome is reported.
        if (this.getDialog() != null) {
            this.getDialog().setOnKeyListener(null);
        }
        if (this.listener != null) {
            // Reports the final flags. For example, a cancelled login gives onClosed(false, true),
            // and a successful purchase gives onClosed(true, false) unless cancelled was set
            // earlier.
            this.listener.onClosed(this.purchased, this.cancelled);
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back key: ask for confirmation before closing.
        if (keyCode == 4) {
            // Action 0 is the key-down event, so one press shows one confirmation. The matching
            // key-up is still consumed.
            if (event.getAction() == 0) {
                Context context = this.getContext();
                if (context != null) {
                    // Choosing yes dismisses the dialog, and choosing no just closes the alert.
                    new AlertDialog.Builder(context).setMessage(R.string.confirm_close_dialog).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CreditsDialog.this.dismiss();
                        }
                    }).setNegativeButton(R.string.no, null).show();
                }
            }
            // Every back event is consumed, so the dialog never closes on its own. Other keys
            // return false and keep their normal handling.
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screen tracking receives an empty parameter map.
        LinkedHashMap<String, String> stubParams = new LinkedHashMap<String, String>();
        ScreenSize.trackScreen(this.getActivity(), CreditsDialog.class.getSimpleName(), stubParams);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.titleView.setText(R.string.premium_member);
        // webView and titleView are the base class's views, and they are used only after
        // super.onViewCreated.
        this.webView.setWebViewClient(new CreditsWebViewClient());
    }

    @Override
    public void onBackgroundTaskCompleted(String taskId, Result result) {
        // taskName is the base dialog's own task, and its completion starts loading content.
        if (taskId.equals(this.taskName)) {
            this.setupContent();
        }
        // A failed links fetch loads nothing and leaves the WebView as it is.
        if (taskId.equals("credit_web_dialog.links_get_items") && result.isSuccess()) {
            this.webView.loadUrl(LinksBackend.getCreditsUrl(), this.headers);
        }
    }

    @Override
    public void setupContent() {
        if (!LinksBackend.isLoaded()) {
            // Both paths end in the same load, either directly or from onBackgroundTaskCompleted
            // once the links arrive.
            this.worker.executeTask("credit_web_dialog.links_get_items", null, this);
        } else {
            this.webView.loadUrl(LinksBackend.getCreditsUrl(), this.headers);
        }
    }

    @Override
    public Result executeTaskInBackground(String taskId, Bundle params) {
        if (taskId.equals(this.taskName)) {
            // For the base task this only syncs cookies, and the method returns null as its
            // result.
            Http.syncCookies();
        }
        if (taskId.equals("credit_web_dialog.links_get_items")) {
            // Links are fetched with null params, because both callers pass none.
            return LinksBackend.getInstance().loadLinks(params);
        }
        return null;
    }

    /**
     * Returns the live header map held in the field.
     */
    public static HashMap getHeaders(CreditsDialog dialog) {
        return dialog.headers;
    }

    public static boolean isCancelled(CreditsDialog dialog) {
        return dialog.cancelled;
    }

    /**
     * Returns the value it stored.
     */
    public static boolean setCancelled(CreditsDialog dialog, boolean cancelled) {
        dialog.cancelled = cancelled;
        return cancelled;
    }


}
