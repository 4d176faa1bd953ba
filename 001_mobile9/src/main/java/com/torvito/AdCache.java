package com.torvito;

import com.torvito.sdk.core.Http;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class AdCache extends AsyncTask<String, Void, String> {
	private final static String TAG = "[TorviTo]AdCache";
	private String mLocation;
	private Context mContext;

	public AdCache(Context context) {
		this.mContext = context;
	}

	public String getLocation() {
		return mLocation;
	}

	private String generateTempFileName(String url) {
		String filename;
		filename = url.replaceAll("\\(?\\b(http[s]://)[-A-Za-z0-9+&@#%?=~_()|!:,.;]*", "");
		filename = filename.substring(1).replaceAll("/", ".");
		return filename;
	}

	private String generateNativePath(String real) {
		return "file://" + real;
	}

	@Override
	protected String doInBackground(String... params) {
		String url;
		mLocation = params[0];
		url = mLocation;

		File cacheFile = null;
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;

		try {
			// check if file aready exists
			String tempfile = generateTempFileName(mLocation);
			cacheFile = new File(mContext.getCacheDir(), tempfile);
			// A non-empty file counts as a finished download; a zero-length or absent file falls
			// through to the network.
			if (cacheFile.length() > 0) {
				url = generateNativePath(cacheFile.getAbsolutePath());
				return url;
			}

			// download if not exists
			connection = (HttpURLConnection) new URL(Http.getCustomUrl(mLocation)).openConnection();
			if (Build.VERSION.SDK_INT >= 21) connection.setUseCaches(false);
			connection.setConnectTimeout(10000);
			connection.connect();
			// Only a 200 response writes the file; any other code returns the remote location
			// unchanged, so the caller still gets a usable URL.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				input = connection.getInputStream();
				output = new FileOutputStream(cacheFile.getAbsolutePath());

				byte data[] = new byte[4096];
				int count;
				// Copied in 4 KB chunks until read returns -1 at the end of the stream.
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
				url = generateNativePath(cacheFile.getAbsolutePath());
			}
			else {
				return url;
			}

		} catch (Exception e) {
			Log.d(TAG, e.toString());
			// A partly written file is deleted so the length check at the top does not later treat
			// it as complete; url still holds the original location here.
			if (output != null && cacheFile != null) cacheFile.delete();
		} finally {
			try {
				if (output != null) output.close();
				if (input != null) input.close();
			} catch (Exception ex) {
			}

			if (connection != null)
				connection.disconnect();
		}

		return url;
	}
}
