package mobile9;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mobile9.activity.MainActivity;
import mobile9.fragment.SectionFragment;
import mobile9.fragment.SectionPagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README), not a test: mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the content stand-in, launches the app as Android does (the manifest's Application, then the launcher
 * activity from the launcher intent), lets the splash finish, saves target/screenshots/start.png, prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        // Starts the content server and prints its address, to be read while the app runs.
        System.out.println("content stand-in at " + AppRun.startServer().baseUrl());
        MainActivity activity = AppRun.startToHome();
        SectionPagerFragment pager = (SectionPagerFragment) AppRun.current(activity);
        AppRun.waitFor(() -> pager.getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> ((SectionFragment) f).adapter.items.size() > 0 && !((SectionFragment) f).loading), 10000);
        // A first start opens the drawer to show it (MenuFragment.refreshMenu); the user closes it with back.
        // Frames are drawn while the clock moves on, so that the drawer's slides run to their end.
        View decor = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view. Under w360dp-h640dp-xhdpi (density 2) this is 720 x
        // 1280 px.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // 80 frames of 50 ms move the clock 4 s. Back at frame 40 (2 s) closes an open drawer and
        // leaves 2 s for its slide to end.
        for (int i = 0; i < 80; i++) {
            if (i == 40 && activity.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                activity.onBackPressed();
            }
            decor.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // One more draw after the last clock step, so the saved picture shows the final state.
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory, which is the module directory under mvn.
        File png = new File("target/screenshots/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + AppRun.current(activity).getClass().getSimpleName() + ", screenshot " + png.getAbsolutePath());
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < activity.tabLayout.getTabCount(); i++) {
            tabs.add(((TextView) activity.tabLayout.getTabAt(i).getCustomView().findViewById(com.mobile9.market.ggs.R.id.title)).getText().toString());
        }
        System.out.println("section tabs: " + tabs);
        List<String> shown = new ArrayList<>();
        collect(decor, shown);
        System.out.println("texts shown: " + shown);
        // The server is stopped by hand, since this class has no @After.
        AppRun.server.stop();
    }

    /** The texts of the TextViews on screen (not those of the pages beside it or of the closed drawer). */
    static void collect(View view, List<String> out) {
        // getGlobalVisibleRect is false for a view wholly off screen. This skips neighbouring
        // pages and the closed drawer, and their children are never visited.
        if (view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
                out.add(((TextView) view).getText().toString().trim());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
