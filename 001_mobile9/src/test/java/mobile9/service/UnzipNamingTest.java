package mobile9.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mobile9.backend.model.FileLinks;
import mobile9.backend.model.GalleryFile;
import mobile9.common.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** A downloaded pack is unpacked next to it and its parts renamed <file id>_NNN.<ext>. */
@RunWith(RobolectricTestRunner.class)
public class UnzipNamingTest {

    /**
     * Writes a zip at the path the app would download file `id` to. Each entry holds its own name,
     * so a renamed part can be traced back to it. Directory entries are written with no bytes.
     */
    static DownloadService.DownloadTask downloaded(int id, String... entries) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Static, so it is cleared to keep a location from an earlier test from being reused.
        FileManager.storageLocation = null;
        GalleryFile file = new GalleryFile();
        file.id = id;
        file.family = "stickers";
        file.ext = "zip";
        file.links = new FileLinks();
        file.links.download = "https://gallery.files.example/d/" + id + "/";
        File zip = FileManager.getLocalFile(file);
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.endsWith("/") ? new byte[0] : entry.getBytes());
                out.closeEntry();
            }
        }
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        return service.new DownloadTask(file);
    }

    @Test
    public void partsAreNumberedInArchiveOrderWhileItsOwnFilesAndEscapesAreDropped() throws Exception {
        // "pack/cat.png" becomes 77_001.png because parts are numbered in archive order, even from
        // a subfolder. mobile9.txt and the "../" entry are dropped. README keeps its name.
        DownloadService.DownloadTask task = downloaded(77, "pack/", "pack/cat.png", "dog.webp", "mobile9.txt", "README",
                "../outside.png");
        assertEquals(1, (int) task.finishDownload(1));
        File dir = FileManager.getLocalFile(task.file).getParentFile();
        String[] names = dir.list();
        Arrays.sort(names);
        // The zip itself is no longer in the folder after unpacking.
        assertEquals(Arrays.asList("77_001.png", "77_002.webp", "README"), Arrays.asList(names));
        assertEquals("pack/cat.png", new String(java.nio.file.Files.readAllBytes(new File(dir, "77_001.png").toPath())));
        assertFalse(new File(dir.getParentFile(), "outside.png").exists());
        assertEquals(3, task.table.getStatus());
        // Only the two numbered parts count; README is not included.
        assertEquals(2, task.table.getUnzippedFiles());
    }

    @Test
    public void anArchiveWithNothingInItIsDeletedAndTheDownloadFails() throws Exception {
        // The only entry is a directory, so nothing can be unpacked.
        DownloadService.DownloadTask task = downloaded(78, "empty/");
        task.finishDownload(1);
        assertFalse(FileManager.getLocalFile(task.file).exists());
        assertEquals(-1, task.table.getStatus());
    }
}
