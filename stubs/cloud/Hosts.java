// Stand-in for every outside host the app names (HTTPS on 127.0.0.1:443, DoT on 853): see the class comment below.
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for every outside host the app names, none of which is reachable here:
 * service.example and fallback.example (the app's own server: update feed and builds, /f/ files,
 * /wx weather, reports, home link, licence), api.alquran.cloud (ayah text), site.api.espn.com and
 * a.espncdn.com (fixtures, scoreboards, crests), github.com and its release-asset hosts, and the two
 * AdGuard DNS-over-TLS hosts on port 853 (dot).
 * One HTTPS server on 127.0.0.1:443; the test JVM reaches it through a hosts file and a trust store
 * holding its self-signed certificate (pom.xml makes both under target/cloud). Every answer is
 * computed from the request and from what it holds: stubs/cloud/data (copied to target/cloud/www,
 * where a test may change it as an operator would), the builds the pom signs, and the npm package
 * quran-json (stubs/cloud/node_modules). Reports land as text files in target/cloud/reports.
 */
public final class Hosts {

    public static final Path DIR = Paths.get(System.getProperty("cloud.dir", "target/cloud"));
    public static final Path WWW = DIR.resolve("www"), REPORTS = DIR.resolve("reports");
    private static final Path SRC = Paths.get(System.getProperty("cloud.data", "stubs/cloud/data"));
    private static final Path QURAN = Paths.get(System.getProperty("cloud.quran",
            "stubs/cloud/node_modules/quran-json/dist/verses"));
    private static final String PASS = System.getProperty("cloud.pass", "rattib-cloud");
    private static final Map<String, String> HOMES = new ConcurrentHashMap<>();
    private static final AtomicInteger SEQ = new AtomicInteger();
    private static boolean up;
    private static SSLContext tls;
    private static SSLServerSocket dot;

    private Hosts() {}

    /** Starts the server once per JVM; a copy loaded by another class loader may hold the port. */
    public static synchronized void start() throws Exception {
        if (up) return;
        HttpsServer s;
        try { s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64); }
        catch (BindException e) { up = true; return; }
        Files.createDirectories(REPORTS);
        if (Files.isDirectory(WWW)) try (var old = Files.walk(WWW)) {
            old.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        Files.createDirectories(WWW.resolve("f"));
        try (var ls = Files.list(SRC)) {
            for (Path p : (Iterable<Path>) ls::iterator)
                Files.copy(p, WWW.resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        s.setHttpsConfigurator(new HttpsConfigurator(tls()));
        s.createContext("/", Hosts::handle);
        s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "cloud"); t.setDaemon(true); return t; }));
        s.start();
        up = true;
    }

    /** The key whose certificate names every host (pom.xml makes it). */
    private static synchronized SSLContext tls() throws Exception {
        if (tls != null) return tls;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR.resolve("tls.p12").toFile())) { ks.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    /**
     * DNS over TLS for dns.adguard-dns.com and family.adguard-dns.com on 127.0.0.1:853. On, it takes
     * the TLS handshake a client opens with; off, nothing listens, as for a resolver that is down.
     */
    public static synchronized void dot(boolean on) throws Exception {
        if (dot != null) { dot.close(); dot = null; }
        if (!on) return;
        SSLServerSocket s = (SSLServerSocket) tls().getServerSocketFactory().createServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress("127.0.0.1", 853), 8);
        dot = s;
        Thread t = new Thread(() -> {
            while (!s.isClosed()) {
                try (SSLSocket c = (SSLSocket) s.accept()) {
                    // One that came in as the listener closed is dropped unanswered: off means off.
                    synchronized (Hosts.class) { if (dot != s) continue; }
                    // Once the handshake ends, the connection closes without reading or answering
                    // a single DNS query, where AdGuard's resolvers answer the queries sent over
                    // the TLS session; a client gets a working TLS peer but never a DNS reply.
                    c.setSoTimeout(4000); c.startHandshake();
                }
                catch (IOException e) { /* a client that gave up, or the listener closed */ }
            }
        }, "dot");
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- dispatch

    private static void handle(HttpExchange x) throws IOException {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = x.getRequestURI().getPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            switch (host) {
                case "service.example": case "fallback.example": server(x, host, path, q); break;
                case "api.alquran.cloud": ayah(x, path); break;
                case "site.api.espn.com": espn(x, path, q); break;
                case "a.espncdn.com": crest(x, path); break;
                case "github.com": case "release-assets.githubusercontent.com": case "objects.githubusercontent.com":
                    github(x, host, path); break;
                default: send(x, 404, "text/plain", "no such host".getBytes());
            }
        } catch (Exception e) {
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally { x.close(); }
    }

    private static void server(HttpExchange x, String host, String path, Map<String, String> q) throws Exception {
        String base = "https://" + host;
        if (path.equals("/update.json") || path.equals("/v1/update.json")) { json(x, feed(base)); return; }
        if (path.equals("/wx")) { json(x, weather(q)); return; }
        if (path.startsWith("/f/")) { file(x, path.substring(3)); return; }
        if (!"POST".equals(x.getRequestMethod())) { send(x, 404, "text/plain", new byte[0]); return; }
        JSONObject in = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        switch (path) {
            // The licence server always refuses: no code, no pairing, the device stays locked.
            case "/v1/check": case "/v1/recheck": json(x, new JSONObject().put("state", "locked")); break;
            case "/v1/activate": json(x, new JSONObject().put("ok", false).put("error", "wrong")); break;
            case "/v1/pair": json(x, new JSONObject().put("ok", false).put("error", "closed")); break;
            case "/v1/home": json(x, home(in)); break;
            case "/v1/report": json(x, report(in)); break;
            default: send(x, 404, "text/plain", new byte[0]);
        }
    }

    // ---------------------------------------------------------------- the app's server

    /** The feed: update.json as held, with each build's url and sha256 computed from its file. */
    private static JSONObject feed(String base) throws Exception {
        JSONObject f = new JSONObject(read(WWW.resolve("update.json")));
        JSONObject tv = f.optJSONObject("tv");
        if (tv != null) build(tv, base);
        JSONObject apps = f.optJSONObject("apps");
        for (java.util.Iterator<String> k = apps == null ? null : apps.keys(); k != null && k.hasNext(); ) {
            JSONObject app = apps.getJSONObject(k.next());
            // The suite's own apps are builds the pom signs; SmartTube's come by ABI from GitHub.
            if (app.has("file")) { build(app, base); continue; }
            JSONObject abis = app.getJSONObject("abis");
            for (java.util.Iterator<String> a = abis.keys(); a.hasNext(); ) {
                JSONObject e = abis.getJSONObject(a.next());
                String rel = e.getString("file");
                Path p = WWW.resolve("gh").resolve(rel);
                e.put("url", "https://github.com/" + e.remove("file"));
                if (Files.exists(p)) e.put("sha256", sha(Files.readAllBytes(p)));
            }
        }
        return f;
    }

    private static void build(JSONObject e, String base) throws Exception {
        Path apk = DIR.resolve("builds").resolve(e.getString("file"));
        e.put("url", base + "/f/builds/" + e.remove("file")).put("sha256", sha(Files.readAllBytes(apk)))
         .put("size", Files.size(apk));
    }

    /** /f/: builds, the computed voice list, clips, and the indexes and images the data names. */
    private static void file(HttpExchange x, String name) throws Exception {
        if (name.contains("..")) { send(x, 404, "text/plain", new byte[0]); return; }
        if (name.startsWith("builds/")) { bytes(x, DIR.resolve(name), "application/vnd.android.package-archive"); return; }
        if (name.equals("adhan.json")) { json(x, voices()); return; }
        Path held = WWW.resolve(name);
        if (Files.isRegularFile(held)) { bytes(x, held, name.endsWith(".json") ? "application/json" : "application/octet-stream"); return; }
        // A clip or a picture the data names is made the first time it is asked for.
        Path made = WWW.resolve("f").resolve(name);
        if (!Files.exists(made)) {
            byte[] b = name.endsWith(".mp3") ? clip(name) : name.endsWith(".jpg") ? picture(name) : null;
            if (b == null) { send(x, 404, "text/plain", new byte[0]); return; }
            Files.write(made, b);
        }
        bytes(x, made, name.endsWith(".jpg") ? "image/jpeg" : "audio/mpeg");
    }

    /** adhan.json: each held voice with its three clips, their names and digests. */
    private static JSONObject voices() throws Exception {
        JSONArray held = new JSONArray(read(WWW.resolve("voices.json"))), out = new JSONArray();
        for (int i = 0; i < held.length(); i++) {
            JSONObject v = held.getJSONObject(i), files = new JSONObject();
            for (String kind : new String[]{"takbir", "full", "fajr"}) {
                String n = v.getString("id") + "-" + kind + ".mp3";
                Path p = WWW.resolve("f").resolve(n);
                byte[] b = Files.exists(p) ? Files.readAllBytes(p) : clip(n);
                if (!Files.exists(p)) Files.write(p, b);
                files.put(kind, new JSONObject().put("name", n).put("sha256", sha(b)).put("size", b.length));
            }
            v.remove("hz");
            out.put(v.put("files", files));
        }
        return new JSONObject().put("voices", out);
    }

    /** A short tone (PCM WAV) at the voice's pitch; longer for the full and fajr calls. */
    private static byte[] clip(String name) throws Exception {
        String id = name.substring(0, name.lastIndexOf('-'));
        JSONArray held = new JSONArray(read(WWW.resolve("voices.json")));
        int hz = 0;
        for (int i = 0; i < held.length(); i++) if (held.getJSONObject(i).getString("id").equals(id)) hz = held.getJSONObject(i).getInt("hz");
        if (hz == 0) return null;
        int rate = 8000, n = rate * (name.contains("takbir") ? 1 : 2);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
         .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
         .put("data".getBytes()).putInt(n * 2);
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
        return b.array();
    }

    /** A picture the art or majlis index names: a plain field of its colour. */
    private static byte[] picture(String name) throws Exception {
        for (String idx : new String[]{"art.json", "majlis.json"}) {
            String c = colour(new JSONObject(read(WWW.resolve(idx))), name);
            if (c != null) return image(Color.decode(c), 640, 360, "jpg");
        }
        return null;
    }

    private static String colour(Object o, String name) {
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            if (name.equals(j.optString("f"))) return j.optString("rgb", "#808080");
            for (java.util.Iterator<String> k = j.keys(); k.hasNext(); ) { String r = colour(j.opt(k.next()), name); if (r != null) return r; }
        } else if (o instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) o).length(); i++) { String r = colour(((JSONArray) o).opt(i), name); if (r != null) return r; }
        }
        return null;
    }

    private static byte[] image(Color c, int w, int h, String fmt) throws Exception {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(c); g.fillRect(0, 0, w, h); g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, fmt, o);
        return o.toByteArray();
    }

    /** Open-Meteo's shape, from latitude, season and the local hour: warmer near the equator and in summer. */
    private static JSONObject weather(Map<String, String> q) throws Exception {
        double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
        int days = Math.max(1, Math.min(16, Integer.parseInt(q.getOrDefault("days", "1"))));
        ZoneId tz = ZoneId.of(q.getOrDefault("tz", "UTC"));
        ZonedDateTime now = ZonedDateTime.now(tz);
        JSONArray time = new JSONArray(), hi = new JSONArray(), lo = new JSONArray(), code = new JSONArray();
        for (int d = 0; d < days; d++) {
            LocalDate day = now.toLocalDate().plusDays(d);
            double mean = mean(lat, day);
            time.put(day.toString()); hi.put(round(mean + 7)); lo.put(round(mean - 7)); code.put(sky(lat, lon, day));
        }
        double t = mean(lat, now.toLocalDate()) - 7 * Math.cos(2 * Math.PI * (now.getHour() - 3) / 24.0);
        return new JSONObject().put("latitude", lat).put("longitude", lon).put("timezone", tz.getId())
                .put("current", new JSONObject().put("time", now.toLocalDateTime().withSecond(0).withNano(0).toString())
                        .put("temperature_2m", round(t)).put("weather_code", sky(lat, lon, now.toLocalDate()))
                        .put("relative_humidity_2m", (int) (30 + Math.abs(lon) % 40)).put("wind_speed_10m", round(8 + Math.abs(lat) % 10)))
                .put("daily", new JSONObject().put("time", time).put("weather_code", code)
                        .put("temperature_2m_max", hi).put("temperature_2m_min", lo));
    }

    private static double mean(double lat, LocalDate day) {
        double season = Math.cos(2 * Math.PI * (day.getDayOfYear() - 200) / 365.25) * Math.signum(lat == 0 ? 1 : lat);
        return 27 - 0.5 * (Math.abs(lat) - 20) + 9 * season;
    }

    private static int sky(double lat, double lon, LocalDate day) {
        int[] codes = {0, 0, 0, 1, 2, 3, 45, 61};
        return codes[Math.floorMod((int) (lat * 100) * 31 + (int) (lon * 100) + (int) day.toEpochDay() * 17, codes.length)];
    }

    private static double round(double v) { return Math.round(v * 10) / 10.0; }

    /** Keeps the report as a text file a person can read. */
    private static JSONObject report(JSONObject in) throws Exception {
        String t = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(new Date());
        Path f = REPORTS.resolve(t + "-" + SEQ.incrementAndGet() + ".txt");
        String body = "from: " + in.optString("name") + "\ncontact: " + in.optString("contact")
                + "\napp: " + in.optString("app") + "\ndevice: " + in.optString("device")
                + "\nversion: " + in.optString("version") + "\n\n" + in.optString("text")
                + (in.optString("attach").isEmpty() ? "" : "\n\n--- attached ---\n" + in.optString("attach")) + "\n";
        Files.write(f, body.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("ok", true).put("id", f.getFileName().toString());
    }

    /** The home link: a URL with a fresh token per device, and the token's fingerprint. */
    private static JSONObject home(JSONObject in) throws Exception {
        String dev = in.getString("device");
        if (!in.optBoolean("on")) { HOMES.remove(dev); return new JSONObject().put("ok", true); }
        String tok = HOMES.get(dev);
        if (tok == null || in.optBoolean("renew")) {
            byte[] r = new byte[18]; new SecureRandom().nextBytes(r);
            tok = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(r);
            HOMES.put(dev, tok);
        }
        return new JSONObject().put("ok", true).put("url", "https://service.example/h/" + tok)
                .put("fp", sha((tok + dev).getBytes(StandardCharsets.UTF_8)).substring(0, 32));
    }

    // ---------------------------------------------------------------- api.alquran.cloud

    /** /v1/ayah/<global number>/<edition>: the Uthmani text from quran-json; other editions 404. */
    private static void ayah(HttpExchange x, String path) throws Exception {
        String[] p = path.split("/");
        // Only a global ayah number with the quran-uthmani edition is accepted, where the real API
        // also takes a surah:ayah reference such as 2:255 and many other editions; anything else
        // here gets the 404 body below.
        int n = p.length == 5 && p[4].equals("quran-uthmani") && p[3].matches("\\d{1,4}") ? Integer.parseInt(p[3]) : 0;
        Path f = QURAN.resolve(n + ".json");
        if (n < 1 || n > 6236 || !Files.exists(f)) {
            json(x, 404, new JSONObject().put("code", 404).put("status", "NOT FOUND").put("data", "unknown ayah or edition"));
            return;
        }
        JSONObject v = new JSONObject(read(f)), ch = v.getJSONObject("chapter");
        // Surahs other than al-Fatihah carry the basmala before their first ayah, as the real API does.
        String text = v.getInt("number") == 1 && ch.getInt("id") != 1 && ch.getInt("id") != 9
                ? new JSONObject(read(QURAN.resolve("1.json"))).getString("text") + " " + v.getString("text") : v.getString("text");
        // The data carries only number, text, numberInSurah, surah and a bare edition, where the
        // real API also gives fields such as juz, page and sajda and a fuller surah and edition
        // object.
        json(x, new JSONObject().put("code", 200).put("status", "OK").put("data", new JSONObject()
                .put("number", n).put("text", text).put("numberInSurah", v.getInt("number"))
                .put("surah", new JSONObject().put("number", ch.getInt("id")).put("name", "سُورَةُ " + ch.getString("name"))
                        .put("englishName", ch.getString("transliteration")))
                .put("edition", new JSONObject().put("identifier", "quran-uthmani"))));
    }

    // ---------------------------------------------------------------- ESPN

    /**
     * /apis/site/v2/sports/soccer/<league>/teams/<id>/schedule and .../<league>/scoreboard?dates=:
     * a double round robin over the league's teams from espn.json, one round a week on its match
     * days; the result of a played match follows from its id.
     */
    private static void espn(HttpExchange x, String path, Map<String, String> q) throws Exception {
        String[] p = path.split("/");   // "", apis, site, v2, sports, soccer, league, ...
        JSONObject lg = p.length > 7 ? new JSONObject(read(WWW.resolve("espn.json"))).getJSONObject("leagues").optJSONObject(p[6]) : null;
        if (lg == null) { json(x, 404, new JSONObject().put("code", 404)); return; }
        long week = Math.floorDiv(LocalDate.now(ZoneOffset.UTC).toEpochDay() - 4, 7);   // weeks start on Monday
        JSONArray out = new JSONArray();
        if (p.length == 10 && p[7].equals("teams") && p[9].equals("schedule")) {
            for (long w = week - 1; w <= week + 3; w++)
                for (JSONObject e : round(p[6], lg, w)) if (plays(e, p[8])) out.put(e);
        } else if (p.length == 8 && p[7].equals("scoreboard")) {
            // A scoreboard request without a dates parameter makes this parse throw, so handle
            // answers 500, where ESPN's scoreboard answers for the current day when dates is left
            // out.
            LocalDate day = LocalDate.parse(q.getOrDefault("dates", ""), java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
            long w = Math.floorDiv(day.toEpochDay() - 4, 7);
            for (JSONObject e : round(p[6], lg, w)) if (e.getString("date").startsWith(day.toString())) out.put(e);
        } else { json(x, 404, new JSONObject().put("code", 404)); return; }
        json(x, new JSONObject().put("events", out));
    }

    private static boolean plays(JSONObject e, String team) throws Exception {
        JSONArray cs = e.getJSONArray("competitions").getJSONObject(0).getJSONArray("competitors");
        for (int i = 0; i < cs.length(); i++) if (cs.getJSONObject(i).getJSONObject("team").getString("id").equals(team)) return true;
        return false;
    }

    /** One week's round by the circle method; matches spread over the league's days. */
    private static java.util.List<JSONObject> round(String slug, JSONObject lg, long week) throws Exception {
        JSONArray teams = lg.getJSONArray("teams"), days = lg.getJSONArray("days");
        int n = teams.length() + teams.length() % 2, r = (int) Math.floorMod(week, 2L * (n - 1));
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        LocalDate monday = LocalDate.ofEpochDay(week * 7 + 4);
        for (int i = 0; i < n / 2; i++) {
            int a = i == 0 ? 0 : 1 + Math.floorMod(i - 1 + r, n - 1), b = 1 + Math.floorMod(n - 2 - i + r, n - 1);
            if (a >= teams.length() || b >= teams.length()) continue;   // the odd team out rests
            if (r >= n - 1) { int t = a; a = b; b = t; }                 // second half: return legs
            Instant at = monday.plusDays(days.getInt(i % days.length())).atTime(lg.getInt("hour") + i % 3 * 2, 0).toInstant(ZoneOffset.UTC);
            String id = String.valueOf(Math.abs((slug + ":" + week + ":" + i).hashCode()));
            long mins = (System.currentTimeMillis() - at.toEpochMilli()) / 60000;
            String state = mins < 0 ? "pre" : mins < 115 ? "in" : "post";
            // Each event holds only id, date and one competition with competitors, venue,
            // broadcasts and status, where ESPN's events also carry fields such as name, shortName
            // and season.
            out.add(new JSONObject().put("id", id).put("date", at.toString().replaceFirst(":00Z$", "Z"))
                    .put("competitions", new JSONArray().put(new JSONObject()
                            .put("competitors", new JSONArray().put(side(teams.getJSONArray(a), "home", id, state, 0))
                                    .put(side(teams.getJSONArray(b), "away", id, state, 1)))
                            .put("venue", new JSONObject().put("fullName", lg.getString("venue") + " " + teams.getJSONArray(a).getString(2)))
                            .put("broadcasts", new JSONArray().put(new JSONObject().put("names", new JSONArray().put(lg.getString("tv")))))
                            .put("status", new JSONObject().put("displayClock", state.equals("in") ? Math.min(90, mins) + "'" : state.equals("post") ? "FT" : "0'")
                                    .put("type", new JSONObject().put("state", state).put("completed", state.equals("post")))))));
        }
        return out;
    }

    private static JSONObject side(JSONArray t, String homeAway, String id, String state, int k) throws Exception {
        return new JSONObject().put("homeAway", homeAway)
                .put("score", state.equals("pre") ? "" : String.valueOf(Math.floorMod(id.hashCode() >> (k * 4), 4)))
                .put("team", new JSONObject().put("id", t.getString(0)).put("displayName", t.getString(1))
                        .put("shortDisplayName", t.getString(2)).put("logo", "https://a.espncdn.com/i/teamlogos/soccer/500/" + t.getString(0) + ".png"));
    }

    /** A crest: a disc in a colour that follows from the team id. */
    private static void crest(HttpExchange x, String path) throws Exception {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/i/teamlogos/soccer/500/(\\d+)\\.png").matcher(path);
        if (!m.matches()) { send(x, 404, "text/plain", new byte[0]); return; }
        BufferedImage im = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((m.group(1).hashCode() & 255) / 255f, 0.7f, 0.8f)));
        g.fillOval(4, 4, 120, 120); g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        send(x, 200, "image/png", o.toByteArray());
    }

    // ---------------------------------------------------------------- github

    /** A release asset: github.com redirects to the asset host, which serves the file if held. */
    private static void github(HttpExchange x, String host, String path) throws Exception {
        if (host.equals("github.com")) {
            if (!path.matches("/[\\w.-]+/[\\w.-]+/releases/download/[\\w.-]+/[\\w.-]+")) { send(x, 404, "text/plain", new byte[0]); return; }
            // Any path of the release-download shape is redirected, whether the asset is held or
            // not, so a missing asset gets its 404 from the asset host after the redirect, where
            // github.com answers 404 itself for a release asset that does not exist.
            x.getResponseHeaders().set("Location", "https://release-assets.githubusercontent.com" + path);
            send(x, 302, "text/plain", new byte[0]);
            return;
        }
        Path p = WWW.resolve("gh").resolve(path.substring(1));
        if (path.contains("..") || !Files.isRegularFile(p)) { send(x, 404, "text/plain", new byte[0]); return; }
        bytes(x, p, "application/octet-stream");
    }

    // ---------------------------------------------------------------- plumbing

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String read(Path p) throws IOException { return new String(Files.readAllBytes(p), StandardCharsets.UTF_8); }

    public static String sha(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format(Locale.ROOT, "%02x", x));
        return s.toString();
    }

    private static void json(HttpExchange x, JSONObject o) throws IOException { json(x, 200, o); }

    private static void json(HttpExchange x, int code, JSONObject o) throws IOException {
        send(x, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void bytes(HttpExchange x, Path p, String type) throws IOException {
        if (!Files.isRegularFile(p)) { send(x, 404, "text/plain", new byte[0]); return; }
        send(x, 200, type, Files.readAllBytes(p));
    }

    private static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }
}
