package mobile9.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.Map;

import mobile9.AppRun;
import mobile9.activity.MainActivity;
import mobile9.backend.LinksBackend;
import mobile9.backend.model.File;
import mobile9.database.DownloadTable;
import mobile9.fragment.FileFragment;
import mobile9.service.DownloadService;

import com.orm.query.Condition;
import com.orm.query.Select;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The install referrer stored and used at the next start; VIEW links opening a file or its download. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        LinksBackend.reset();
    }

    /**
     * Sent only to this package; idling the main looper makes sure the receiver has run before
     * this returns.
     */
    private void referrer(String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean fileShown(MainActivity activity, int id) {
        // The first wait ends either on answering the data-saving prompt or when a file page
        // shows; the second then waits for the right file to load.
        AppRun.waitFor(() -> AppRun.answerDataSavingPrompt(true) || AppRun.current(activity) instanceof FileFragment, 20000);
        return AppRun.waitFor(() -> AppRun.current(activity) instanceof FileFragment && ((FileFragment) AppRun.current(activity)).adapter.loaded
                && ((FileFragment) AppRun.current(activity)).file.id == id, 10000);
    }

    private static boolean downloaded(String fileId) {
        return AppRun.waitFor(() -> {
            DownloadTable row = new Select<>(DownloadTable.class).where(new Condition("file_id").eq(fileId)).first();
            return row != null && row.getStatus() == 3;
        }, 10000);
    }

    @Test
    public void theReferrerOpensAndDownloadsItsFileAtStartAndViewLinksOpenFiles() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Lets bindService reach a real DownloadService instance, so the referrer's download can
        // actually run.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(null));
        // URL-encoded, as the store delivers it; decoded it asks for file 3 with op=dl.
        referrer("utm_source%3Dsite%26fid%3D3%26op%3Ddl");
        AppRun.startServer();
        MainActivity activity = AppRun.launch().get();
        assertTrue("referrer's file", fileShown(activity, 3));
        assertTrue("its download", downloaded("3"));

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://gallery.example/f/6/?fid=6&op=dl"));
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        AppRun.controller.newIntent(link);
        assertTrue("link's file", fileShown(activity, 6));
        assertTrue("link's download", downloaded("6"));
    }

    @Test
    public void referrerParsing() {
        // A part without '=' is tolerated; with asf set the file carries asf_id and family "apps",
        // and id stays 0 even though fid is given.
        referrer("asf%3Dapp.one%26x%26op%3Ddl%26fid%3D9");
        Map<String, Object> params = InstallBroadcastReceiver.getReferrerParams(app);
        File file = (File) params.get("f");
        assertEquals("app.one", file.asf_id);
        assertEquals("apps", file.family);
        assertEquals(0, file.id);
        assertEquals(true, params.get("download"));
        // The params are handed out only once: a second read returns null.
        assertNull("handed out once", InstallBroadcastReceiver.getReferrerParams(app));

        // A value that holds another '=' does not stop parsing.
        referrer("a%3Db%3Dc%26fid%3D7%26op%3Dview");
        params = InstallBroadcastReceiver.getReferrerParams(app);
        assertEquals(7, ((File) params.get("f")).id);
        assertFalse((Boolean) params.get("download"));

        // A percent sign that starts no escape: the referrer is kept as it came.
        referrer("fid=8&op=view&note=50%");
        assertEquals(8, ((File) InstallBroadcastReceiver.getReferrerParams(app).get("f")).id);

        // With neither fid nor asf there is nothing to open.
        referrer("utm_source%3Dsite");
        assertNull(InstallBroadcastReceiver.getReferrerParams(app));
        // Broadcasts with any other action are not stored.
        app.sendBroadcast(new Intent("other.ACTION").putExtra("referrer", "fid=5"));
        assertNull(InstallBroadcastReceiver.getReferrerParams(app));
    }
}
