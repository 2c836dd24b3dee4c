package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stands in for the servers the app can't reach here: its REST backend (AccountService, ChatService,
 * FileService, AgoraService), WeChat's OAuth API, Aliyun OSS object storage, and the IM relay and
 * channel presence that the LeanCloud and Agora stand-ins use. JDK only,
 * in memory, bound to 127.0.0.1. Start: java -cp target/classes server.ReplacementServer PORT
 * [latestVersion [changelog [force]]].
 */
public class ReplacementServer implements HttpHandler {

    private static final String BUCKET = "niuniu";
    private static final long POLL_MS = 15000;
    private static final SecureRandom RANDOM = new SecureRandom();

    // the version check; by default the server's latest is the app's own version, so no dialog
    private static volatile String latestVersion = "1.0.5";
    private static volatile String changelog;
    private static volatile boolean forceUpdate;
    private static volatile boolean backDoor = true;

    private final HttpServer http;
    private final ExecutorService executor;
    private final String baseUrl;

    private final Map<String, User> usersByUid = new LinkedHashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, User> usersByUnionid = new HashMap<>();
    private final Map<String, Conv> convs = new LinkedHashMap<>();
    private final List<Msg> messages = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private final Map<String, FileEntry> files = new LinkedHashMap<>();
    private final Map<String, Blob> blobs = new HashMap<>();
    /** STS security token -> the uid it was issued to. */
    private final Map<String, String> stsUsers = new HashMap<>();
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    private final Map<String, WxUser> wxByCode = new HashMap<>();
    private final Map<String, WxUser> wxByToken = new HashMap<>();
    private final Map<String, Set<Long>> channels = new HashMap<>();
    private final Map<String, List<RtcEvent>> rtcEvents = new HashMap<>();
    private int nextUid = 100001;
    private long msgSeq;
    private long rtcSeq;

    private static final class User {
        String uid, token, nickname, photoUrl, installationId;
    }

    private static final class Conv {
        String id, notes = "";
        boolean group;
        long fromTime, lastTime;
        final List<String> members = new ArrayList<>();
        final Set<String> hiddenFor = new HashSet<>();
    }

    private static final class Msg {
        String id, conv, from, content;
        long time, seq;
    }

    private static final class Call {
        boolean group;
        String caller, conv;
        long time;
        final List<String> callees = new ArrayList<>();
    }

    private static final class FileEntry {
        String id, uid, size, url, name, key;
        long time;
    }

    private static final class Blob {
        byte[] data;
        String type;
    }

    private static final class WxUser {
        String openid, unionid, nickname, headimgurl;
    }

    private static final class RtcEvent {
        long seq, uid;
        String type;
    }

    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    private ReplacementServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static ReplacementServer start(int port) throws IOException {
        ReplacementServer s = new ReplacementServer(port);
        s.http.start();
        return s;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Makes the version check offer a newer version (backDoor off), with its changelog. */
    public static void setLatestVersion(String version, String log, boolean force) {
        latestVersion = version;
        changelog = log;
        forceUpdate = force;
        backDoor = false;
    }

    /** The push installation the user's device registered (GET /api/leancloud/mobile/{id}), or null. */
    public synchronized String installationOf(String uid) {
        User u = usersByUid.get(uid);
        return u == null ? null : u.installationId;
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 1)
            setLatestVersion(args[1], args.length > 2 ? args[2] : "", args.length > 3 && Boolean.parseBoolean(args[3]));
        ReplacementServer s = start(Integer.parseInt(args[0]));
        System.out.println("replacement server on " + s.getBaseUrl());
    }

    // ---------------------------------------------------------------- HTTP plumbing

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            // as sent: java.net.URI reads a target such as "//im/a.jpg" as authority "im" and path "/a.jpg"
            String raw = ex.getRequestURI().toString();
            String path = URLDecoder.decode(raw.replaceFirst("\\?.*", "").replace("+", "%2B"), "UTF-8");
            boolean put = ex.getRequestMethod().equals("PUT");
            if (!raw.startsWith("//") && (path.startsWith("/api/")
                    || !put && (path.startsWith("/im/") || path.startsWith("/rtc/") || path.startsWith("/sns/")))) {
                if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
                Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                Object result;
                synchronized (this) {
                    result = route(ex, ex.getRequestMethod(), path, q, body);
                }
                if (result == null) {
                    ex.sendResponseHeaders(200, -1);
                } else {
                    send(ex, 200, "application/json; charset=UTF-8", Json.write(result).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                object(ex, path, body);
            }
        } catch (Fail f) {
            error(ex, f.status, f.getMessage());
        } catch (RuntimeException e) {
            error(ex, 400, String.valueOf(e));
        } catch (InterruptedException e) {
            error(ex, 503, "stopping");
        } finally {
            ex.close();
        }
    }

    private static void error(HttpExchange ex, int status, String msg) throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("msg", msg);
        send(ex, status, "application/json; charset=UTF-8", Json.write(m).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Query strings and x-www-form-urlencoded bodies. */
    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (eq < 0) m.put(URLDecoder.decode(pair, "UTF-8"), "");
                else m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new Fail(400, "bad encoding");
            }
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(byte[] body) {
        Object o = Json.parse(new String(body, StandardCharsets.UTF_8));
        if (!(o instanceof Map)) throw new Fail(400, "JSON object expected");
        return (Map<String, Object>) o;
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String required(Map<String, ?> m, String key) {
        Object v = m.get(key);
        if (v == null || v.toString().isEmpty()) throw new Fail(400, "missing " + key);
        return v instanceof Number ? String.valueOf(((Number) v).longValue()) : v.toString();
    }

    private static Map<String, Object> msg(String text) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("msg", text);
        return m;
    }

    // ---------------------------------------------------------------- routes

    private Object route(HttpExchange ex, String method, String path, Map<String, String> q, byte[] body) throws InterruptedException {
        String[] p = path.substring(1).split("/");
        String head = p[0];
        if (head.equals("im")) return im(method, p[1], q, body);
        if (head.equals("rtc")) return rtc(method, p[1], q, body);
        if (head.equals("sns")) return wechat(path, q);

        if (method.equals("POST") && path.equals("/api/account/login/wechat")) return signup(form(new String(body, StandardCharsets.UTF_8)));
        // the app checks its version before anyone has signed in
        if (method.equals("GET") && path.equals("/api/app_version")) return version(required(q, "version"));

        User me = auth(ex);
        String at = p.length > 1 ? p[1] : "";
        String id = p.length > 2 ? p[p.length - 1] : null;
        switch (method + " " + at) {
            case "GET search":
                return userJson(userOr404(required(q, "uid")), false);
            case "GET leancloud":
                me.installationId = id;
                return null;
            case "POST feedback": {
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("message", required(form(new String(body, StandardCharsets.UTF_8)), "message"));
                f.put("id", hex(12));
                f.put("uid", me.uid);
                feedback.add(f);
                Map<String, Object> r = new LinkedHashMap<>(f);
                r.remove("uid");
                return r;
            }
            case "GET v1":
                return conversationList(me, true);
            case "GET conversation":
                if (id == null) return conversationList(me, false);
                return userJson(peer(memberConv(me, id), me), false);
            case "POST conversation":
                if (path.equals("/api/conversation/group/chat")) return createGroup(me, json(body));
                return getOrCreatePair(me, json(body));
            case "PUT conversation": {
                Conv c = memberConv(me, id);
                Map<String, Object> b = json(body);
                if (b.get("notes") != null) c.notes = b.get("notes").toString();
                if (b.get("message_from_time") instanceof Number) c.fromTime = ((Number) b.get("message_from_time")).longValue();
                return convJson(c, me);
            }
            case "DELETE conversation":
                memberConv(me, id).hiddenFor.add(me.uid);
                return msg("deleted");
            case "GET mobile":
                return sts(me);
            case "GET file":
                if (id == null) return fileList(me);
                return download(id);
            case "DELETE file": {
                FileEntry f = files.get(id);
                if (f == null || !f.uid.equals(me.uid)) throw new Fail(404, "no such file");
                files.remove(id);
                blobs.remove(f.key);
                return msg("deleted");
            }
            case "GET agora":
                return id == null ? pendingCalls(me) : startCall(me, id);
            case "DELETE agora":
                endCalls(me, id);
                return msg("ended");
            case "POST group_agora":
                return groupCall(me, json(body));
            case "DELETE group_agora":
                endGroupCalls(me);
                return msg("ended");
            default:
                throw new Fail(404, "no route " + method + " " + path);
        }
    }

    // ---------------------------------------------------------------- accounts

    private User auth(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null) throw new Fail(401, "no token");
        if (h.regionMatches(true, 0, "token ", 0, 6)) h = h.substring(6);
        User u = usersByToken.get(h.trim());
        if (u == null) throw new Fail(401, "unknown token");
        return u;
    }

    private Object signup(Map<String, String> f) {
        String unionid = required(f, "unionid");
        User u = usersByUnionid.get(unionid);
        if (u == null) {
            u = new User();
            u.uid = String.valueOf(nextUid++);
            u.token = hex(20);
            usersByUid.put(u.uid, u);
            usersByToken.put(u.token, u);
            usersByUnionid.put(unionid, u);
        }
        if (f.get("nickname") != null) u.nickname = f.get("nickname");
        if (f.get("photoUrl") != null) u.photoUrl = f.get("photoUrl");
        return userJson(u, true);
    }

    private User userOr404(String uid) {
        User u = usersByUid.get(uid);
        if (u == null) throw new Fail(404, "no such user " + uid);
        return u;
    }

    private static Map<String, Object> userJson(User u, boolean withToken) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (withToken) m.put("token", u.token);
        m.put("uid", u.uid);
        m.put("nickname", u.nickname);
        m.put("photoUrl", u.photoUrl);
        return m;
    }

    private Object version(String version) {
        boolean older = compareVersions(version, latestVersion) < 0;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("backDoor", backDoor || !older);
        m.put("forceUpdate", older && forceUpdate);
        m.put("latestVersion", latestVersion);
        m.put("changelog", older ? changelog : null);
        m.put("latestAPKURL", baseUrl + "/" + BUCKET + "/apk/niuniu-" + latestVersion + ".apk");
        return m;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- conversations

    private Conv memberConv(User me, String id) {
        Conv c = id == null ? null : convs.get(id);
        if (c == null || !c.members.contains(me.uid)) throw new Fail(404, "no such conversation");
        return c;
    }

    private User peer(Conv c, User me) {
        for (String m : c.members) if (!m.equals(me.uid)) return usersByUid.get(m);
        return me;
    }

    /** Others first, the asking user last. */
    private List<Object> usersOf(Conv c, User me) {
        List<Object> l = new ArrayList<>();
        for (String m : c.members) if (!m.equals(me.uid)) l.add(userJson(usersByUid.get(m), false));
        l.add(userJson(me, false));
        return l;
    }

    private Map<String, Object> convJson(Conv c, User me) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("conversationId", c.id);
        m.put("user", userJson(peer(c, me), false));
        putCommon(m, c);
        return m;
    }

    private Map<String, Object> newConvJson(Conv c, User me) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("conversationId", c.id);
        m.put("users", usersOf(c, me));
        putCommon(m, c);
        return m;
    }

    private static void putCommon(Map<String, Object> m, Conv c) {
        m.put("notes", c.notes);
        m.put("message_from_time", c.fromTime);
        // message contents are opaque to the server, so the preview is left empty
        m.put("lastMessage", "");
        m.put("lastMessageTime", c.lastTime);
    }

    private Object conversationList(User me, boolean withGroups) {
        List<Conv> mine = new ArrayList<>();
        for (Conv c : convs.values())
            if (c.members.contains(me.uid) && !c.hiddenFor.contains(me.uid) && (withGroups || !c.group)) mine.add(c);
        Collections.sort(mine, (a, b) -> Long.compare(b.lastTime, a.lastTime));
        List<Object> l = new ArrayList<>();
        for (Conv c : mine) l.add(withGroups ? newConvJson(c, me) : convJson(c, me));
        return l;
    }

    private Conv newConv(boolean group, List<String> members) {
        Conv c = new Conv();
        c.id = hex(12);
        c.group = group;
        c.fromTime = c.lastTime = System.currentTimeMillis();
        c.members.addAll(members);
        convs.put(c.id, c);
        return c;
    }

    private Conv pairConv(String a, String b) {
        for (Conv c : convs.values())
            if (!c.group && c.members.contains(a) && c.members.contains(b)) return c;
        return newConv(false, java.util.Arrays.asList(b, a));
    }

    private Object getOrCreatePair(User me, Map<String, Object> b) {
        Object members = b.get("members");
        if (!(members instanceof List)) throw new Fail(400, "members expected");
        Set<String> others = new LinkedHashSet<>();
        for (Object o : (List<?>) members) if (!String.valueOf(o).equals(me.uid)) others.add(userOr404(String.valueOf(o)).uid);
        if (others.size() != 1) throw new Fail(400, "one other member expected");
        Conv c = pairConv(me.uid, others.iterator().next());
        c.hiddenFor.remove(me.uid);
        return convJson(c, me);
    }

    private Set<String> uidList(User me, String dotted) {
        Set<String> others = new LinkedHashSet<>();
        for (String uid : dotted.split("\\."))
            if (!uid.isEmpty() && !uid.equals(me.uid)) others.add(userOr404(uid).uid);
        if (others.isEmpty()) throw new Fail(400, "no other member");
        return others;
    }

    private Object createGroup(User me, Map<String, Object> b) {
        List<String> members = new ArrayList<>(uidList(me, required(b, "members")));
        members.add(me.uid);
        return newConvJson(newConv(true, members), me);
    }

    // ---------------------------------------------------------------- files and object storage

    private Object sts(User me) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Object> m = new LinkedHashMap<>();
        // The key pair and token are random and the expiration is an hour ahead, but object checks
        // only that the security token was issued here, never its expiry or a signature made with
        // the secret, so these credentials keep working as long as the server runs, unlike Aliyun
        // STS credentials, which stop working once expired.
        m.put("accessKeyId", "STS." + hex(8));
        m.put("accessKeySecret", hex(16));
        m.put("securityToken", hex(32));
        stsUsers.put((String) m.get("securityToken"), me.uid);
        m.put("expiration", iso.format(new Date(System.currentTimeMillis() + 3600 * 1000L)));
        m.put("endpoint", baseUrl);
        m.put("bucket", BUCKET);
        return m;
    }

    private Object fileList(User me) {
        List<Object> l = new ArrayList<>();
        for (FileEntry f : files.values()) {
            if (!f.uid.equals(me.uid)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", f.id);
            m.put("uid", f.uid);
            m.put("size", f.size);
            // The object's key, as the app names it on upload (FileRequestModel's file_url).
            m.put("file_url", f.key);
            m.put("name", f.name);
            m.put("timestamp", f.time);
            l.add(m);
        }
        return l;
    }

    /** Any signed-in user may fetch a file by id: a shared PDF's id reaches the other side of a call. */
    private Object download(String id) {
        FileEntry f = files.get(id);
        if (f == null) throw new Fail(404, "no such file");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("file_url", f.url);
        m.put("expire", System.currentTimeMillis() / 1000 + 3600);
        m.put("name", f.name);
        return m;
    }

    /**
     * OSS requests. The object key comes from the URL in each form the SDK may use: "/niuniu/key"
     * (path style), "//key" (an IP endpoint: the bucket travels in the Host header) or "/key"
     * (virtual host / CNAME: the bucket is the host). Every PUT outside /api/ is one. Signatures are
     * not checked.
     */
    private void object(HttpExchange ex, String path, byte[] body) throws IOException {
        String key = path.startsWith("//") ? path.substring(2)
                : path.startsWith("/" + BUCKET + "/") ? path.substring(BUCKET.length() + 2) : path.substring(1);
        String method = ex.getRequestMethod();
        if (method.equals("PUT") && !key.isEmpty()) {
            String etag;
            try {
                StringBuilder s = new StringBuilder();
                for (byte x : MessageDigest.getInstance("MD5").digest(body)) s.append(String.format("%02X", x));
                etag = s.toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            String refused;
            synchronized (this) {
                String uid = ex.getRequestHeaders().getFirst("x-oss-meta-uid");
                // STS credentials let the user they were issued to upload in their own name only.
                String sts = ex.getRequestHeaders().getFirst("x-oss-security-token");
                refused = sts == null ? null : !stsUsers.containsKey(sts) ? "InvalidSecurityToken"
                        : uid != null && !uid.equals(stsUsers.get(sts)) ? "AccessDenied" : null;
                if (refused == null) putBlob(key, body, ex.getRequestHeaders().getFirst("Content-Type"));
                if (refused == null && uid != null && usersByUid.containsKey(uid)) {
                    FileEntry f = new FileEntry();
                    f.id = hex(12);
                    f.uid = uid;
                    f.key = key;
                    f.url = baseUrl + "/" + BUCKET + "/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20").replace("%2F", "/");
                    f.size = ex.getRequestHeaders().getFirst("x-oss-meta-size");
                    f.name = decodeMeta(ex.getRequestHeaders().getFirst("x-oss-meta-name"));
                    f.time = System.currentTimeMillis() / 1000;
                    files.put(f.id, f);
                }
            }
            if (refused != null) {
                send(ex, 403, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + refused
                        + "</Code><Message>" + refused + "</Message><RequestId>" + hex(12) + "</RequestId></Error>")
                        .getBytes(StandardCharsets.UTF_8));
                return;
            }
            ex.getResponseHeaders().set("ETag", "\"" + etag + "\"");
            ex.getResponseHeaders().set("x-oss-request-id", hex(12));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        Blob b;
        synchronized (this) {
            b = blobs.get(key);
        }
        // A missing key gets a JSON body with a msg field here, unlike Aliyun OSS, which answers
        // with an XML Error document carrying the code NoSuchKey; methods other than GET and PUT,
        // such as HEAD or DELETE, also get this 404 even when the object exists, instead of acting
        // on it.
        if (method.equals("GET") && b != null) send(ex, 200, b.type, b.data);
        else error(ex, 404, "NoSuchKey");
    }

    private void putBlob(String key, byte[] data, String type) {
        Blob b = new Blob();
        b.data = data;
        b.type = type == null ? "application/octet-stream" : type;
        blobs.put(key, b);
    }

    /** Header values must be ASCII on the way in (OkHttp), so a name may come percent-encoded. */
    private static String decodeMeta(String v) {
        if (v == null) return null;
        try {
            return URLDecoder.decode(v.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return v;
        }
    }

    // ---------------------------------------------------------------- calls

    private boolean inCall(String uid) {
        for (Call c : calls) if (c.caller.equals(uid) || c.callees.contains(uid)) return true;
        return false;
    }

    private Object pendingCalls(User me) {
        List<Object> l = new ArrayList<>();
        for (Call c : calls) {
            if (c.group || !(c.caller.equals(me.uid) || c.callees.contains(me.uid))) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            // the caller: the app rings an incoming call, and cancels its own stale one
            m.put("user", userJson(usersByUid.get(c.caller), false));
            m.put("conversationId", c.conv);
            m.put("callTime", c.time);
            l.add(m);
        }
        return l;
    }

    private Object startCall(User me, String uid) {
        User callee = userOr404(uid);
        if (callee == me) throw new Fail(400, "cannot call yourself");
        endCalls(me, uid);
        if (inCall(uid)) throw new Fail(404, "busy");
        Call c = new Call();
        c.caller = me.uid;
        c.callees.add(uid);
        c.conv = pairConv(me.uid, uid).id;
        c.time = System.currentTimeMillis();
        calls.add(c);
        return msg("calling");
    }

    private void endCalls(User me, String uid) {
        for (Iterator<Call> it = calls.iterator(); it.hasNext(); ) {
            Call c = it.next();
            if (!c.group && (c.caller.equals(me.uid) && c.callees.contains(uid) || c.caller.equals(uid) && c.callees.contains(me.uid)))
                it.remove();
        }
    }

    private Object groupCall(User me, Map<String, Object> b) {
        Set<String> others = uidList(me, required(b, "members"));
        for (Iterator<Call> it = calls.iterator(); it.hasNext(); ) {
            Call c = it.next();
            if (c.group && c.caller.equals(me.uid)) it.remove();
        }
        boolean anyBusy = false;
        List<Object> l = new ArrayList<>();
        for (String uid : others) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("uid", uid);
            m.put("isBusy", inCall(uid));
            anyBusy |= inCall(uid);
            l.add(m);
        }
        if (!anyBusy) {
            Call c = new Call();
            c.group = true;
            c.caller = me.uid;
            c.callees.addAll(others);
            c.conv = b.get("conversationId") == null ? null : b.get("conversationId").toString();
            c.time = System.currentTimeMillis();
            calls.add(c);
        }
        return l;
    }

    private void endGroupCalls(User me) {
        for (Iterator<Call> it = calls.iterator(); it.hasNext(); ) {
            Call c = it.next();
            if (!c.group) continue;
            c.callees.remove(me.uid);
            if (c.caller.equals(me.uid) || c.callees.isEmpty()) it.remove();
        }
    }

    // ---------------------------------------------------------------- IM relay

    private Object im(String method, String what, Map<String, String> q, byte[] body) throws InterruptedException {
        if (method.equals("POST") && what.equals("send")) {
            Map<String, Object> b = json(body);
            Conv c = convs.get(required(b, "conversationId"));
            if (c == null) throw new Fail(404, "no such conversation");
            String from = required(b, "from");
            if (!c.members.contains(from)) throw new Fail(403, "not a member");
            Object content = b.get("content");
            Msg m = new Msg();
            m.id = hex(12);
            m.conv = c.id;
            m.from = from;
            m.content = content == null || content instanceof String ? (String) content : Json.write(content);
            m.time = Math.max(System.currentTimeMillis(), messages.isEmpty() ? 0 : messages.get(messages.size() - 1).time);
            m.seq = ++msgSeq;
            messages.add(m);
            c.lastTime = m.time;
            c.hiddenFor.clear();
            notifyAll();
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("messageId", m.id);
            r.put("timestamp", m.time);
            return r;
        }
        if (method.equals("GET") && what.equals("poll")) {
            String client = required(q, "client");
            long after = Long.parseLong(required(q, "after"));
            List<Object> found = new ArrayList<>();
            long deadline = System.currentTimeMillis() + POLL_MS;
            while (after >= 0) {
                for (int i = messages.size() - 1; i >= 0 && messages.get(i).seq > after; i--) {
                    Msg m = messages.get(i);
                    if (!m.from.equals(client) && convs.get(m.conv).members.contains(client)) found.add(0, msgJson(m));
                }
                long left = deadline - System.currentTimeMillis();
                if (!found.isEmpty() || left <= 0) break;
                wait(left);
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("seq", msgSeq);
            r.put("messages", found);
            return r;
        }
        if (method.equals("GET") && what.equals("history")) {
            Conv c = convs.get(required(q, "conversationId"));
            if (c == null) throw new Fail(404, "no such conversation");
            int limit = q.get("limit") == null ? 20 : Integer.parseInt(q.get("limit"));
            String before = q.get("before");
            List<Msg> in = new ArrayList<>();
            for (Msg m : messages) {
                if (!m.conv.equals(c.id)) continue;
                if (m.id.equals(before)) break;
                in.add(m);
            }
            if (before != null && in.size() == count(c.id)) in.clear();  // unknown message id
            List<Object> l = new ArrayList<>();
            for (Msg m : in.subList(Math.max(0, in.size() - limit), in.size())) l.add(msgJson(m));
            return l;
        }
        throw new Fail(404, "no route");
    }

    private int count(String conv) {
        int n = 0;
        for (Msg m : messages) if (m.conv.equals(conv)) n++;
        return n;
    }

    private static Map<String, Object> msgJson(Msg m) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("messageId", m.id);
        r.put("conversationId", m.conv);
        r.put("from", m.from);
        r.put("timestamp", m.time);
        r.put("seq", m.seq);
        r.put("content", m.content);
        return r;
    }

    // ---------------------------------------------------------------- channel presence

    private Object rtc(String method, String what, Map<String, String> q, byte[] body) throws InterruptedException {
        if (method.equals("POST") && (what.equals("join") || what.equals("leave"))) {
            Map<String, Object> b = json(body);
            String channel = required(b, "channel");
            long uid = Long.parseLong(required(b, "uid"));
            Set<Long> in = channels.get(channel);
            if (in == null) channels.put(channel, in = new LinkedHashSet<>());
            Map<String, Object> r = new LinkedHashMap<>();
            if (what.equals("join")) {
                List<Long> others = new ArrayList<>(in);
                others.remove(uid);
                if (in.add(uid)) event(channel, "joined", uid);
                r.put("seq", rtcSeq);
                r.put("members", others);
            } else if (in.remove(uid)) {
                event(channel, "left", uid);
            }
            return r;
        }
        if (method.equals("GET") && what.equals("poll")) {
            String channel = required(q, "channel");
            long uid = Long.parseLong(required(q, "uid"));
            long after = Long.parseLong(required(q, "after"));
            List<Object> found = new ArrayList<>();
            long deadline = System.currentTimeMillis() + POLL_MS;
            while (after >= 0) {
                List<RtcEvent> events = rtcEvents.get(channel);
                if (events != null) {
                    for (RtcEvent e : events) {
                        if (e.seq <= after || e.uid == uid) continue;
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("seq", e.seq);
                        m.put("type", e.type);
                        m.put("uid", e.uid);
                        found.add(m);
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (!found.isEmpty() || left <= 0) break;
                wait(left);
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("seq", rtcSeq);
            r.put("events", found);
            return r;
        }
        throw new Fail(404, "no route");
    }

    private void event(String channel, String type, long uid) {
        RtcEvent e = new RtcEvent();
        e.seq = ++rtcSeq;
        e.type = type;
        e.uid = uid;
        List<RtcEvent> l = rtcEvents.get(channel);
        if (l == null) rtcEvents.put(channel, l = new ArrayList<>());
        l.add(e);
        notifyAll();
    }

    // ---------------------------------------------------------------- WeChat OAuth

    private Object wechat(String path, Map<String, String> q) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Unlike the WeChat endpoint, which also needs appid, secret and grant_type, this reads
        // only code; any non-empty code is accepted, and the same code sent again returns the same
        // WeChat user with a new token, whereas WeChat accepts each code once.
        if (path.equals("/sns/oauth2/access_token")) {
            String code = q.get("code");
            if (code == null || code.isEmpty()) return wxError(40029, "invalid code");
            WxUser w = wxByCode.get(code);
            if (w == null) {
                w = new WxUser();
                w.openid = "o" + hex(13);
                w.unionid = "u" + hex(13);
                w.nickname = "微信用户" + (wxByCode.size() + 1);
                w.headimgurl = baseUrl + "/" + BUCKET + "/avatar/" + w.openid + ".png";
                putBlob("avatar/" + w.openid + ".png", avatar(w.openid), "image/png");
                wxByCode.put(code, w);
            }
            String token = hex(20);
            wxByToken.put(token, w);
            m.put("access_token", token);
            // Tokens in wxByToken never expire and the refresh token is not stored, and
            // /sns/oauth2/refresh_token falls through to the 404 below, whereas WeChat ends access
            // tokens after the 7200 seconds announced here and lets the refresh token renew them.
            m.put("expires_in", 7200);
            m.put("refresh_token", hex(20));
            m.put("openid", w.openid);
            m.put("scope", "snsapi_userinfo");
            m.put("unionid", w.unionid);
            return m;
        }
        if (path.equals("/sns/userinfo")) {
            WxUser w = q.get("access_token") == null ? null : wxByToken.get(q.get("access_token"));
            if (w == null || !w.openid.equals(q.get("openid"))) return wxError(40001, "invalid credential");
            m.put("openid", w.openid);
            m.put("nickname", w.nickname);
            m.put("sex", 1);
            m.put("province", "");
            m.put("city", "");
            m.put("country", "CN");
            m.put("headimgurl", w.headimgurl);
            m.put("privilege", new ArrayList<Object>());
            m.put("unionid", w.unionid);
            return m;
        }
        throw new Fail(404, "no route");
    }

    private static Object wxError(int code, String text) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errcode", code);
        m.put("errmsg", text);
        return m;
    }

    /** A plain placeholder head image: one solid colour picked from the openid. */
    private static byte[] avatar(String seed) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((seed.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
