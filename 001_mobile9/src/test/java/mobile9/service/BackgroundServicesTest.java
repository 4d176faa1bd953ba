package mobile9.service;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.mobile9.market.ggs.R;
import com.orm.SugarRecord;

import java.io.File;
import java.io.FileOutputStream;

import mobile9.AppRun;
import mobile9.activity.MainActivity;
import mobile9.backend.model.GalleryFile;
import mobile9.common.Downloader;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.database.DownloadTable;
import mobile9.database.FileTable;
import mobile9.database.SectionTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The services Android starts for the app, as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

    /**
     * Four bytes are enough for recovery to find a non-empty file.
     */
    static void put(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{'P', 'K', 3, 4});
        }
    }

    @Test
    public void reinstallRecoversTheDownloadFolderAndTheRecoveredApkInstalls() throws Exception {
        Downloader.downloadService = null;
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File root = new File(Environment.getExternalStorageDirectory(), "filehub");
        // Names follow different patterns per family: "name_id", a folder before the id, and
        // numbered parts of one sticker pack.
        put(new File(root, "wallpapers/filehub Wallpapers/2.png"));
        put(new File(root, "ringtones/Wind Chime_15.wav"));
        put(new File(root, "stickers/34_001.png"));
        put(new File(root, "stickers/34_002.png"));
        put(new File(root, "apps/19.apk"));

        MainActivity activity = AppRun.startToHome();
        Intent started;
        // Other services may be started first, so started intents are skipped until RecoverService
        // comes up.
        do {
            started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !RecoverService.class.getName().equals(started.getComponent().getClassName()));
        assertTrue("the splash starts recovery", started != null && started.getBooleanExtra("first_launch", false));
        assertTrue(activity.getPackageManager().resolveService(started, 0) != null);
        // Robolectric does not run started services, so RecoverService is built and given the same
        // intent by hand.
        Robolectric.buildService(RecoverService.class, started).create().startCommand(0, 1);
        // Five files give four rows, because both sticker parts belong to pack 34.
        assertTrue(AppRun.waitFor(() -> SugarRecord.count(DownloadTable.class, "status = 3", null) == 4, 10000));

        // The named ringtone is renamed to its id.
        assertTrue(new File(root, "ringtones/15.wav").exists());
        assertEquals(2, DownloadTest.row("34").getUnzippedFiles());
        String[][] expected = {{"2", "Deep Blue"}, {"15", "Wind Chime"}, {"34", "Sleepy Dogs"}, {"19", "Torch Light"}};
        for (String[] file : expected) {
            GalleryFile info = App.getGson().fromJson(DownloadTest.row(file[0]).getJsonData(), GalleryFile.class);
            assertEquals(file[1], info.name);
        }

        // The recovered APK installs through the FileProvider
        DownloadTest.familyItems(activity, "Apps", "Torch Light");
        DownloadTest.find(activity.getWindow().getDecorView(), R.id.tap, "Torch Light").performClick();
        DownloadTest.choose(0); // Install
        Intent install = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
        assertEquals("content://com.mobile9.market.ggs.provider/filehub/apps/19.apk", install.getDataString());
        // Exactly the read grant, no other flags.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
    }

    @Test
    public void closingTheAppQueuesClearServiceWhichDropsCacheRowsOlderThanADay() throws Exception {
        AppRun.startServer();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, AppRun.launcherIntent()).setup();
        int now = ScreenSize.getCurrentTimeSeconds();
        FileTable oldFile = new FileTable();
        // One minute past a day old against one minute short of it, so the cut-off sits at exactly
        // 24 hours.
        oldFile.setTimestamp(now - 24 * 3600 - 60);
        oldFile.save();
        FileTable newFile = new FileTable();
        newFile.setTimestamp(now - 24 * 3600 + 60);
        newFile.save();
        SectionTable oldSection = new SectionTable();
        oldSection.setTimestamp(now - 2 * 24 * 3600);
        oldSection.save();

        // Destroying the activity is what queues the cleanup job.
        app.pause().stop().destroy();
        JobScheduler jobs = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = jobs.getPendingJob(1);
        assertEquals(ClearService.class.getName(), job.getService().getClassName());
        // The scheduler never runs the job here, so the work is handed to the service directly.
        ClearService service = Robolectric.buildService(ClearService.class).create().get();
        service.onHandleWork(new Intent());

        assertEquals(null, SugarRecord.findById(FileTable.class, oldFile.getId()));
        assertEquals(null, SugarRecord.findById(SectionTable.class, oldSection.getId()));
        assertTrue(SugarRecord.findById(FileTable.class, newFile.getId()) != null);
    }
}
