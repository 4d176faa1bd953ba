package mobile9.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import mobile9.backend.model.GalleryFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Where each family's downloads live and what the files are called. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    static GalleryFile file(int id, String mangaId, String family, String ext) {
        GalleryFile file = new GalleryFile();
        file.id = id;
        file.manga_id = mangaId;
        file.family = family;
        file.ext = ext;
        return file;
    }

    @Test
    public void eachFamilyHasItsFolderAndFilesAreNamedByIdAndExtension() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileManager.storageLocation = null;
        String root = new File(Environment.getExternalStorageDirectory(), "filehub").getAbsolutePath();
        assertEquals(root + "/wallpapers/filehub Wallpapers/1.png", FileManager.getLocalFile(file(1, null, "wallpapers", "png")).getPath());
        assertEquals(root + "/icons/filehub Icons/9.zip", FileManager.getLocalFile(file(9, null, "icons", "zip")).getPath());
        assertEquals(root + "/ringtones/13.wav", FileManager.getLocalFile(file(13, null, "ringtones", "wav")).getPath());
        assertEquals(root + "/manga/m37.zip", FileManager.getLocalFile(file(0, "m37", "manga", "zip")).getPath());
        assertEquals(root + "/stickers/5.zip", FileManager.getLocalFile(file(5, null, "chat", "zip")).getPath());
        assertEquals(root + "/messages/filehub Animated GIFs/7.gif", FileManager.getLocalFile(file(7, null, "messages", "gif")).getPath());

        FileManager.prepareDirectories(null, new HashSet<>(Arrays.asList("messages", "ringtones")));
        for (String folder : new String[]{"filehub Picture Messages", "filehub Video Messages", "filehub Animated GIFs"}) {
            assertTrue(folder, new File(root + "/messages", folder).isDirectory());
        }
        assertTrue(new File(root, "ringtones").isDirectory());

        // Internal storage: the root is in the app's own files folder, which the app can write.
        FileManager.storageLocation = "internal";
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        assertEquals(new File(filesDir, "filehub").getPath(), FileManager.getStorageRoot());
        FileManager.storageLocation = null;
    }
}
