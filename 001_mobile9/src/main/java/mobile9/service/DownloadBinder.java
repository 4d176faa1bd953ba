/*
 * Binder handed to bound clients so they can call the DownloadService instance directly.
 */
package mobile9.service;

import android.os.Binder;

public class DownloadBinder extends Binder {

    public DownloadService service;

    public DownloadBinder(DownloadService service) {
        super();
        this.service = service;
    }
}
