package mobile9.common;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import mobile9.core.Error;
import mobile9.core.Result;

/**
 * Extracts an archive into the directory that holds it.
 */
public class Unzip {

    public static final String fileSeparator = File.separator;

    /**
     * The archive file is deleted after extraction whether or not any entries succeeded.
     * Error.CUSTOM is returned when no regular file was extracted.
     */
    public static Result unzip(mobile9.backend.model.File cmd) {
        final java.io.File file = FileManager.getLocalFile(cmd);
        String initialDir = file.getParent();

        List<String> files = new ArrayList<>();
        List<String> directories = new ArrayList<>();
        Error error = null;

        ZipInputStream in = null;
        InputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            is = null;
        }

        if (is != null) {
            // From API 24 (N) entry names are decoded as CP866. Older devices use the default
            // decoding.
            Charset charset = Charset.forName("CP866");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                in = new ZipInputStream(new BufferedInputStream(is), charset);
            } else {
                in = new ZipInputStream(new BufferedInputStream(is));
            }
            ZipEntry entry;
            String name, dir;
            while (true) {
                try {
                    if (in == null || ((entry = in.getNextEntry()) == null)) {
                        break;
                    }
                } catch (IOException e) {
                    continue;
                }
                name = entry.getName();
                // Entry names are resolved against the archive's own directory.
                name = initialDir + fileSeparator + name;
                try {
                    // Entries whose canonical path falls outside that directory, such as ones
                    // containing "../", are skipped.
                    if (!isInsideDir(initialDir, name)) {
                        continue;
                    }
                } catch (IOException e) {
                    continue;
                }
                if (entry.isDirectory()) {
                    File dirFile = new File(name);
                    if (!dirFile.isDirectory()) {
                        dirFile.mkdirs();
                    }
                    // Inserted at the front, so the list ends up in reverse archive order.
                    directories.add(0, name);
                } else {
                    try {
                        // A file that fails to extract is left out of files, and the loop goes on
                        // with the next entry.
                        extractEntry(name, in);
                        files.add(name);
                    } catch (IOException e) {
                    }
                }
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }

        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        file.delete();

        UnzipResult result = new UnzipResult();
        result.files = files;
        result.directories = directories;
        if (files.isEmpty()) {
            error = Error.CUSTOM;
        }
        return new Result(error, result);
    }

    /**
     * The separator is added to the prefix so that "/a/bc" does not count as inside "/a/b".
     */
    private static boolean isInsideDir(String baseDir, String path) throws IOException {
        String base = new File(String.valueOf(baseDir)).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(fileSeparator) ? base : base + fileSeparator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Overwrites any existing file. It reads only to the end of the current entry, because
     * ZipInputStream returns -1 at each entry boundary.
     */
    public static void extractEntry(String name, ZipInputStream in) throws IOException {
        File file = new File(name);
        File parent = file.getParentFile();
        parent.mkdirs();

        int size;
        byte[] buffer = new byte[2048];

        FileOutputStream fos = new FileOutputStream(name);
        BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);

        while ((size = in.read(buffer, 0, buffer.length)) != -1) {
            bos.write(buffer, 0, size);
        }
        bos.flush();
        bos.close();
    }

    public static class UnzipResult {
        public List<String> files;
        public List<String> directories;
    }
}
