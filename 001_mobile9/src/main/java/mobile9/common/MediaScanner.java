package mobile9.common;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Has the media scanner index files, so downloads show in the gallery and sound pickers. The
 * connection is closed once the last file is scanned.
 */
public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    public Context context;
    public File[] files;
    public MediaScannerConnection connection;
    /**
     * Completed scans, counted under the lock because scan results can arrive on other threads.
     */
    private int scanned;

    public MediaScanner(Context context) {
        this(context, new File[0]);
    }

    public MediaScanner(Context context, File[] files) {
        this.context = context;
        this.files = files;
        connection = new MediaScannerConnection(context, this);
    }

    public void connect() {
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // With no files no onScanCompleted ever arrives, so the connection is closed here or it
        // would stay bound.
        if (files.length == 0) {
            connection.disconnect();
            return;
        }
        for (File file : files) {
            connection.scanFile(file.getAbsolutePath(), null);
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        synchronized (this) {
            scanned++;
            if (scanned < files.length) {
                return;
            }
        }
        // Reached only by the call that brings scanned up to files.length. With 3 files the first
        // two callbacks return and the third disconnects.
        connection.disconnect();
    }
}
