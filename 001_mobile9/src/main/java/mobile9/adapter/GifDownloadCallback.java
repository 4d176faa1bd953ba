package mobile9.adapter;

import mobile9.common.Gif;

/**
 * Passes the GIF download result back to the adapter that started it.
 */
public class GifDownloadCallback implements Gif.Callback {

    public final FileAdapter adapter;

    public GifDownloadCallback(FileAdapter adapter) {
        this.adapter = adapter;
    }

}
