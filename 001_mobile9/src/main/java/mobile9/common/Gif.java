package mobile9.common;

import android.os.AsyncTask;

import java.io.IOException;

import mobile9.core.Http;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads an animated GIF into memory for the GIF view.
 */
public class Gif {

    public interface Callback {
        /**
         * Called on the main thread with the GIF bytes, or null when the download failed.
         */
        void onDownloaded(byte[] data);
    }

    public static class DownloadTask extends AsyncTask<Void, Void, byte[]> {
        public final String url;
        public final Callback callback;

        public DownloadTask(String url, Callback callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            try {
                // A failed status, a missing body, an IO error or a malformed URL
                // (IllegalArgumentException) all give null instead of failing the task.
                Response response = Http.newRequest().setUrl(url).buildCall().execute();
                ResponseBody body = response.body();
                try {
                    return response.isSuccessful() && body != null ? body.bytes() : null;
                } finally {
                    // Closed in finally, so the connection is released even when reading the body
                    // throws.
                    response.close();
                }
            } catch (IOException | IllegalArgumentException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(byte[] data) {
            // Runs on the main thread; AsyncTask skips it when the task was cancelled.
            callback.onDownloaded(data);
        }
    }
}
