/*
 * Shows a web page inside a dialog fragment, with a loading indicator, an error panel with a retry
 * button, and a title read from the loaded page. onStart runs the init task once through
 * BackgroundWorker, and the abstract setupContent is left to subclasses. The field url holds the
 * URL of a failed load and is null otherwise: onPageFinished reveals the content only while it is
 * null, and retry reloads it and clears it. evaluate runs a JavaScript expression by making the
 * page raise an alert of the form "id|value". DialogWebChromeClient catches that alert and hands
 * the value to the callback stored under that id.
 */
package mobile9.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.torvito.sdk.video.R;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import mobile9.common.ScreenSize;
import mobile9.core.BackgroundWorker;
import mobile9.core.Http;

public abstract class WebDialog extends AppCompatDialogFragment implements View.OnClickListener, BackgroundWorker.Callbacks {

    public WebView webView;
    public TextView titleView;
    public ProgressBar progressBar;
    public View errorView;
    public TextView errorLabel;
    public TextView errorDescription;
    public Button retryButton;
    public String url;
    public BackgroundWorker worker;
    /**
     * Only a base name; onCreate appends the hex hash code so each instance's task has its own
     * name, for example "web_dialog.init.1a2b3c".
     */
    public String taskName = "web_dialog.init";
    /**
     * Set on the first onStart so the init task runs once per instance and not again when the
     * dialog restarts.
     */
    public boolean started;

    /**
     * Callbacks waiting for an evaluate result, keyed by id; an entry is removed when its matching
     * alert arrives.
     */
    public Map<Integer, EvalCallback> evalCallbacks = new HashMap<>();
    /**
     * Ids start at 1 because incrementAndGet runs before the first use, so id 0, the fallback for
     * an unparsable alert, never matches a stored callback.
     */
    public AtomicInteger callbackIds = new AtomicInteger(0);


    public abstract void setupContent();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The worker needs the activity, so it is built here; onStart uses it, which relies on
        // this callback having run first.
        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.retry:
                errorView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // Reloads the URL that onReceivedError kept.
                webView.loadUrl(url);
                // Cleared right after the asynchronous load starts, so the coming onPageFinished
                // shows the content; a second failure stores the URL again.
                url = null;
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Drops the dialog title bar; titleView in the layout shows the page title instead.
        setStyle(STYLE_NO_TITLE, getTheme());

        // Creates the CookieSyncManager singleton that onResume, onStop and onPageFinished later
        // reach through getInstance.
        CookieSyncManager.createInstance(getContext());

        taskName = String.format("%s.%s", taskName, Integer.toHexString(hashCode()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        final Window window = dialog.getWindow();
        if (window != null) {
            // Makes the window shrink when the soft keyboard opens, so form fields in the page
            // stay in view.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.mobile9.market.ggs.R.layout.dialog_web, container, false);

        titleView = view.findViewById(com.facebook.R.id.title);
        webView = view.findViewById(com.mobile9.market.ggs.R.id.web);
        progressBar = view.findViewById(com.torvito.sdk.R.id.loading_indicator);
        errorView = view.findViewById(R.id.error);
        errorLabel = view.findViewById(R.id.error_label);
        errorDescription = view.findViewById(com.torvito.sdk.R.id.error_description);
        retryButton = view.findViewById(R.id.retry);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The null check covers a dialog whose view was never created.
            webView.destroy();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        retryButton.setOnClickListener(null);

        // Pauses cookie syncing while the dialog is not visible; onResume syncs again.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onResume() {
        super.onResume();

        CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is attached in onStart and removed in onStop, so retry only works while
        // the dialog is visible.
        retryButton.setOnClickListener(this);

        if (!started) {
            started = true;
            // The task name is unique to this instance, and this fragment receives the
            // BackgroundWorker callbacks.
            worker.executeTask(taskName, null, this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Clients are installed here, before onStart can start any load, so every page event
        // reaches them.
        webView.setWebViewClient(new DialogWebViewClient());
        webView.setWebChromeClient(new DialogWebChromeClient());

        // Page scripts can call webDialog.openMessenger() to reach DialogWebJavscriptInterface.
        webView.addJavascriptInterface(new DialogWebJavscriptInterface(), "webDialog");
        // JavaScript is needed both by evaluate and by the injected interface.
        webView.getSettings().setJavaScriptEnabled(true);

        progressBar.setVisibility(View.VISIBLE);
        try {
            // If the method lookup or the invoke fails, the catch below logs it, and the page
            // still loads with the default mixed-content setting.
            Method m = WebSettings.class.getMethod("setMixedContentMode", new Class[]{int.class});
            if (m == null) {
                Log.e("WebSettings", "Error getting setMixedContentMode method");
            } else {
                // Compatibility mode lets an https page load some http subresources.
                m.invoke(webView.getSettings(), new Object[]{WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE});
                Log.i("WebSettings", "Successfully set MIXED_CONTENT_COMPATIBILITY_MODE");
            }
        } catch (Exception e) {
            Log.e("WebSettings", "Error calling setMixedContentMode: " + e.getMessage(), e);
        }
    }

    /**
     * The expression is inserted as raw script, not as a string: with id 3 and "document.title",
     * the URL is javascript:alert((function(){return '3|' + document.title})()) and the alert
     * reads "3|My Page". The callback is stored before the load so the alert can always find it.
     */
    public void evaluate(final String expression, final EvalCallback evalCallback) {
        final int id = callbackIds.incrementAndGet();
        evalCallbacks.put(id, evalCallback);
        this.webView.loadUrl(
                new StringBuilder()
                        .append("javascript:alert((function(){return '").append(id).append("|' + ").append(expression).append("})())")
                        .toString());
    }

    public class DialogWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Confirming releases the script that raised the alert, and returning true suppresses
            // the native alert dialog.
            result.confirm();

            // pattern: callbackId|...message
            String[] parts = message.split("\\|");

            // Stays 0 when the text before the first pipe is not a number, which leaves the alert
            // unmatched.
            int callbackId = 0;
            try {
                callbackId = Integer.parseInt(parts[0]);
            } catch (NumberFormatException ignored) {
            }

            // Removing the entry makes each callback fire at most once.
            EvalCallback evalCallback = evalCallbacks.remove(callbackId);
            if (evalCallback != null) {
                StringBuilder msg = new StringBuilder();
                // The remaining pieces are joined back with "|", so "3|a|b" yields "a|b"; for "3|"
                // split returns only "3" and the result is "".
                for (int i = 1; i < parts.length; i++) {
                    if (i > 1) msg.append("|");
                    msg.append(parts[i]);
                }
                evalCallback.onComplete(msg.toString());
            }
            return true;
        }
    }

    public class DialogWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Syncs cookies after every finished page, error pages included.
            CookieSyncManager.getInstance().sync();

            // A null url means no load error is pending; after an error, the else branch clears
            // the title and the content stays hidden.
            if (WebDialog.this.url == null) {
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                evaluate("document.title", new EvalCallback() {
                    @Override
                    public void onComplete(String title) {
                        // Removes a fixed site word in any case and then all pipes if one is left
                        // at the end, so "Foo | <word>" becomes "Foo |" and then "Foo".
                        title = title.replaceAll("(?i)mobile9", "").trim();
                        if (title.endsWith("|")) {
                            title = title.replace("|", "").trim();
                        }
                        titleView.setText(title);
                    }
                });

                evaluate("document.cookie", new EvalCallback() {
                    @Override
                    public void onComplete(String result) {
                        if (result != null) {
                            // The url used here is onPageFinished's parameter, not the field, so
                            // the cookies go to Http under the page that just finished.
                            Http.updateCookies(url, result);
                        }
                        String urlMessage = "Webview[" +
                                Integer.toHexString(WebDialog.this.hashCode()) +
                                "], URL: " + url;
                        String cookieMessage = "Webview[" +
                                Integer.toHexString(WebDialog.this.hashCode()) +
                                "], Cookies: " + result;
                    }
                });

            } else {
                titleView.setText("");
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Runs for every page start, including redirects and retries, so the indicator returns
            // on each load.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String errorMsg, String url) {
            super.onReceivedError(view, errorCode, errorMsg, url);

            // A non-null url keeps onPageFinished from revealing the content and is what retry
            // reloads.
            WebDialog.this.url = url;

            progressBar.setVisibility(View.GONE);
            // INVISIBLE keeps the WebView's layout space while the error panel shows.
            webView.setVisibility(View.INVISIBLE);

            errorLabel.setText(com.mobile9.market.ggs.R.string.connection_problem);
            errorDescription.setText(errorMsg);
            errorView.setVisibility(View.VISIBLE);

            String errorMessage = "Webview[" +
                    Integer.toHexString(WebDialog.this.hashCode()) +
                    "], Error: " + errorMsg + ", Code: " + errorCode + ", URL: " + url;
        }
    }

    private class DialogWebJavscriptInterface {

        @JavascriptInterface
        public void openMessenger() {
            ScreenSize.openFacebookPage(getContext());
        }
    }

    /**
     * Receives the text after "id|"; AchievementFragment uses the same interface with its own map.
     */
    public interface EvalCallback {
        void onComplete(String result);
    }
}
