/*
 * Stand-in for the tournament server, and for the cloud storage and the update server, used on this
 * machine for tests and manual runs; it is not the real service. It answers the same JSON endpoints
 * the app calls, built from a data file that is read again on every request, so editing the file
 * changes the live score. Score and verify check the match password, discover sorts by haversine
 * distance from the given location, and /cos stores uploaded bytes under cos-store/ beside the data
 * file. Run with `java stubs/com/zalsanix/stub/TournamentServer.java [port] [data file]`, or call
 * start from a test (port 0 picks a free port). JDK only, with a small JSON parser and writer.
 */
package com.zalsanix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TournamentServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : "stubs/tournament-data.json");
        HttpServer s = start(port, data);
        System.out.println("stand-in tournament server on port " + s.getAddress().getPort() + ", data " + data);
    }

    /** Starts the server on port (0 = free port) serving dataFile; the returned server is running. */
    public static HttpServer start(int port, File dataFile) throws IOException {
        File dir = dataFile.getAbsoluteFile().getParentFile();
        HttpServer s = HttpServer.create(new InetSocketAddress(port), 0);
        s.createContext("/", x -> {
            try {
                handle(x, dataFile, dir);
            } catch (Exception e) {
                send(x, 500, json(obj("error", String.valueOf(e))));
            } finally {
                x.close();
            }
        });
        s.start();
        return s;
    }

    @SuppressWarnings("unchecked")
    private static void handle(HttpExchange x, File dataFile, File dir) throws IOException {
        String path = x.getRequestURI().getPath();
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        if (path.startsWith("/cos/")) { cos(x, new File(dir, "cos-store"), path.substring(5)); return; }
        Map<String, Object> d = (Map<String, Object>) new Parser(Files.readString(dataFile.toPath())).value();
        List<Object> matches = list(d.get("matches"));
        Map<String, Object> m = null;
        for (Object o : matches) if (((Map<String, Object>) o).get("code").equals(q.get("code"))) m = (Map<String, Object>) o;
        Map<String, Object> court = m == null ? null : (Map<String, Object>) map(m.get("courts")).get(q.get("court"));
        switch (path) {
            case "/api/score" -> {
                if (court == null || court.get("live") == null) { send(x, 404, json(obj("error", "比赛或场地不存在"))); return; }
                if (!m.get("password").equals(q.get("pwd"))) { send(x, 403, json(obj("error", "比赛密码错误"))); return; }
                Map<String, Object> out = new LinkedHashMap<>(map(court.get("live")));
                out.put("tournament_id", m.get("tournament_id"));
                send(x, 200, json(out));
            }
            case "/api/matchups" -> {
                List<Object> out = new ArrayList<>();
                for (Object o : court == null ? List.of() : list(court.get("matchups"))) {
                    Map<String, Object> g = new LinkedHashMap<>(map(o));
                    g.remove("events");
                    out.add(g);
                }
                send(x, 200, json(obj("matchups", out)));
            }
            case "/api/verify" -> {
                if (m == null) send(x, 200, json(obj("ok", false, "error", "比赛号不存在")));
                else if (!m.get("password").equals(q.get("pwd"))) send(x, 200, json(obj("ok", false, "error", "比赛密码错误")));
                else send(x, 200, json(obj("ok", true, "title", m.get("title"), "courts", courts(m))));
            }
            case "/api/events" -> {
                Object ev = List.of();
                for (Object o : matches)
                    for (Object c : map(map(o).get("courts")).values())
                        for (Object g : list(map(c).get("matchups")))
                            if (map(g).get("matchup_id").equals(q.get("matchup_id")) && map(g).get("events") != null) ev = map(g).get("events");
                send(x, 200, json(obj("events", ev)));
            }
            case "/api/discover" -> send(x, 200, json(discover(d, q)));
            case "/api/update" -> {
                Map<String, Object> u = map(d.get("update"));
                if (u == null) { send(x, 404, json(obj("error", "no update"))); return; }
                send(x, 200, json(obj("version_code", u.get("version_code"), "version_name", u.get("version_name"),
                        "note", u.get("note"), "url", "/update/" + u.get("file"))));
            }
            default -> {
                File f = path.startsWith("/update/") && !path.contains("..") ? new File(dir, path.substring(8)) : null;
                if (f != null && f.isFile())
                    sendBytes(x, 200, Files.readAllBytes(f.toPath()), "application/octet-stream");
                else send(x, 404, json(obj("error", "not found")));
            }
        }
    }

    /** Matches not yet done, with their venue; nearest first when lat and lng are given. */
    private static Map<String, Object> discover(Map<String, Object> d, Map<String, String> q) {
        boolean loc = q.get("lat") != null && q.get("lng") != null;
        double lat = loc ? Double.parseDouble(q.get("lat")) : 0, lng = loc ? Double.parseDouble(q.get("lng")) : 0;
        Map<String, Double> dist = new LinkedHashMap<>();
        for (Object o : list(d.get("venues"))) {
            Map<String, Object> v = map(o);
            dist.put((String) v.get("name"), haversine(lat, lng, num(v.get("lat")), num(v.get("lng"))));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        Set<String> used = new LinkedHashSet<>();
        for (Object o : list(d.get("matches"))) {
            Map<String, Object> m = map(o);
            if ("done".equals(m.get("status"))) continue;
            int count = 0;
            for (Object c : map(m.get("courts")).values()) count += list(map(c).get("matchups")).size();
            Map<String, Object> f = obj("code", m.get("code"), "name", m.get("title"), "status", m.get("status"),
                    "courts", courts(m), "group_name", m.get("group_name"), "match_count", count, "venue_name", m.get("venue"));
            if (loc && dist.containsKey(m.get("venue"))) f.put("distance_m", Math.round(dist.get(m.get("venue"))));
            used.add((String) m.get("venue"));
            out.add(f);
        }
        String venue = used.size() == 1 ? used.iterator().next() : "";
        if (loc) {
            out.sort(Comparator.comparingDouble(f -> f.get("distance_m") == null ? Double.MAX_VALUE : num(f.get("distance_m"))));
            venue = dist.entrySet().stream().min(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(venue);
        }
        return obj("ok", true, "venue_name", venue, "venue_count", used.size(), "matches", out);
    }

    /** PUT stores the body under store/key, GET returns it. */
    private static void cos(HttpExchange x, File store, String key) throws IOException {
        File f = new File(store, key);
        if (key.isEmpty() || key.contains("..")) send(x, 400, json(obj("error", "bad key")));
        else if (x.getRequestMethod().equals("PUT")) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), x.getRequestBody().readAllBytes());
            send(x, 200, json(obj("ok", true, "key", key)));
        } else if (f.isFile()) sendBytes(x, 200, Files.readAllBytes(f.toPath()), "application/octet-stream");
        else send(x, 404, json(obj("error", "not found")));
    }

    private static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000.0 * Math.asin(Math.sqrt(a));
    }

    private static List<Object> courts(Map<String, Object> m) {
        List<Object> l = new ArrayList<>();
        map(m.get("courts")).keySet().stream().map(Integer::parseInt).sorted().forEach(l::add);
        return l;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange x, int code, String body) throws IOException {
        sendBytes(x, code, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void sendBytes(HttpExchange x, int code, byte[] b, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }
    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) { return o == null ? List.of() : (List<Object>) o; }
    private static double num(Object o) { return ((Number) o).doubleValue(); }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ── JSON ──
    private static String json(Object o) { StringBuilder b = new StringBuilder(); write(b, o); return b.toString(); }

    private static void write(StringBuilder b, Object o) {
        if (o instanceof Map<?, ?> m) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first) b.append(',');
                first = false;
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (o instanceof List<?> l) {
            b.append('[');
            for (int i = 0; i < l.size(); i++) { if (i > 0) b.append(','); write(b, l.get(i)); }
            b.append(']');
        } else if (o instanceof String s) quote(b, s);
        else b.append(o);   // Number, Boolean, null
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }

    /** Recursive-descent parser: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    private static final class Parser {
        private final String s;
        private int i;

        Parser(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws(); String k = string(); ws(); expect(':');
                    m.put(k, value()); ws();
                    if (s.charAt(i++) == '}') return m;
                    if (s.charAt(i - 1) != ',') throw error();
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value()); ws();
                    if (s.charAt(i++) == ']') return l;
                    if (s.charAt(i - 1) != ',') throw error();
                }
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw error();
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    switch (c) {
                        case 'n' -> c = '\n';
                        case 't' -> c = '\t';
                        case 'r' -> c = '\r';
                        case 'b' -> c = '\b';
                        case 'f' -> c = '\f';
                        case 'u' -> { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                        default -> { }   // \" \\ \/
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private void expect(char c) { if (s.charAt(i++) != c) throw error(); }
        private IllegalArgumentException error() { return new IllegalArgumentException("bad JSON at " + i); }
    }
}
