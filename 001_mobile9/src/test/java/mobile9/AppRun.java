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
        // A device's shared storage is mounted: the download folders then live in this test's own sandbox, not in
        // the host's /data. The app keeps its storage choice in a static field, which outlives a test.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        mobile9.common.FileManager.storageLocation = null;
        // FileProvider keeps the roots (storage folders) of its first use in a static map, which also outlives a test.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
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

    /** The last launched activity's controller (to hand it a new intent, as Android does for singleTask). */
    public static ActivityController<MainActivity> controller;

    public static ActivityController<MainActivity> launch() {
        return launch(launcherIntent());
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller;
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

    /**
     * Lets bindService reach a service the way Android does: the manifest declares it, the service is created and
     * its binder handed to whoever binds it.
     */
    public static <T extends android.app.Service> T bindThroughManifest(Class<T> type) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        if (app.getPackageManager().resolveService(intent, 0) == null) {
            throw new IllegalStateException(type.getName() + " is not declared in the manifest");
        }
        T service = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, type), service.onBind(intent));
        return service;
    }

    /** Opens a file as a user does: the section's tab on the home pager, then a tap on the file's card. */
    public static mobile9.fragment.FileFragment openFromFeed(MainActivity activity, String sectionId, long fileId) {
        tapInFeed(activity, sectionId, fileId);
        waitFor(() -> current(activity) instanceof mobile9.fragment.FileFragment, 5000);
        return (mobile9.fragment.FileFragment) current(activity);
    }

    /** Taps the file's card on the section's tab of the home pager. */
    public static void tapInFeed(MainActivity activity, String sectionId, long fileId) {
        mobile9.fragment.SectionPagerFragment pager = (mobile9.fragment.SectionPagerFragment) current(activity);
        for (int i = 0; i < pager.adapter.getCount(); i++) {
            if (sectionId.equals(pager.adapter.getSectionId(i))) {
                pager.viewPager.setCurrentItem(i, false);
            }
        }
        View[] tap = new View[1];
        waitFor(() -> (tap[0] = findCard(pager, sectionId, fileId)) != null, 10000);
        tap[0].performClick();
    }

    private static View findCard(mobile9.fragment.SectionPagerFragment pager, String sectionId, long fileId) {
        for (androidx.fragment.app.Fragment f : pager.getChildFragmentManager().getFragments()) {
            mobile9.fragment.SectionFragment section = (mobile9.fragment.SectionFragment) f;
            for (int i = 0; sectionId.equals(section.sectionId) && section.adapter != null && i < section.adapter.items.size(); i++) {
                Object item = section.adapter.items.get(i);
                if (item instanceof mobile9.adapter.model.FileCardItem && ((mobile9.adapter.model.FileCardItem) item).getFile().id == fileId) {
                    return tapOf(itemView(section.list, i));
                }
                if (item instanceof mobile9.adapter.model.OverflowScrollItem && ((mobile9.adapter.model.OverflowScrollItem) item).mAdapter == null) {
                    itemView(section.list, i); // a row gets its cards when it is bound
                }
                if (item instanceof mobile9.adapter.model.OverflowScrollItem && ((mobile9.adapter.model.OverflowScrollItem) item).mAdapter != null) {
                    List<Object> cards = ((mobile9.adapter.model.OverflowScrollItem) item).mAdapter.cards;
                    for (int j = 0; j < cards.size(); j++) {
                        if (cards.get(j) instanceof mobile9.adapter.model.FileCardItem
                                && ((mobile9.adapter.model.FileCardItem) cards.get(j)).getFile().id == fileId) {
                            View row = itemView(section.list, i);
                            return row == null ? null : tapOf(itemView(findRecycler(row), j));
                        }
                    }
                }
            }
        }
        return null;
    }

    private static View tapOf(View card) {
        return card == null ? null : card.findViewById(com.mobile9.market.ggs.R.id.tap);
    }

    private static View itemView(androidx.recyclerview.widget.RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        androidx.recyclerview.widget.RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    private static androidx.recyclerview.widget.RecyclerView findRecycler(View view) {
        if (view instanceof androidx.recyclerview.widget.RecyclerView) {
            return (androidx.recyclerview.widget.RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            androidx.recyclerview.widget.RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the view with the given id in a RecyclerView row, scrolling the row into view (and laying out a list not yet laid out), then runs the main looper. */
    public static void clickInRow(androidx.recyclerview.widget.RecyclerView list, int position, int viewId) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        if (list.getWidth() == 0) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
        }
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Selects the section's tab on the home pager and waits for its feed. */
    public static mobile9.fragment.SectionFragment selectSection(MainActivity activity, String sectionId) {
        mobile9.fragment.SectionPagerFragment pager = (mobile9.fragment.SectionPagerFragment) current(activity);
        for (int i = 0; i < pager.adapter.getCount(); i++) {
            if (sectionId.equals(pager.adapter.getSectionId(i))) {
                pager.viewPager.setCurrentItem(i, false);
            }
        }
        mobile9.fragment.SectionFragment[] found = new mobile9.fragment.SectionFragment[1];
        waitFor(() -> {
            for (androidx.fragment.app.Fragment f : pager.getChildFragmentManager().getFragments()) {
                mobile9.fragment.SectionFragment s = (mobile9.fragment.SectionFragment) f;
                if (sectionId.equals(s.sectionId) && s.adapter != null && s.adapter.items.size() > 3) {
                    found[0] = s;
                }
            }
            return found[0] != null && sectionId.equals(pager.sectionId);
        }, 10000);
        return found[0];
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
