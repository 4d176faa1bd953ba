package mobile9;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mobile9.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.ContentServer;

/**
 * Starts the app the way Android does, against the stand-in servers of stubs/server: the server runs on this
 * machine and the setting "custom.host" points every host that the code names at it.
 */
public final class AppRun {
    public static ContentServer server;

    private AppRun() {
    }

    public static ContentServer startServer() throws Exception {
        if (server == null) {
            server = ContentServer.start(0);
        }
        System.setProperty("custom.host", server.baseUrl());
        if (Boolean.getBoolean("app.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        return server;
    }

    /** The launcher intent, as the home screen sends it. */
    public static Intent launcherIntent() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (intent == null) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        return intent;
    }

    public static ActivityController<MainActivity> launch() {
        Intent intent = launcherIntent();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Answers the splash's first-start data-saving prompt ("yes" saves mode 1), if it is showing. */
    public static boolean answerDataSavingPrompt(boolean yes) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (!(dialog instanceof androidx.appcompat.app.AlertDialog) || !dialog.isShowing()) {
            return false;
        }
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(yes ? android.content.DialogInterface.BUTTON_POSITIVE
                : android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        return true;
    }

    /** Launches the app and waits through the splash (answering its first-start prompt) to the home pager. */
    public static MainActivity startToHome() throws Exception {
        startServer();
        MainActivity activity = launch().get();
        waitFor(() -> answerDataSavingPrompt(true) || current(activity) instanceof mobile9.fragment.SectionPagerFragment, 20000);
        waitFor(() -> current(activity) instanceof mobile9.fragment.SectionPagerFragment, 5000);
        return activity;
    }

    public static androidx.fragment.app.Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(com.mobile9.market.ggs.R.id.container);
    }

    /** Runs the main looper (and so the results of background tasks) until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
