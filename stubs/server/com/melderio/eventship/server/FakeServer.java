/*
 * Stands in for the app's own HTTP API (the hosts named *.example in the code: /api/user, /user,
 * /api/event, /event, /timeline, /api/public, /public, /search, /friend, /cdn/policy) and for its
 * file store (upload tokens, the upload at /upload with the fields token, key and file, download
 * URLs, stored bytes at /file/<key>). In-memory, on a loopback port, JDK only: what one call stores,
 * the next reads. SMS is a device: the verification code a call issues is read with verifyCode().
 * Start: java com.melderio.eventship.server.FakeServer [port]   (prints the URL to name in
 * -Deventship.server=...).
 */
package com.melderio.eventship.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class FakeServer {

    /** Paths answered without a session (the caller has none yet, or sends no access_token). */
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList("/user/get_vcode_register",
            "/api/user/activate", "/api/user/register_user", "/user/login", "/api/user/get_vcode_pw",
            "/api/user/forget_password", "/user/basic_info", "/api/public/check_version"));
    /** Request params that are not record fields. */
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("access_token", "appkey",
            "version", "user_id", "uid", "event_id", "times", "end_date", "password"));
    private static final Comparator<Row> NEWEST = Comparator.comparingLong((Row r) -> r.n("t"))
            .thenComparingLong(r -> r.n("id")).reversed();

    /** A record or a request's params: field name to value. */
    static class Row extends LinkedHashMap<String, Object> {
        Row(Object... kv) {
            for (int i = 0; i < kv.length; i += 2) {
                put((String) kv[i], kv[i + 1]);
            }
        }

        String s(String k) {
            Object v = get(k);
            return v == null ? "" : v.toString();
        }

        long n(String k) {
            String v = s(k);
            return v.isEmpty() ? 0 : (long) Double.parseDouble(v);
        }

        Row with(String k, Object v) {
            put(k, v);
            return this;
        }
    }

    private final int requestedPort;
    private HttpServer http;
    private long seq = 1000;
    private final Random random = new Random();
    private final List<Row> users = new ArrayList<>(), events = new ArrayList<>(),
            attenders = new ArrayList<>(), messages = new ArrayList<>(), feeds = new ArrayList<>();
    private final Map<String, String> passwords = new HashMap<>(), vcodes = new HashMap<>();
    /** access_token to {uid, expiry in ms}. */
    private final Map<String, long[]> sessions = new HashMap<>();
    private final Set<String> friends = new HashSet<>(), upTokens = new HashSet<>();
    /** "uid,public uid" to the follow time. */
    private final Map<String, Long> follows = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> queries = new ArrayList<>();
    private Row version = new Row("version_code", 0, "version_name", "", "detail", "", "url", "");
    private int tokenLifetime = 30 * 24 * 3600;

    public FakeServer(int port) {
        requestedPort = port;
    }

    public FakeServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new FakeServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start().url());
    }

    /** The verification code last issued to this phone number, or null. */
    public synchronized String verifyCode(String phone) {
        return vcodes.get(phone);
    }

    /** Adds an activated public account (it may log in and create events); returns its uid. */
    public synchronized long addPublicUser(String userId, String password, String name, String more) {
        Row u = newUser(userId, name, 1);
        u.put("more", more);
        u.put("public_user", 1);
        passwords.put(userId, password);
        return u.n("uid");
    }

    /** The version check_version reports. */
    public synchronized void setLatestVersion(int code, String name, String detail, String url) {
        version = new Row("version_code", code, "version_name", name, "detail", detail, "url", url);
    }

    /** Each request's path and query string, in the order they came. */
    public synchronized List<String> queries() {
        return new ArrayList<>(queries);
    }

    /** Lets every issued access_token run out now. */
    public synchronized void expireSessions() {
        sessions.values().forEach(s -> s[1] = 0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Row p = new Row();
        Map<String, byte[]> parts = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        queries.add(path + "?" + ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), p, parts);
        } else {
            parse(new String(body, StandardCharsets.UTF_8), p);
        }
        if (path.startsWith("/file/")) {
            byte[] b = files.get(path.substring(6));
            send(ex, b == null ? 404 : 200, "application/octet-stream", b == null ? new byte[0] : b);
        } else if (path.equals("/upload")) {
            if (!upTokens.contains(p.s("token"))) {
                send(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            files.put(p.s("key"), parts.get("file"));
            send(ex, 200, "application/json", json(new Row("key", p.s("key"))).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/index/intro")) {
            // the site's function instructions page, which the app shows in a WebView
            send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>功能介绍</h1></body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/cdn/policy/qiniu_down")) {
            // "key=K?imageView2/2/w/N" asks for K, sized: the bytes are served as stored.
            String[] key = p.s("key").split("\\?", 2);
            String url = url() + "/file/" + URLEncoder.encode(key[0], "UTF-8") + (key.length > 1 ? "?" + key[1] : "");
            send(ex, 200, "text/plain", url.getBytes(StandardCharsets.UTF_8));
        } else {
            Row r;
            long[] session = sessions.get(p.s("access_token"));
            if (!OPEN.contains(path) && session == null) {
                r = err(10007);
            } else if (!OPEN.contains(path) && session[1] < System.currentTimeMillis()) {
                r = err(10006);
            } else {
                try {
                    r = route(path, p, parts, session == null ? null : find(users, "uid", session[0]));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    r = err(20002);
                }
            }
            send(ex, r == null ? 404 : 200, "application/json; charset=utf-8",
                    (r == null ? "" : json(r)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Row route(String path, Row p, Map<String, byte[]> parts, Row me) {
        String id = p.s("user_id");
        Row u = user(id), ev = find(events, "event_id", p.s("event_id"));
        String mine = me == null ? "" : me.s("user_id");
        switch (path) {
        // accounts
        case "/user/get_vcode_register":
        case "/api/user/get_vcode_pw":
            if (path.endsWith("pw") ? u == null || u.n("isactivated") != 1 : u != null && u.n("isactivated") == 1) {
                return err(path.endsWith("pw") ? 10001 : 10003);
            }
            issueCode(id);
            return ok();
        case "/api/user/register_user":
            if (u != null && u.n("isactivated") == 1) {
                return err(10003);
            }
            if (u == null) {
                newUser(id, p.s("name"), 0);
            }
            passwords.put(id, p.s("password"));
            return ok();
        case "/api/user/activate":
            if (!useCode(id, p.s("verify_code"))) {
                return err(10004);
            }
            u = u == null ? newUser(id, p.s("name"), 1) : u;
            u.put("isactivated", 1);
            passwords.put(id, p.s("password"));
            return session(u).with("user_info", u);
        case "/user/login":
            if (u == null || u.n("isactivated") != 1) {
                return err(10001);
            }
            return p.s("password").equals(passwords.get(id)) ? session(u) : err(10002);
        case "/user/checkin":
            return ok("vip", me.n("vip"));
        case "/api/user/forget_password":
            if (u == null) {
                return err(10001);
            }
            if (!useCode(id, p.s("verify_code"))) {
                return err(10004);
            }
            passwords.put(id, p.s("new_password"));
            return ok();
        case "/api/user/update_password":
            if (!p.s("password").equals(passwords.get(mine))) {
                return err(10016);
            }
            passwords.put(mine, p.s("new_password"));
            return ok();
        case "/api/user/read_user_profile":
            u = p.containsKey("read_user_id") ? user(p.s("read_user_id")) : me;
            return u == null ? err(10001) : ok("mess", u);
        case "/user/update_profile":
            p.forEach((k, v) -> {
                if (!RESERVED.contains(k)) {
                    me.put(k, v);
                }
            });
            return ok();
        case "/api/user/update_logo":
            if (parts.get("file_logo") == null) {
                return err(10015);
            }
            String key = "logo_" + me.s("uid") + "_" + (++seq);
            files.put(key, parts.get("file_logo"));
            me.put("logo", url() + "/file/" + key);
            return ok("img", me.s("logo"));
        case "/user/basic_info":
            // UserInfoLoader asks by user_id (a message's from_id), others by uid
            return ok("users", Arrays.stream(split(p.s("users"))).map(uid -> find(users, "uid", uid) != null ? find(users, "uid", uid) : user(uid))
                    .filter(x -> x != null).collect(Collectors.toList()));
        case "/user/is_my_friend":
            return ok("is_friend", friends.contains(mine + "," + p.s(p.containsKey("friend_id") ? "friend_id" : "read_user_id")) ? 1 : 0);
        case "/friend/add":
            if (user(p.s("friend_id")) == null) {
                return err(13002);
            }
            friends.add(mine + "," + p.s("friend_id"));
            friends.add(p.s("friend_id") + "," + mine);
            return ok();
        case "/friend/del":
            for (String f : split(p.s(p.containsKey("friend_ids") ? "friend_ids" : "friend_id"))) {
                friends.remove(mine + "," + f);
                friends.remove(f + "," + mine);
            }
            return ok();
        // events
        case "/event/create":
            return ok("event", eventJson(newEvent(p, me, ""), 3));
        case "/api/event/create_repeat_event":
            return createRepeat(p, me);
        case "/event/read":
            return ev == null ? err(11008) : ok("event", eventJson(ev, type(ev, mine)), "creator", user(ev.s("user_id")));
        case "/event/update":
            if (ev == null) {
                return err(11008);
            }
            p.forEach((k, v) -> {
                if (!RESERVED.contains(k)) {
                    ev.put(k, v);
                }
            });
            return ok();
        case "/api/event/delete_event":
        case "/api/event/delete_repeat_event":
            if (ev == null) {
                return err(11008);
            }
            if (!ev.s("user_id").equals(mine)) {
                return err(11004);
            }
            // delete_way 0 removes the whole series, any other value this event and the later ones.
            Predicate<Row> gone = path.endsWith("delete_event") ? e -> e == ev
                    : e -> e.s("series").equals(ev.s("series")) && (p.n("delete_way") == 0
                            || e.s("startdate").compareTo(ev.s("startdate")) >= 0);
            for (Row e : filter(events, gone)) {
                events.remove(e);
                attenders.removeIf(a -> a.s("event_id").equals(e.s("event_id")));
            }
            return ok();
        case "/api/event/list_event_period":
            return listEvents(mine, p.s("begin"), p.s("end"));
        case "/api/event/list_events_day":
            return listEvents(mine, p.s("day"), p.s("day"));
        case "/api/event/list_events_week":
        case "/api/event/list_events_weekofDay":
            LocalDate monday = LocalDate.parse(p.s("day")).with(DayOfWeek.MONDAY);
            return listEvents(mine, monday.toString(), monday.plusDays(6).toString());
        case "/event/recommend_times":
            return recommendTimes(p, mine, ev);
        case "/event/add_access":
            if (ev == null) {
                return err(11008);
            }
            if (attender(ev, mine) == null) {
                addAttender(ev, mine, ev.s("user_id"), 4);
            }
            return ok();
        case "/event/checkin": {
            // The check-in QR code reads "check:<event_id>".
            Row e = find(events, "event_id", p.s("code").replaceAll("\\D", ""));
            Row a = e == null ? null : attender(e, mine);
            if (a == null) {
                return err(e == null ? 11008 : 10009);
            }
            a.put("checkin", 1);
            return ok();
        }
        // attenders and invitations
        case "/event/invite":
            return ev == null ? err(11008) : invite(p, me, ev);
        case "/event/attender":
        case "/api/event/get_self_attender":
        case "/api/event/get_other_attender":
        case "/api/event/get_event_attender_count": {
            if (ev == null) {
                return err(11008);
            }
            List<Row> l = filter(attenders, a -> a.s("event_id").equals(ev.s("event_id")) && a.n("status") > -2
                    && (!path.contains("self") || a.s("relayer").equals(mine))
                    && (!path.contains("other") || !a.s("relayer").equals(mine)));
            return path.endsWith("count") ? ok("attender_count", l.size())
                    : ok("count", l.size(), "attenders", l.stream().map(this::attenderJson).collect(Collectors.toList()));
        }
        case "/api/event/delete_event_attender": {
            Row a = find(attenders, "id", p.s("id"));
            if (a == null) {
                return err(20002);
            }
            attenders.remove(a);
            return ok("id", Arrays.asList(a.n("id")));
        }
        case "/event/update_attend_status":
        case "/api/event/update_invitations_status":
        case "/event/join":
        case "/api/public/create_attender": {
            if (ev == null) {
                return err(11008);
            }
            Row a = attender(ev, mine);
            boolean joining = path.endsWith("join") || path.endsWith("create_attender");
            if (joining && a != null && Arrays.asList(2L, 3L, 5L, 6L).contains(a.n("status"))) {
                return err(11020);
            }
            int status;
            if (path.endsWith("update_attend_status")) {
                String action = p.s("action");
                status = action.equals("invite_accept") ? 2
                        : action.equals("invite_deny") ? -1 : action.equals("join_cancel") ? -3 : 99;
                if (status == 99) {
                    return err(20002);
                }
            } else if (path.endsWith("update_invitations_status")) {
                status = (int) p.n("status");
            } else if (path.endsWith("join")) {
                if (ev.n("visibility") < 3) {
                    return err(11022);
                }
                status = ev.n("visibility") == 3 ? 5 : 6;
            } else {
                if (ev.n("visibility") < 2) {
                    return err(14004);
                }
                status = 6;
            }
            if (a == null && joining) {
                a = addAttender(ev, mine, ev.s("user_id"), status);
            }
            if (a == null) {
                return err(10009);
            }
            a.put("status", status);
            return path.endsWith("create_attender") ? ok("event", eventJson(ev, status)) : ok("attender", attenderJson(a));
        }
        case "/api/event/get_invitations": {
            List<Row> l = new ArrayList<>();
            for (Row a : filter(attenders, a -> a.s("user_id").equals(mine) && a.n("status") != 3)) {
                Row e = find(events, "event_id", a.s("event_id"));
                if (inRange(e, p.s("start"), p.s("end"))) {
                    l.add(brief(e).with("status", a.n("status")));
                }
            }
            return ok("count", l.size(), "invitations", l);
        }
        // chat and timeline
        case "/event/chat": {
            if (ev == null) {
                return err(11008);
            }
            Row msg = new Row("id", ++seq, "event_id", ev.n("event_id"), "from_id", mine, "to_id", 0,
                    "message_type", "chat", "content_type", p.n("content_type"), "content", p.s("content"),
                    // a second apart at least, so paging by time (t, in seconds) parts every message
                    "t", Math.max(now(), messages.isEmpty() ? 0 : messages.get(messages.size() - 1).n("t") + 1),
                    "status", 0, "filename", p.get("filename"), "size", p.get("size"));
            messages.add(msg);
            Row feed = null;
            for (Row a : filter(attenders, a -> a.s("event_id").equals(ev.s("event_id")) && a.n("status") > -2)) {
                Row f = feed(a.s("user_id"), ev.n("event_id"));
                if (f == null) {
                    feeds.add(f = new Row("id", ++seq, "owner", a.s("user_id"), "feed_id", ev.n("event_id"),
                            "feed_type", "chat", "priority", 0, "extras", ""));
                }
                f.put("user_id", mine);
                f.put("icon", me.s("logo"));
                f.put("title", ev.s("event"));
                f.put("message", p.n("content_type") == 0 ? p.s("content") : p.s("filename"));
                f.put("t", msg.n("t"));
                f.put("has_new", a.s("user_id").equals(mine) ? 0 : 1);
                feed = a.s("user_id").equals(mine) ? f : feed;
            }
            return feed == null ? ok("message", msg) : ok("message", msg, "feed", feed);
        }
        case "/timeline/my":
        case "/timeline/my_more": {
            long latest = p.n("latest");
            return page("feeds", filter(feeds, f -> f.s("owner").equals(mine)
                    && (path.endsWith("more") ? f.n("t") < latest : f.n("t") > latest)), p);
        }
        case "/timeline/event":
            return page("messages", filter(messages, m -> m.s("event_id").equals(p.s("event_id"))
                    && m.n("t") > p.n("latest")), p);
        case "/timeline/event_more":
            return page("messages", filter(messages, m -> m.s("event_id").equals(p.s("event_id"))
                    && m.n("t") < p.n("earliest")), p);
        case "/timeline/get_feed":
        case "/timeline/feed_top": {
            Row f = find(filter(feeds, x -> x.s("owner").equals(mine)), "id", p.s("id"));
            if (f == null) {
                return err(17001);
            }
            if (path.endsWith("feed_top")) {
                f.put("priority", p.n("set_top"));
            }
            return ok("feed", f);
        }
        case "/timeline/get_message":
        case "/timeline/message_set_status": {
            Row m = find(messages, "id", p.s(p.containsKey("message_id") ? "message_id" : "id"));
            if (m == null) {
                return err(17001);
            }
            if (path.endsWith("set_status")) {
                m.put("status", p.n("status"));
            }
            Row r = ok("message", m);
            return p.n("get_feed") == 1 ? r.with("feed", feed(mine, m.n("event_id"))) : r;
        }
        case "/timeline/message_important": {
            // Status 9 marks a message kept as important; page_id counts from 0.
            List<Row> l = filter(messages, m -> m.s("event_id").equals(p.s("event_id")) && m.n("status") == 9);
            l.sort(NEWEST);
            int size = p.containsKey("page_size") ? (int) p.n("page_size") : 30, from = (int) p.n("page_id") * size;
            return ok("messages", l.subList(Math.min(from, l.size()), Math.min(from + size, l.size())),
                    "page_count", (l.size() + size - 1) / size);
        }
        // public calendars and friends
        case "/api/public/get_around": {
            List<Row> l = new ArrayList<>();
            for (Row e : filter(events, e -> e.n("visibility") >= 2 && (e.n("latitude") != 0 || e.n("longitude") != 0))) {
                double d = km(p.n("latitude") / 1e6, p.n("longitude") / 1e6, e.n("latitude") / 1e6, e.n("longitude") / 1e6);
                if (d <= Double.parseDouble(p.s("distance"))) {
                    l.add(brief(e).with("distance", (float) d));
                }
            }
            l.sort(Comparator.comparingDouble(r -> ((Float) r.get("distance"))));
            int start = Math.min((int) p.n("start"), l.size());
            l = l.subList(start, Math.min(start + (p.containsKey("number") ? (int) p.n("number") : l.size()), l.size()));
            return ok("count", l.size(), "events", l);
        }
        case "/api/public/check_version":
            return ok("version", version);
        case "/search/list_friend_event": {
            List<Row> l = filter(events, e -> friends.contains(mine + "," + e.s("user_id")) && e.n("visibility") >= 1
                    && inRange(e, p.s("start"), p.s("end"))).stream().map(this::brief).collect(Collectors.toList());
            return ok("count", l.size(), "share_event", l);
        }
        case "/search/public_event": {
            Row pu = find(users, "uid", p.s("uid"));
            String month = p.s("month_day").substring(0, 7);
            List<Row> l = filter(events, e -> pu != null && e.s("user_id").equals(pu.s("user_id"))
                    && e.s("startdate").startsWith(month)).stream().map(e -> eventJson(e, type(e, mine))).collect(Collectors.toList());
            return ok("count", l.size(), "events", l);
        }
        case "/public/myfollow":
        case "/public/suggest":
        case "/public/list": {
            List<Row> l = filter(users, x -> x.n("public_user") == 1).stream().map(x -> publicUser(x, me))
                    .filter(x -> path.endsWith("list") || (x.n("myfollow") == 1) == path.endsWith("myfollow"))
                    .filter(x -> !path.endsWith("list") || x.s("name").contains(p.s("search"))) // list searches by name
                    .collect(Collectors.toList());
            return ok(path.endsWith("myfollow") ? "myfollows" : "public_users", l);
        }
        case "/public/follow":
        case "/public/unfollow":
        case "/public/info": {
            Row pu = find(filter(users, x -> x.n("public_user") == 1), "uid", p.s(path.endsWith("info") ? "public_user_id" : "public_uid"));
            if (pu == null) {
                return err(20002);
            }
            if (path.endsWith("unfollow")) {
                follows.remove(me.s("uid") + "," + pu.s("uid"));
            } else if (path.endsWith("follow")) {
                follows.put(me.s("uid") + "," + pu.s("uid"), now());
            }
            return path.endsWith("info") ? ok("public_user", publicUser(pu, me)) : ok();
        }
        // file store
        case "/cdn/policy/qiniu_up":
            String token = UUID.randomUUID().toString();
            upTokens.add(token);
            return ok("token", token);
        default:
            return null;
        }
    }

    private Row createRepeat(Row p, Row me) {
        String pattern = p.s("repeatpatten");
        long times = p.containsKey("times") ? p.n("times") : Long.MAX_VALUE;
        LocalDate end = p.containsKey("end_date") ? LocalDate.parse(p.s("end_date")) : null;
        LocalDate start = LocalDate.parse(p.s("startdate"));
        long days = p.containsKey("untildate") ? ChronoUnit.DAYS.between(start, LocalDate.parse(p.s("untildate"))) : 0;
        if (times < 1 || (end == null && times == Long.MAX_VALUE)) {
            return err(11016);
        }
        if (next(start, pattern, 0) == null) {
            return err(20002);
        }
        String series = "series" + (++seq);
        for (int i = 0; i < times; i++) {
            LocalDate d = next(start, pattern, i);
            if (end != null && d.isAfter(end)) {
                break;
            }
            Row q = new Row();
            q.putAll(p);
            q.put("startdate", d.toString());
            q.put("untildate", d.plusDays(days).toString());
            newEvent(q, me, series);
        }
        return ok();
    }

    private static LocalDate next(LocalDate start, String pattern, int i) {
        switch (pattern) {
        case "daily":
            return start.plusDays(i);
        case "weekly":
            return start.plusWeeks(i);
        case "monthly":
            return start.plusMonths(i);
        case "yearly":
            return start.plusYears(i);
        default:
            return null;
        }
    }

    /** Slots of the event's length, on the hour from 8:00 to 22:00, free for the user and the attenders. */
    private Row recommendTimes(Row p, String mine, Row ev) {
        long length = ev == null ? 3600 : seconds(ev.s("untildate"), ev.s("endtime")) - seconds(ev.s("startdate"), ev.s("begintime"));
        long duration = length > 0 ? length : 3600;
        Set<String> who = new HashSet<>(Arrays.asList(split(p.s("attenders"))));
        who.add(mine);
        List<long[]> busy = new ArrayList<>();
        for (Row a : filter(attenders, a -> who.contains(a.s("user_id")) && Arrays.asList(2L, 3L, 6L).contains(a.n("status")))) {
            Row e = find(events, "event_id", a.s("event_id"));
            if (e != ev) {
                busy.add(new long[] { seconds(e.s("startdate"), e.s("begintime")), seconds(e.s("untildate"), e.s("endtime")) });
            }
        }
        List<Row> slots = new ArrayList<>();
        for (LocalDate d = LocalDate.parse(p.s("startdate")); !d.isAfter(LocalDate.parse(p.s("untildate"))); d = d.plusDays(1)) {
            for (int h = 8; h < 22; h++) {
                long s = seconds(d.toString(), String.format("%02d:00:00", h)), e = s + duration;
                if (s >= now() && e <= seconds(d.toString(), "22:00:00") && busy.stream().noneMatch(b -> b[0] < e && s < b[1])) {
                    slots.add(new Row("start", s, "end", e));
                }
            }
        }
        return ok("advised_time", slots);
    }

    /** Registered invitees become attenders; an unregistered number gets an account to activate and a code. */
    private Row invite(Row p, Row me, Row ev) {
        String[] ids = split(p.s("attenders")), names = split(p.s("attenders_name"));
        List<Row> added = new ArrayList<>(), codes = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            if (attender(ev, ids[i]) != null) {
                continue;
            }
            Row u = user(ids[i]);
            if (u == null) {
                u = newUser(ids[i], i < names.length ? names[i] : ids[i], 0);
            }
            Row a = addAttender(ev, ids[i], me.s("user_id"), 0);
            feeds.add(new Row("id", ++seq, "owner", ids[i], "user_id", me.s("user_id"), "feed_type", "new_invite",
                    "feed_id", ev.n("event_id"), "icon", me.s("logo"), "title", ev.s("event"), "message",
                    me.s("name"), "t", now(), "priority", 0, "extras", "", "has_new", 1));
            if (u.n("isactivated") == 1) {
                added.add(attenderJson(a));
            } else {
                codes.add(new Row("user_id", ids[i], "verify_code", issueCode(ids[i])));
            }
        }
        return ok("attenders", added, "attenders_msg", codes);
    }

    /** Events of the user whose startdate lies in [from, to], typed by the user's attender status. */
    private Row listEvents(String mine, String from, String to) {
        List<Row> l = new ArrayList<>();
        int created = 0, attended = 0;
        for (Row a : filter(attenders, a -> a.s("user_id").equals(mine) && Arrays.asList(0L, 1L, 2L, 3L, 6L).contains(a.n("status")))) {
            Row e = find(events, "event_id", a.s("event_id"));
            if (inRange(e, from, to)) {
                l.add(eventJson(e, (int) a.n("status")));
                created += a.n("status") == 3 ? 1 : 0;
                attended += a.n("status") == 2 || a.n("status") == 6 ? 1 : 0;
            }
        }
        return ok("startdate", from, "untildate", to, "create_num", created, "attend_num", attended,
                "eyeon_num", l.size() - created - attended, "events", l);
    }

    private static Row page(String key, List<Row> l, Row p) {
        int limit = p.containsKey("limit") ? (int) p.n("limit") : 30;
        l.sort(NEWEST);
        return ok(key, l.subList(0, Math.min(limit, l.size())), "has_more", l.size() > limit ? 1 : 0);
    }

    private Row newUser(String userId, String name, int activated) {
        Row u = new Row("uid", ++seq, "user_id", userId, "name", name, "logo", "", "isactivated", activated,
                "vip", 0, "registerday", LocalDate.now().toString(), "email", "", "more", "");
        users.add(u);
        return u;
    }

    private Row newEvent(Row p, Row me, String series) {
        Row e = new Row("event_id", ++seq);
        p.forEach((k, v) -> {
            if (!RESERVED.contains(k)) {
                e.put(k, v);
            }
        });
        e.put("user_id", me.s("user_id"));
        e.put("series", series);
        e.put("organizer_type", me.n("public_user") == 1 ? 2 : 1); // 2: a public calendar's event
        events.add(e);
        addAttender(e, me.s("user_id"), me.s("user_id"), 3);
        return e;
    }

    private Row addAttender(Row ev, String userId, String relayer, int status) {
        Row a = new Row("id", ++seq, "event_id", ev.n("event_id"), "user_id", userId, "relayer", relayer,
                "status", status, "is_read", 0, "startdate", ev.s("startdate"), "create_time", String.valueOf(now()));
        attenders.add(a);
        return a;
    }

    private Row session(Row u) {
        String token = UUID.randomUUID().toString();
        sessions.values().removeIf(s -> s[0] == u.n("uid"));
        sessions.put(token, new long[] { u.n("uid"), System.currentTimeMillis() + tokenLifetime * 1000L });
        return ok("uid", u.n("uid"), "user_id", u.s("user_id"), "access_token", token, "expires_in", tokenLifetime);
    }

    private String issueCode(String phone) {
        vcodes.put(phone, String.format("%06d", random.nextInt(1000000)));
        return vcodes.get(phone);
    }

    private boolean useCode(String phone, String code) {
        return code.equals(vcodes.get(phone)) && vcodes.remove(phone) != null;
    }

    private Row user(String userId) {
        return find(users, "user_id", userId);
    }

    private Row attender(Row ev, String userId) {
        return find(filter(attenders, a -> a.s("event_id").equals(ev.s("event_id"))), "user_id", userId);
    }

    private Row feed(String owner, long eventId) {
        return find(filter(feeds, f -> f.s("owner").equals(owner)), "feed_id", eventId);
    }

    /** The user's attender status for the event, 4 (may join) when the user is none of its attenders. */
    private int type(Row ev, String mine) {
        Row a = attender(ev, mine);
        return a == null ? 4 : (int) a.n("status");
    }

    private static Row eventJson(Row ev, int type) {
        Row r = new Row();
        r.putAll(ev);
        return r.with("event_type", type);
    }

    private Row attenderJson(Row a) {
        Row u = user(a.s("user_id")), r = new Row();
        r.putAll(a);
        return r.with("user_name", u == null ? "" : u.s("name")).with("user_logo", u == null ? "" : u.s("logo"))
                .with("user_isactivated", u == null ? 0 : u.n("isactivated"));
    }

    /** The fields of Invitation, ShareEvent and BesideEvent. */
    private Row brief(Row e) {
        Row c = user(e.s("user_id"));
        return new Row("event_id", e.n("event_id"), "event", e.s("event"), "startdate", e.s("startdate"),
                "begintime", e.s("begintime"), "location", e.s("location"), "creator_id", e.s("user_id"),
                "creator_logo", c == null ? "" : c.s("logo"), "creator_name", c == null ? "" : c.s("name"));
    }

    private Row publicUser(Row pu, Row me) {
        Long t = follows.get(me.s("uid") + "," + pu.s("uid"));
        return new Row("uid", pu.n("uid"), "user_id", pu.s("user_id"), "logo", pu.s("logo"), "name", pu.s("name"),
                "more", pu.s("more"), "myfollow", t == null ? 0 : 1, "t_follow", t == null ? 0 : t);
    }

    private static boolean inRange(Row e, String from, String to) {
        return e != null && e.s("startdate").compareTo(from) >= 0 && e.s("startdate").compareTo(to) <= 0;
    }

    private static long seconds(String date, String time) {
        return LocalDate.parse(date).atTime(LocalTime.parse(time.isEmpty() ? "00:00:00" : time))
                .atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    /** Great-circle distance in kilometres. */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String[] split(String s) {
        return s.isEmpty() ? new String[0] : s.split(",");
    }

    private static Row find(List<Row> rows, String key, Object value) {
        return rows.stream().filter(r -> r.s(key).equals(String.valueOf(value))).findFirst().orElse(null);
    }

    private static List<Row> filter(List<Row> rows, Predicate<Row> test) {
        return rows.stream().filter(test).collect(Collectors.toList());
    }

    private static Row ok(Object... kv) {
        Row r = new Row("status", 1);
        r.putAll(new Row(kv));
        return r;
    }

    private static Row err(int code) {
        return new Row("status", 0, "error_code", code);
    }

    private static void parse(String s, Row p) throws IOException {
        for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
    }

    private static void multipart(byte[] body, String boundary, Row p, Map<String, byte[]> files) {
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (name.find()) {
                String data = part.substring(head + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
                byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
                if (part.substring(0, head).contains("filename=")) {
                    files.put(name.group(1), bytes);
                } else {
                    p.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** Numbers, and text that reads as a whole number, go out as JSON numbers; the client reads either. */
    static String json(Object o) {
        if (o == null) {
            return "null";
        } else if (o instanceof Map) {
            return ((Map<?, ?>) o).entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        } else if (o instanceof Collection) {
            return ((Collection<?>) o).stream().map(FakeServer::json).collect(Collectors.joining(",", "[", "]"));
        } else if (o instanceof Number || o.toString().matches("-?(0|[1-9][0-9]{0,17})")) {
            return o.toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append('"').toString();
    }
}
