package mobile9.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.mobile9.market.ggs.R;

import java.util.function.BooleanSupplier;

import mobile9.AppRun;
import mobile9.activity.MainActivity;
import mobile9.backend.model.UpdateResponse;
import mobile9.common.Update;
import mobile9.dialog.MigrateDialog;
import mobile9.fragment.UpdateFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The notice check when the app comes to the front. The stand-in's data gives an app asking with
 * version 0.9 an optional update to 1.0, with 0.8 a forced one, with 0.7 a migration notice.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Before
    public void freshProcess() {
        // Shares SignInTest's reset of the app's static state.
        new SignInTest().freshProcess();
    }

    @Test
    public void optionalUpdateDownloadsTheApkAndInstallsItThroughTheFileProvider() throws Exception {
        // The latest dialog may be another one, such as the data-saving prompt, so its message
        // view is type-checked before the cast.
        MainActivity activity = start("0.9", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) instanceof TextView && started.getString(R.string.new_version_ready)
                .equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        UpdateResponse notice = Update.getSavedResponse(activity);
        assertEquals("1.0", notice.version);
        // The prompt shows only once the APK is already on disk under filehub/.update/.
        assertTrue(Update.getApkFile(notice).getPath().contains("filehub/.update/") && Update.getApkFile(notice).length() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the looper run so the install activity is started.
        AppRun.waitFor(() -> false, 100);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The APK goes out as a FileProvider content URI; opening the stream proves the provider
        // can serve it.
        assertEquals("com.mobile9.market.ggs.provider", install.getData().getAuthority());
        assertNotNull(activity.getContentResolver().openInputStream(install.getData()));
    }

    @Test
    public void forcedUpdateHidesTheChromeAndLocksTheDrawer() throws Exception {
        // The notice may come before the links (the on-resume check shows the update over the content) or
        // after them (MainActivity's listener hides the tool bar): either way no chrome shows, the drawer is locked.
        MainActivity activity = start("0.8", () -> started.getSupportFragmentManager().findFragmentByTag("update") instanceof UpdateFragment
                && !started.findViewById(R.id.toolbar).isShown() && !started.findViewById(R.id.tab_strip).isShown());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawerLayout.getDrawerLockMode(GravityCompat.START));
        // The forced update starts the install by itself, with no tap.
        AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void migrationNoticeShowsMigrateDialogWhoseButtonsOpenTheNewApp() throws Exception {
        MainActivity activity = start("0.7", () -> started.getSupportFragmentManager().findFragmentByTag("migrate") != null);
        MigrateDialog migrate = (MigrateDialog) activity.getSupportFragmentManager().findFragmentByTag("migrate");
        migrate.cancelButton.performClick();
        // The notice check and the links' completion both hand the notice on, so a second migrate dialog may follow.
        assertTrue(AppRun.waitFor(() -> Update.dialog != null && Update.dialog.isShowing(), 5000));
        AlertDialog optional = Update.dialog;
        assertEquals(activity.getString(R.string.migrate_dialog_content_optional), ((TextView) optional.findViewById(android.R.id.message)).getText().toString());
        optional.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> false, 100);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Update.getSavedResponse(activity).migrate, open.getDataString());
    }

    @Test
    public void versionComparison() {
        // Versions compare number by number: 1.9 is older than 1.10, and a missing part counts as
        // older, so 1.0 is older than 1.0.1.
        assertFalse(Update.isNewerVersion("1.0", "1.0"));
        assertTrue(Update.isNewerVersion("1.0", "1.1"));
        assertTrue(Update.isNewerVersion("1.9", "1.10"));
        assertFalse(Update.isNewerVersion("1.10", "1.9"));
        assertTrue(Update.isNewerVersion("1.0", "1.0.1"));
        assertFalse(Update.isNewerVersion("1.0.1", "1.0"));
        assertFalse(Update.isNewerVersion("2.0", "1.9.9"));
    }

    /**
     * Static so conditions passed to start can see the activity before start returns.
     */
    static MainActivity started;

    static boolean dataSavingPrompt() {
        TextView title = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        return title != null && title.getText().toString().equals(RuntimeEnvironment.getApplication().getString(R.string.enable_data_saving_mode));
    }

    /** Starts the app as version `version` (the notice request says so), with storage allowed, until the condition. */
    static MainActivity start(String version, BooleanSupplier until) throws Exception {
        // Set before launch, because the notice request sends this version name.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = version;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppRun.startServer();
        started = AppRun.launch().get();
        // Because && binds tighter than ||, a showing data-saving prompt is answered, and the
        // trailing false keeps the wait going until the condition holds.
        AppRun.waitFor(() -> dataSavingPrompt() && AppRun.answerDataSavingPrompt(true) && false || until.getAsBoolean(), 20000);
        // waitFor's result is otherwise ignored, so the condition is checked once more.
        assertTrue(until.getAsBoolean());
        return started;
    }
}
