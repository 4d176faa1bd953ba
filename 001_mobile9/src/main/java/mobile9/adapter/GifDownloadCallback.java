/*
 * Receives the GIF bytes fetched after the GIF button is tapped and shows them in the adapter's
 * shared GIF views, hiding the spinner on either outcome.
 */
package mobile9.adapter;

import android.view.View;

import mobile9.common.Gif;

public class GifDownloadCallback implements Gif.Callback {

    public final FileAdapter adapter;

    public GifDownloadCallback(FileAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Plays the downloaded GIF; a failed download brings the GIF button back.
     */
    @Override
    public void onDownloaded(byte[] data) {
        adapter.loadingIndicator.setVisibility(View.GONE);
        if (data == null) {
            adapter.gifButton.setVisibility(View.VISIBLE);
            return;
        }
        adapter.gifImage.setBytes(data);
        adapter.gifImage.startAnimation();
    }

}
