/*
 * Shows one manga chapter. With a "url" argument, the page is shown in a MangaWebView built from
 * the html/manga.html asset; without one, the chapter name is shown with the next panel. A host
 * activity that implements Listener is picked up in onAttach, dropped in onDetach, and receives
 * read-button clicks through onReadChapter. Tap and click listeners are set only between onStart
 * and onStop.
 */
package mobile9.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mobile9.market.ggs.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import mobile9.backend.model.MangaChapter;
import mobile9.core.App;
import mobile9.view.MangaWebView;

public class MangaFragment extends Fragment implements View.OnClickListener, MangaWebView.OnTapListener {
    public MangaChapter chapter;
    public String chapterUrl;
    public MangaWebView webView;
    public View nextButton;
    public TextView titleView;
    public Button readButton;
    public Listener listener;

    public MangaFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Listener) {
            listener = (Listener) context;
        }

    }

    @Override
    public void onClick(View v) {
        if(listener != null) {
            // Clicks are forwarded only for the read button, and only while a listener is
            // attached.
            if(v.getId() == R.id.read) {
                listener.onReadChapter(chapter);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            chapterUrl = args.getString("url");
            String chapterJson = args.getString("chapter_info");
            if(chapterJson != null) {
                chapter = App.getGson().fromJson(chapterJson, MangaChapter.class);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manga, parent, false);
        webView = (MangaWebView) rootView.findViewById(R.id.web);
        nextButton = rootView.findViewById(R.id.next);
        titleView = (TextView) rootView.findViewById(R.id.title);
        readButton = (Button) rootView.findViewById(R.id.read);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(webView != null) {
            webView.destroy();
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        webView.setOnTapListener(null);
        readButton.setOnClickListener(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        webView.setOnTapListener(this);
        readButton.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The URL takes precedence over chapter info when both arguments are present.
        if(chapterUrl != null) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
            // The app cache lives in the activity's cache directory; without one, the cache
            // settings are left as they are.
            File cacheDirFile = getActivity().getCacheDir();
            if(cacheDirFile != null) {
                webSettings.setAppCacheEnabled(true);
                webSettings.setAppCachePath(cacheDirFile.getAbsolutePath());
                // Cached content is preferred even when it is expired.
                webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }

            // Stays empty if the asset cannot be read, so an empty page is loaded.
            String data = "";

            try {
                InputStream stream = getActivity().getAssets().open("html/manga.html");
                // The whole asset is read in one call into a buffer sized by available().
                byte[] buffer = new byte[stream.available()];
                stream.read(buffer);
                stream.close();
                data = new String(buffer);
                // Puts the escaped chapter URL where the template has the __URL__ placeholder.
                data = data.replace("__URL__", encodeUrlForPage(chapterUrl));
            } catch (IOException e) {
            }

            // Loads the filled template as UTF-8 HTML with an empty base URL and history URL.
            webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
            webView.setVisibility(View.VISIBLE);
        } else if(chapter != null) {
            titleView.setText(chapter.name);
            nextButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Percent-encodes control characters, space, DEL, both quote marks, angle brackets, backslash
     * and backtick as %XX in uppercase hex. All other characters pass unchanged, including '%' and
     * non-ASCII ones. For example, "a b'c" becomes "a%20b%27c".
     */
    private static String encodeUrlForPage(String url) {
        StringBuilder builder = new StringBuilder(url.length());
        for(char c : url.toCharArray()) {
            // c <= 0x20 covers every control character plus space.
            if(c <= 0x20 || c == 0x7f || c == '"' || c == '\'' || c == '<' || c == '>' || c == '\\' || c == '`') {
                builder.append(String.format("%%%02X", (int) c));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Implemented by the host activity: opening a chapter from this page, and a tap on the reader.
     */
    public interface Listener {
        void onReadChapter(MangaChapter chapter);

        void onToggleToolbar();
    }
}
