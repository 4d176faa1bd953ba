/*
 * Stand-in for the SDK's offerwall and rewarded-video servers (www.offers.example, portal.example), for tests
 * and local runs: answers computed from the request and the data set in stubs/server/data (offers.json).
 *
 *   POST www.offers.example/sdk_notice/   the notice (header App-Key, form sub_pubid, app, ver, v, view):
 *                                         credential check of the app key against the data's apps; a key
 *                                         registered for the app opens a session (cookie ow_sid) and gets
 *                                         {credential{success, app_key}, enable{enable_gigs}, is_police, vc,
 *                                         passive_video_interval}; any other key gets credential{success:false,
 *                                         msg}
 *   www.offers.example/tasks/?[op=category&cid=|ty=3]   the gig list page of the session (HTML): gigs by
 *                                         category, or the gigs the session's user watched in this app, kept
 *                                         across sessions (ty=3); no session: 403
 *   portal.example/profile/?ty=faq&gig=&vpn=     the help page
 *   portal.example/task/?tid=             the page of one gig (HTML)
 *   POST portal.example/task/ op=         the task API of the session (JSON):
 *        get_page                         the next page gig {success, gid, ts, page_info{url, min_watch_time}}
 *        get_video [check=1]              the next video {success, gid, ts, video_type, video_html, coins_converted,
 *                                         coin_dp, video_info{id, url, ourl, min_watch_time, max_error_time}}
 *                                         (video_category, exclude_gid; none when the app's videos are off;
 *                                         ft=1: featured pages only)
 *        watched tid hsh                  hsh must be hex(AES/CBC of "<tid>,<ts>", zero padded) with the SDK's
 *                                         key and IV, ts the one this session was given for tid; then the gig
 *                                         counts as watched and the answer is the next page / video
 *        report_prob tid sid, skip_video tid   recorded; the answer is the next video
 *        get_police_video                 the police videos (array)
 *   portal.example/page/<tid>/            the page a surf gig shows
 */
package stubs.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubs.server.ContentServer.Req;
import stubs.server.ContentServer.Res;

final class OffersApi {
    static final String OFFERS = "www.offers.example";
    static final String PORTAL = "portal.example";
    /** The values of com.torvito.sdk.core.MCrypt's key and IV, shared by the SDK and its server. */
    static final String MCRYPT_KEY = "0123456789abcdef";
    static final String MCRYPT_IV = "fedcba9876543210";

    static class AppRec {
        String app_key;
        String app;
        boolean enable_gigs;
        boolean enable_videos;
        boolean is_police;
        String vc;
        int passive_video_interval;
    }

    static class Category {
        int cid;
        String name;
    }

    static class Gig {
        String tid;
        String gid;
        int cid;
        String title;
        int min_watch_time;
        double coins;
        boolean featured;
        String video_type;
        String id;
        int max_error_time;
        int coin_dp;
        int category;
        boolean html;
        boolean police;

        String id() {
            return tid != null ? tid : gid;
        }

        boolean isVideo() {
            return gid != null;
        }
    }

    static class OffersDoc {
        List<AppRec> apps;
        List<Category> categories;
        List<Gig> pages;
        List<Gig> videos;
    }

    /** One offerwall session, opened by a notice with a registered key. */
    static class Session {
        AppRec app;
        String user;
        /** The ts given out for each gig id. */
        final Map<String, Integer> issued = new ConcurrentHashMap<>();
        /** The gigs the user watched in this app, kept across sessions. */
        Set<String> watched;
        final Set<String> dropped = ConcurrentHashMap.newKeySet();
    }

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> WATCHED = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_SESSION = new AtomicInteger(1);
    private static volatile OffersDoc doc;

    private OffersApi() {
    }

    static Res answer(Api api, Req r) {
        String first = r.seg(0);
        if (OFFERS.equals(r.host) && "sdk_notice".equals(first)) {
            return notice(api, r);
        }
        Session s = session(api, r);
        if (OFFERS.equals(r.host) && "tasks".equals(first)) {
            return s == null ? noSession(api) : gigList(api, r, s);
        }
        if (PORTAL.equals(r.host) && "profile".equals(first) && "faq".equals(r.q("ty"))) {
            return help(api, r);
        }
        if (PORTAL.equals(r.host) && "page".equals(first) && find(r.seg(1)) != null) {
            Gig g = find(r.seg(1));
            return Res.text(200, Api.HTML, api.page(g.title, "<h1>" + Api.esc(g.title) + "</h1>", null));
        }
        if (PORTAL.equals(r.host) && "task".equals(first)) {
            if (s == null) {
                return r.q("op") != null ? api.json(Api.o("success", false, "msg", "No session: open the offerwall first"))
                        : noSession(api);
            }
            return r.q("op") != null ? task(api, r, s) : gigPage(api, r);
        }
        return api.notFound(r.host + r.path);
    }

    // ------------------------------------------------------------------ notice

    static Res notice(Api api, Req r) {
        String key = r.headers.getFirst("App-Key");
        String app = r.q("app", "");
        AppRec rec = null;
        for (AppRec a : doc().apps) {
            if (a.app_key.equals(key)) {
                rec = a;
            }
        }
        String msg = null;
        if (key == null || key.isEmpty()) {
            msg = "No app key was sent.";
        } else if (rec == null) {
            msg = "The app key " + key + " is not registered.";
        } else if (!rec.app.equals(app)) {
            msg = "The app key " + key + " does not belong to " + app + ".";
        } else if (r.q("sub_pubid", "").isEmpty()) {
            msg = "No user id was sent.";
        }
        if (msg != null) {
            return api.json(Api.o("credential", Api.o("success", false, "msg", msg), "enable", Api.o("enable_gigs", false)));
        }
        Session s = new Session();
        s.app = rec;
        s.user = r.q("sub_pubid");
        s.watched = WATCHED.computeIfAbsent(api.base + "|" + key + "|" + s.user, k -> ConcurrentHashMap.newKeySet());
        String sid = "s" + NEXT_SESSION.getAndIncrement();
        SESSIONS.put(api.base + "|" + sid, s);
        Res res = api.json(Api.o("credential", Api.o("success", true, "app_key", key, "msg", ""),
                "enable", Api.o("enable_gigs", rec.enable_gigs), "is_police", rec.is_police,
                "force_notification_screenshot", new String[0], "passive_video_interval", rec.passive_video_interval,
                "coin", "", "vc", rec.vc));
        res.headers.put("Set-Cookie", "ow_sid=" + sid + "; Path=/");
        return res;
    }

    static Session session(Api api, Req r) {
        String sid = r.cookie("ow_sid");
        return sid == null ? null : SESSIONS.get(api.base + "|" + sid);
    }

    static Res noSession(Api api) {
        return Res.text(403, Api.HTML, api.page("Offers", "<p>Please open the offers from the app.</p>", null));
    }

    // ------------------------------------------------------------------ pages

    /** The gig list: the gigs of a category, the user's watched ones (ty=3), or all; entries open through the page bridge. */
    static Res gigList(Api api, Req r, Session s) {
        boolean history = "3".equals(r.q("ty"));
        int cid = "category".equals(r.q("op")) ? Api.parseInt(r.q("cid", ""), -1) : 0;
        StringBuilder body = new StringBuilder();
        int count = 0;
        double earned = 0;
        for (Category c : doc().categories) {
            if (cid > 0 && c.cid != cid) {
                continue;
            }
            StringBuilder items = new StringBuilder();
            for (Gig g : all()) {
                if (g.cid != c.cid || g.police || history != s.watched.contains(g.id())) {
                    continue;
                }
                count++;
                earned += g.coins;
                String link = api.u(PORTAL, "/task/?tid=" + g.id());
                items.append("<li><a href=\"").append(Api.esc(link)).append("\" onclick=\"gigs.performClick(this.href, ")
                        .append(count - 1).append(");return false;\">").append(Api.esc(g.title)).append("</a> ")
                        .append(coins(g.coins)).append(" coins</li>");
            }
            if (items.length() > 0) {
                body.append("<h2><a href=\"").append(Api.esc(api.u(OFFERS, "/tasks/?op=category&cid=" + c.cid))).append("\">")
                        .append(Api.esc(c.name)).append("</a></h2><ul>").append(items).append("</ul>");
            }
        }
        if (history) {
            body.insert(0, "<p>Earned: " + coins(earned) + " coins</p>");
        } else {
            body.append("<button onclick=\"gigs.openAutoRedirectPage(false)\">Surf pages</button>")
                    .append("<button onclick=\"gigs.openYoutubeVideo()\">Watch videos</button>");
        }
        body.insert(0, "<p>User " + Api.esc(s.user) + "</p>");
        String script = "<script>var available = " + (count > 0 ? 1 : 0) + ";</script>";
        return Res.text(200, Api.HTML, api.page(history ? "History" : "Offers", body + script, null));
    }

    static Res gigPage(Api api, Req r) {
        Gig g = find(r.q("tid"));
        if (g == null || g.police) {
            return api.notFound(r.host + r.path);
        }
        String action = g.isVideo() ? "gigs.openGenericVideo(false, " + g.category + ")"
                : "gigs.openAutoRedirectPage(" + g.featured + ")";
        return Res.text(200, Api.HTML, api.page(g.title, "<h1>" + Api.esc(g.title) + "</h1><p>Watch for "
                + g.min_watch_time + " s to earn " + coins(g.coins) + " coins.</p><button onclick=\"" + action
                + "\">Start</button>", null));
    }

    static Res help(Api api, Req r) {
        String text = "1".equals(r.q("vpn")) ? "Offers are not shown while a VPN is on."
                : "1".equals(r.q("gig")) ? "Pick a gig from the list and follow its steps to earn coins."
                : "There are no gigs for you right now.";
        return Res.text(200, Api.HTML, api.page("Help", "<h1>Help</h1><p>" + text + "</p>", null));
    }

    // ------------------------------------------------------------------ task API

    static Res task(Api api, Req r, Session s) {
        switch (r.q("op")) {
            case "get_page":
                return api.json(nextPage(api, r, s));
            case "get_video":
                if ("1".equals(r.q("check"))) {
                    return api.json(Api.o("success", nextVideo(r, s) != null));
                }
                return api.json(video(api, r, s, nextVideo(r, s)));
            case "watched":
                Gig g = find(r.q("tid"));
                if (g == null || !hashMatches(r.q("hsh"), g.id() + "," + s.issued.get(g.id()))) {
                    return api.json(Api.o("success", false, "msg", "The watch could not be verified."));
                }
                s.watched.add(g.id());
                return api.json(g.isVideo() ? video(api, r, s, nextVideo(r, s)) : nextPage(api, r, s));
            case "report_prob":
            case "skip_video":
                Gig v = find(r.q("tid"));
                if (v == null || !v.isVideo() || ("report_prob".equals(r.q("op")) && r.q("sid", "").isEmpty())) {
                    return api.json(Api.o("success", false, "msg", "Unknown video or problem."));
                }
                s.dropped.add(v.id());
                return api.json(video(api, r, s, nextVideo(r, s)));
            case "get_police_video":
                List<Object> police = new ArrayList<>();
                for (Gig p : doc().videos) {
                    if (p.police) {
                        police.add(video(api, r, s, p));
                    }
                }
                return api.json(police);
            default:
                return api.json(Api.o("success", false, "msg", "Unknown op " + r.q("op")));
        }
    }

    static Map<String, Object> nextPage(Api api, Req r, Session s) {
        boolean featured = "1".equals(r.q("ft"));
        for (Gig g : doc().pages) {
            if (g.featured == featured && !s.watched.contains(g.id())) {
                return Api.o("success", true, "gid", g.id(), "ts", issue(s, g), "page_info",
                        Api.o("url", api.u(PORTAL, "/page/" + g.id() + "/"), "min_watch_time", g.min_watch_time));
            }
        }
        return Api.o("success", false);
    }

    static Gig nextVideo(Req r, Session s) {
        if (!s.app.enable_videos) {
            return null;
        }
        int category = Api.parseInt(r.q("video_category", "0"), 0);
        Set<String> exclude = new LinkedHashSet<>(Arrays.asList(r.q("exclude_gid", "").split(",")));
        exclude.add(r.q("tid", ""));
        for (Gig g : doc().videos) {
            if (!g.police && (category <= 0 || g.category == category) && !exclude.contains(g.id())
                    && !s.watched.contains(g.id()) && !s.dropped.contains(g.id())) {
                return g;
            }
        }
        return null;
    }

    static Map<String, Object> video(Api api, Req r, Session s, Gig g) {
        if (g == null) {
            return Api.o("success", false);
        }
        Map<String, Object> info = Api.o("id", g.id, "url", api.u(PORTAL, "/video/" + g.id() + "/"),
                "ourl", "https://www.video-site.example/watch?v=" + g.id, "min_watch_time", g.min_watch_time,
                "max_error_time", g.max_error_time);
        String html = g.html ? "<html><body><div id=\"player\" data-video=\"" + g.id + "\"></div></body></html>" : "";
        return Api.o("success", true, "gid", g.id(), "ts", issue(s, g), "video_type", g.video_type, "video_html", html,
                "enable_touch", false, "continuous", false, "coins_converted", g.coins, "coin_dp", g.coin_dp,
                "video_info", info);
    }

    static int issue(Session s, Gig g) {
        int ts = (int) (System.currentTimeMillis() / 1000);
        s.issued.put(g.id(), ts);
        return ts;
    }

    /** hsh is the hex of MCrypt's AES/CBC (no padding, zero filled) of the expected text. */
    static boolean hashMatches(String hsh, String expected) {
        if (hsh == null || hsh.isEmpty() || hsh.length() % 32 != 0 || !hsh.matches("[0-9a-f]+")) {
            return false;
        }
        try {
            byte[] data = new byte[hsh.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(hsh.substring(i * 2, i * 2 + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MCRYPT_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(MCRYPT_IV.getBytes(StandardCharsets.UTF_8)));
            String plain = new String(cipher.doFinal(data), StandardCharsets.UTF_8);
            int end = plain.length();
            while (end > 0 && plain.charAt(end - 1) == '\0') {
                end--;
            }
            return plain.substring(0, end).equals(expected);
        } catch (Exception e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ data

    static List<Gig> all() {
        List<Gig> all = new ArrayList<>(doc().pages);
        all.addAll(doc().videos);
        return all;
    }

    static Gig find(String id) {
        for (Gig g : all()) {
            if (g.id().equals(id)) {
                return g;
            }
        }
        return null;
    }

    static String coins(double c) {
        return c == Math.rint(c) ? String.valueOf((long) c) : String.format(Locale.US, "%.2f", c);
    }

    static OffersDoc doc() {
        if (doc == null) {
            try (Reader reader = Files.newBufferedReader(Catalog.dataDir().resolve("offers.json"), StandardCharsets.UTF_8)) {
                doc = new Gson().fromJson(reader, OffersDoc.class);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return doc;
    }
}
