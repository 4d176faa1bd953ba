/*
 * Stand-in for the SDK's ad server and install-tracking endpoint (www.adserver.example, ads.example,
 * www.tracking.example), for tests and local runs: answers computed from the request and the data set in
 * stubs/server/data (ads.json: one ad per space id).
 *
 *   <ad host>/get_ad/?sid=&os=&udid=&aid=&app=&imei=   the ad document that com.torvito.AdResult.init() reads:
 *                                                      {ads_type, ads (HTML), tracker_link, app_icon_url}
 *   <ad host>/img/<sid>/ad.png, /img/<sid>/icon.png    the ad's image and app icon (solid-colour PNGs)
 *   <ad host>/click/<sid>/?app=&udid=                  the page a click on the ad opens
 *   POST www.tracking.example/track_install/?os=       records the install report (form body: udid, aid, app,
 *                                                      imei, apps, osv, referrer, extra data); installReports()
 *                                                      lists the reports a stand-in received
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.server.ContentServer.Req;
import stubs.server.ContentServer.Res;

public final class AdsApi {
    /** One ad space of ads.json. */
    static class Space {
        String sid;
        int type;
        String title;
        String text;
        @SerializedName("package")
        String packageName;
        int width;
        int height;
        boolean icon;
    }

    static class AdsDoc {
        List<Space> spaces;
    }

    /** Install reports by stand-in (its base URL), in arrival order. */
    private static final Map<String, List<Map<String, String>>> REPORTS = new ConcurrentHashMap<>();
    private static volatile Map<String, Space> spaces;

    private AdsApi() {
    }

    /** The install reports the given stand-in has received: the form fields of each, plus "os", "Cookie" and "App-Key". */
    public static List<Map<String, String>> installReports(ContentServer server) {
        return new ArrayList<>(REPORTS.getOrDefault(server.baseUrl(), Collections.emptyList()));
    }

    static Res answer(Api api, Req r) {
        if ("www.tracking.example".equals(r.host)) {
            return "track_install".equals(r.seg(0)) ? trackInstall(api, r) : api.notFound(r.host + r.path);
        }
        Space space = spaces().get("get_ad".equals(r.seg(0)) ? r.q("sid", "") : String.valueOf(r.seg(1)));
        if (space == null) {
            return api.notFound(r.host + r.path);
        }
        switch (r.seg(0)) {
            case "get_ad":
                return api.json(ad(api, r, space));
            case "img":
                boolean icon = "icon.png".equals(r.seg(2));
                if (!icon && !"ad.png".equals(r.seg(2))) {
                    return api.notFound(r.host + r.path);
                }
                int id = Integer.parseInt(space.sid);
                return Res.of(200, "image/png", icon ? Media.png(96, 96, Media.colour(id, 1))
                        : Media.png(space.width, space.height, Media.colour(id, 0)));
            case "click":
                return Res.text(200, Api.HTML, api.page(space.title, "<h1>" + Api.esc(space.title) + "</h1><p>"
                        + Api.esc(space.text) + "</p><p>" + Api.esc(space.packageName) + "</p>", null));
            default:
                return api.notFound(r.host + r.path);
        }
    }

    /** The ad of a space, with links back at this host; the click link carries the requesting app and device. */
    static Map<String, Object> ad(Api api, Req r, Space space) {
        String img = api.u(r.host, "/img/" + space.sid + "/ad.png");
        String tracker = api.u(r.host, "/click/" + space.sid + "/?app=" + Api.enc(r.q("app", "")) + "&udid=" + Api.enc(r.q("udid", "")));
        String html = "<html><body style=\"margin:0\"><a href=\"" + Api.esc(tracker) + "\"><img src=\"" + img + "\" width=\""
                + space.width + "\" height=\"" + space.height + "\" alt=\"" + Api.esc(space.title) + "\"></a><p>"
                + Api.esc(space.title) + ": " + Api.esc(space.text) + "</p><a href=\"close://now\">Close</a></body></html>";
        Map<String, Object> doc = Api.o("ads_type", space.type, "ads", html, "tracker_link", tracker);
        if (space.icon) {
            doc.put("app_icon_url", api.u(r.host, "/img/" + space.sid + "/icon.png"));
        }
        return doc;
    }

    /** Records the report (a form POST) and answers 200 with the number of reports for this app and device. */
    static Res trackInstall(Api api, Req r) {
        if (!"POST".equals(r.method)) {
            return api.fail(405, "POST the install report");
        }
        Map<String, String> report = new LinkedHashMap<>();
        ContentServer.parseQuery(r.body, report);
        if (!report.containsKey("app") || !report.containsKey("udid")) {
            return api.fail(400, "app and udid are required");
        }
        report.put("os", r.q("os", ""));
        report.put("Cookie", r.headers.getFirst("Cookie"));
        report.put("App-Key", r.headers.getFirst("App-Key"));
        List<Map<String, String>> all = REPORTS.computeIfAbsent(api.base, k -> Collections.synchronizedList(new ArrayList<>()));
        all.add(report);
        long count = all.stream().filter(m -> report.get("app").equals(m.get("app")) && report.get("udid").equals(m.get("udid"))).count();
        return api.json(Api.o("status", "ok", "app", report.get("app"), "udid", report.get("udid"), "reports", count));
    }

    static Map<String, Space> spaces() {
        if (spaces == null) {
            Path file = Catalog.dataDir().resolve("ads.json");
            Map<String, Space> map = new LinkedHashMap<>();
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                for (Space s : new Gson().fromJson(reader, AdsDoc.class).spaces) {
                    map.put(s.sid, s);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            spaces = map;
        }
        return spaces;
    }
}
