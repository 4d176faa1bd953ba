package mobile9;

import android.webkit.JsResult;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays a web page's part under Robolectric, where no page script runs (use with
 * {@code @Config(shadows = WebPage.class)}): the page finishes loading, and each expression the app
 * evaluates through a "javascript:alert(...)" URL is answered through the WebView's chrome client.
 */
@Implements(WebView.class)
public class WebPage extends ShadowWebView {
    /**
     * Group 1 is the numeric tag and group 2 the expression, from a script ending in "})())". The
     * answer goes back as "tag|value".
     */
    private static final Pattern EVAL = Pattern.compile("return '(\\d+)\\|' \\+ (.*)\\}\\)\\(\\)\\)$");
    private final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            // Only javascript: URLs are recorded, for play to answer.
            scripts.add(url);
        }
        super.loadUrl(url);
    }

    /** The page at url has loaded; answers(expression) is what the page's script gives, null for a script error. */
    public static void play(WebView web, String url, Function<String, String> answers) {
        WebPage page = Shadow.extract(web);
        // Clears the list, so only scripts issued in response to this page finish are answered.
        page.scripts.clear();
        page.getWebViewClient().onPageFinished(web, url);
        // Iterates a copy because a handler that loads another script URL adds to the list while
        // the loop runs.
        for (String script : new ArrayList<>(page.scripts)) {
            Matcher m = EVAL.matcher(script);
            // A script that does not match, or a null answer, gets no alert, the way a script
            // error gives none.
            String value = m.find() ? answers.apply(m.group(2)) : null;
            if (value != null && page.getWebChromeClient() != null) {
                // The JsResult passed in ignores confirm or cancel.
                page.getWebChromeClient().onJsAlert(web, url, m.group(1) + "|" + value, new JsResult(r -> { }));
            }
        }
    }

    /** A request as the page makes it: {status, body, Set-Cookie}. */
    public static String[] fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        int status = c.getResponseCode();
        // getInputStream throws for status 400 and above, so the body of an error is read from the
        // error stream.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return new String[] {String.valueOf(status), out.toString(StandardCharsets.UTF_8.name()), c.getHeaderField("Set-Cookie")};
    }
}
