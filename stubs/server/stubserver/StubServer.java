/*
 * Stand-in for the app's own server (WebApi.API_URL) and for the outside http hosts the app calls
 * (Google Directions, the static map, offer and pin images). Runs and tests reach it through the JVM
 * setting http.proxyHost/http.proxyPort; the app's URLs stay as they are. Its data is data.json beside
 * this file. A plain socket server (JDK only): com.sun.net.httpserver refuses the raw '|' of the
 * static map URL. Add endpoints to ROUTES; CONNECT (https proxy) goes to `tunnel` when one is set
 * (YahooMessenger.java: the Yahoo Messenger stand-in, over TLS).
 */
package stubserver;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.*;

public final class StubServer
{
    public interface Route { Resp handle(Req r) throws Exception; }
    public interface Tunnel { void open(String target, Socket socket, InputStream in) throws Exception; }

    /** One request: method, host, path and the query and form parameters (values decoded). */
    public static final class Req
    {
        public final String method, host, path;
        public final Map<String, List<String>> params;
        public final byte[] body;
        Req(String method, String host, String path, Map<String, List<String>> params, byte[] body) { this.method = method; this.host = host; this.path = path; this.params = params; this.body = body; }
        public String p(String name) { List<String> v = params.get(name); return v == null ? null : v.get(0); }
        public List<String> all(String name) { return params.getOrDefault(name, Collections.emptyList()); }
        public String toString() { return method + " " + host + path + " " + params; }
    }

    public static final class Resp
    {
        public final int status; public final String type; public final byte[] body;
        public Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    /** The routing table: a path, a host + path ("login.example.com/x"), or a prefix ending in '/'. */
    public static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();
    /** Gets CONNECT requests (host:port), with the socket, when set. */
    public static volatile Tunnel tunnel;

    /** What the server keeps, for tests: every request, and the e-mail recommendations, notification keys, pushed locations and password recoveries it was sent. */
    public static final List<Req> CALLS = new CopyOnWriteArrayList<>();
    public static final List<Map<String, String>> EMAILS = new CopyOnWriteArrayList<>(), KEYS = new CopyOnWriteArrayList<>(),
            LOCATIONS = new CopyOnWriteArrayList<>(), RECOVERIES = new CopyOnWriteArrayList<>();
    /** Every order placed (a guest's too; an account's also goes to its order history). */
    public static final List<Map<String, Object>> ORDERS = new CopyOnWriteArrayList<>();
    /** Logged-in tokens and the account (user map) each belongs to. */
    public static final Map<String, Map<String, Object>> TOKENS = new ConcurrentHashMap<>();
    static final Map<String, Long> EXPIRES = new ConcurrentHashMap<>();
    static final Object LOCK = new Object();
    static final long DAY = 24 * 3600 * 1000L;
    static Map<String, Object> data;

    private ServerSocket socket;
    private ExecutorService pool;

    static
    {
        final String a = "/api/execute/";
        ROUTES.put(a + "login", StubServer::login);
        ROUTES.put(a + "fb_login", StubServer::fbLogin);
        ROUTES.put(a + "register", StubServer::register);
        ROUTES.put(a + "logout", r -> { Map<String, Object> u = user(r); if (u == null) return unauthorized(); TOKENS.remove(r.p("usertoken")); return ok(null); });
        ROUTES.put(a + "update_token_expire", r -> { if (user(r) == null) return unauthorized(); EXPIRES.put(r.p("usertoken"), System.currentTimeMillis() + 30 * DAY);
            return ok(m("expire", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(EXPIRES.get(r.p("usertoken")))))); });
        ROUTES.put(a + "password_recovery", r -> { if (account(r.p("email")) == null) return fail(404, "Nu există niciun cont cu această adresă de e-mail.");
            RECOVERIES.add(kept(r, null)); return json(env(200, "V-am trimis un e-mail pentru schimbarea parolei.")); });
        ROUTES.put(a + "get_counties", r -> ok(list("counties")));
        ROUTES.put(a + "get_cities", StubServer::cities);
        ROUTES.put(a + "get_categories", r -> ok(list("categories")));
        ROUTES.put(a + "get_subcategories", r -> ok(filter(list("subcategories"), "categorie_id", r.p("category_id"))));
        ROUTES.put(a + "get_offers", r -> offers(r, null));
        for (String t : new String[] { "national", "tourism", "daily", "exclusive" })
            ROUTES.put(a + "get_" + t + "_offers", r -> offers(r, t));
        ROUTES.put(a + "get_local_offers", StubServer::localOffers);
        ROUTES.put(a + "get_pin_offers", StubServer::pins);
        ROUTES.put(a + "get_offer/", r -> { Map<String, Object> o = offer(r.path.substring(r.path.lastIndexOf('/') + 1)); return o == null ? fail(404, "Oferta nu există.") : ok(o); });
        ROUTES.put(a + "get_prices", StubServer::prices);
        ROUTES.put(a + "get_companies", r -> ok(list("companies")));
        ROUTES.put(a + "get_user_info", r -> { Map<String, Object> u = user(r); return u == null ? unauthorized() : ok(Collections.singletonList(points(u))); });
        ROUTES.put(a + "get_contests", StubServer::contests);
        ROUTES.put(a + "get_contest/", r -> { List<Map<String, Object>> l = filter(list("contests"), "id", r.path.substring(r.path.lastIndexOf('/') + 1)); return l.isEmpty() ? fail(404, "Concursul nu există.") : ok(l.get(0)); });
        ROUTES.put(a + "order_history", r -> { Map<String, Object> u = user(r); if (u == null) return unauthorized();
            List<Map<String, Object>> l = new ArrayList<>(c(u.get("_orders"))); l.sort((x, y) -> s(y.get("data")).compareTo(s(x.get("data")))); return ok(m("orders", page(r, l))); });
        ROUTES.put("/voucher/", StubServer::voucher);
        ROUTES.put(a + "points_history", StubServer::pointsHistory);
        ROUTES.put(a + "place_order", StubServer::placeOrder);
        ROUTES.put(a + "search", StubServer::search);
        ROUTES.put(a + "edit", StubServer::edit);
        ROUTES.put(a + "edit_categories", r -> { Map<String, Object> u = user(r); if (u == null) return unauthorized();
            u.put("categorii_interes", join(r.all("categorie_id[]"))); return edited("Categoriile de interes au fost salvate."); });
        ROUTES.put(a + "edit_locations", StubServer::editLocations);
        ROUTES.put(a + "send_emails/", StubServer::sendEmails);
        ROUTES.put(a + "send_emails", StubServer::sendEmails);
        ROUTES.put(a + "get_terms_and_conditions", r -> ok(list("terms")));
        ROUTES.put(a + "set_app_key", r -> { Map<String, Object> u = user(r); if (u == null && r.p("usertoken") != null) return unauthorized();
            KEYS.add(kept(r, u)); if (u != null) u.put("_app_key", r.p("app_and_key")); return ok(true); });
        ROUTES.put(a + "push_location", r -> { if (Double.isNaN(d(r.p("lat"))) || Double.isNaN(d(r.p("long")))) return new Resp(400, "text/plain", "lat and long are required".getBytes());
            LOCATIONS.add(kept(r, null)); return ok(null); });
        ROUTES.put(a + "get_vars", r -> { Map<String, Object> v = new LinkedHashMap<>();
            for (String k : (s(r.p("items")) + "," + s(r.p("custom_items"))).split(",")) v.put(k, map(data.get("vars")).get(k)); return ok(v); });
        ROUTES.put("/maps/api/directions/json", StubServer::directions);
        // This answers a solid-colour PNG instead of a drawn map. Each side is clamped to 1..640,
        // and a missing or malformed size gives 320x200. The scale parameter is ignored, where
        // Google's Static Maps API doubles the pixels for scale=2.
        ROUTES.put("/maps/api/staticmap", r -> { String[] wh = s(r.p("size")).split("x");
            return png(wh.length == 2 ? (int) Math.min(640, Math.max(1, d(wh[0]))) : 320, wh.length == 2 ? (int) Math.min(640, Math.max(1, d(wh[1]))) : 200, 0xCFE3C4); });
        ROUTES.put("/images/", r -> png(64, 64, r.path.contains("pin") ? 0xE53935 : 0x90A4AE));
        YahooMessenger.install();
    }

    // ---- Server

    public static StubServer start(int port) throws IOException
    {
        synchronized (LOCK) { if (data == null) reset(); }
        final StubServer s = new StubServer();
        s.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; });
        s.pool.execute(() -> { while (!s.socket.isClosed()) try { final Socket c = s.socket.accept(); s.pool.execute(() -> handle(c)); } catch (IOException e) { /* closed */ } });
        return s;
    }

    public int port() { return socket.getLocalPort(); }

    public void stop() { try { socket.close(); } catch (IOException e) { /* ignore */ } pool.shutdownNow(); }

    public static void main(String[] args) throws Exception
    {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).port());
        Thread.currentThread().join();
    }

    /** Reloads data.json and forgets tokens and everything kept. */
    public static void reset() throws IOException
    {
        synchronized (LOCK)
        {
            data = map(parse(new String(load(), StandardCharsets.UTF_8), new int[1]));
            for (Map<String, Object> o : offers())
            {
                for (Map.Entry<String, Object> e : map(data.get("offer_defaults")).entrySet()) o.putIfAbsent(e.getKey(), e.getValue());
                final String id = s(o.get("campanie_email_id"));
                o.putIfAbsent("id", id); o.putIfAbsent("id_obiect", id); o.putIfAbsent("alias", "oferta-" + id);
                o.putIfAbsent("canonical", "http://www.api.example/oferta/" + id);
                o.putIfAbsent("imagini_slide", "http://www.api.example/images/offer-" + id + "-1.jpg; http://www.api.example/images/offer-" + id + "-2.jpg");
                o.putIfAbsent("img_pin", "http://www.api.example/images/pin-" + o.get("categorie_id") + ".png");
                o.putIfAbsent("logo", "http://www.api.example/images/logo-" + o.get("pers_juridica_id") + ".png");
                for (Map<String, Object> p : list(o, "packages")) p.putIfAbsent("campanie_email_id", id);
                for (Map<String, Object> ad : list(o, "addresses"))
                {
                    ad.putIfAbsent("campanie_email_id", id);
                    for (Map<String, Object> x : filter(list("counties"), "judet_id", s(ad.get("judet_id")))) ad.putIfAbsent("nume_judet", x.get("nume_judet"));
                    for (Map<String, Object> x : filter(list("cities"), "oras_id", s(ad.get("oras_id")))) ad.putIfAbsent("nume_oras", x.get("nume_oras"));
                    if (ad.get("zona_id") != null) ad.putIfAbsent("nume_zona", ad.get("nume_oras"));
                }
            }
            for (Map<String, Object> u : list("accounts")) u.put("_md5", md5(s(u.remove("_pass"))));
            for (List<?> l : Arrays.asList(CALLS, EMAILS, KEYS, LOCATIONS, RECOVERIES, ORDERS)) l.clear();
            TOKENS.clear(); EXPIRES.clear();
        }
    }

    private static byte[] load() throws IOException
    {
        final String f = System.getProperty("stubserver.data");
        if (f != null) return Files.readAllBytes(Paths.get(f));
        try (InputStream in = StubServer.class.getResourceAsStream("data.json")) { if (in != null) return in.readAllBytes(); }
        return Files.readAllBytes(Paths.get("stubs/server/stubserver/data.json"));
    }

    private static void handle(Socket c)
    {
        try (Socket x = c) { x.setSoTimeout(60000); serve(x, new BufferedInputStream(x.getInputStream()), x.getOutputStream()); }
        catch (Exception e) { /* connection dropped */ }
    }

    /** Reads one request from the streams (plain or, from a tunnel, TLS), answers it and returns. */
    public static void serve(Socket s, InputStream in, OutputStream out) throws Exception
    {
        final String first = line(in);
        if (first == null || first.isEmpty()) return;
        final String[] rl = first.split(" ");
        final Map<String, String> h = new HashMap<>();
        for (String l; (l = line(in)) != null && !l.isEmpty(); )
            if (l.indexOf(':') > 0) h.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(Locale.ROOT), l.substring(l.indexOf(':') + 1).trim());
        if (rl[0].equals("CONNECT") && tunnel != null) { tunnel.open(rl[1], s, in); return; }
        final byte[] body = in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0")));
        String t = rl[1], host = h.getOrDefault("host", "");
        if (t.startsWith("http://") || t.startsWith("https://"))
        {
            final int a = t.indexOf("//") + 2, b = t.indexOf('/', a);
            host = t.substring(a, b < 0 ? t.length() : b);
            t = b < 0 ? "/" : t.substring(b);
        }
        final int q = t.indexOf('?');
        final Map<String, List<String>> params = new LinkedHashMap<>();
        form(params, q < 0 ? "" : t.substring(q + 1));
        if (h.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded")) form(params, new String(body, StandardCharsets.UTF_8));
        final Req r = new Req(rl[0], host.replaceFirst(":\\d+$", ""), q < 0 ? t : t.substring(0, q), params, body);
        CALLS.add(r);
        Resp resp;
        try
        {
            final Route route = find(r.host, r.path);
            final boolean image = r.path.matches("(?i).*\\.(png|jpe?g|gif)");
            synchronized (LOCK) { resp = route != null ? route.handle(r) : image ? png(64, 64, 0x90A4AE) : new Resp(404, "application/json", json(env(404, "Not Found")).body); }
        }
        catch (Exception e) { resp = new Resp(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); }
        // Every answer closes its connection, so there is one request per connection, where
        // HTTP/1.1 hosts such as Google's keep connections open. A request body is read only by
        // Content-Length, so a chunked body is not read.
        out.write(("HTTP/1.1 " + resp.status + " " + (resp.status == 200 ? "OK" : resp.status == 401 ? "Unauthorized" : resp.status == 404 ? "Not Found" : "Error")
                + "\r\nContent-Type: " + resp.type + "\r\nContent-Length: " + resp.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(resp.body);
        out.flush();
    }

    private static Route find(String host, String path)
    {
        for (String k : new String[] { host + path, path })
        {
            Route r = ROUTES.get(k);
            String best = null;
            for (String key : ROUTES.keySet())
                if (key.endsWith("/") && k.startsWith(key) && (best == null || key.length() > best.length())) best = key;
            if (r != null || best != null) return r != null ? r : ROUTES.get(best);
        }
        return null;
    }

    private static String line(InputStream in) throws IOException
    {
        final StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.append((char) c);
        return c == -1 && b.length() == 0 ? null : b.toString();
    }

    private static void form(Map<String, List<String>> params, String s)
    {
        for (String kv : s.split("&"))
        {
            if (kv.isEmpty()) continue;
            final int i = kv.indexOf('=');
            params.computeIfAbsent(decode(i < 0 ? kv : kv.substring(0, i)), k -> new ArrayList<>()).add(i < 0 ? "" : decode(kv.substring(i + 1)));
        }
    }

    private static String decode(String s) { try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; } }

    // ---- Accounts

    /** The account with this e-mail (its user map, as get_user_info sends it), or null. */
    public static Map<String, Object> account(String email)
    {
        for (Map<String, Object> u : list("accounts")) if (s(u.get("email")).equalsIgnoreCase(s(email))) return u;
        return null;
    }

    /** The account of the request's usertoken, or null when the token is missing, unknown or expired. */
    public static Map<String, Object> user(Req r)
    {
        final String t = r.p("usertoken");
        return t == null || EXPIRES.getOrDefault(t, 0L) < System.currentTimeMillis() ? null : TOKENS.get(t);
    }

    /** The last request to this path, or null. */
    public static Req last(String path)
    {
        for (int i = CALLS.size() - 1; i >= 0; i--) if (CALLS.get(i).path.equals(path)) return CALLS.get(i);
        return null;
    }

    /** Makes every token unknown, as after a server-side expiry (the app then logs in again). */
    public static void forgetTokens() { TOKENS.clear(); EXPIRES.clear(); }

    private static Resp login(Req r)
    {
        final Map<String, Object> u = account(r.p("user"));
        if (u == null || !md5(s(r.p("pass"))).equals(u.get("_md5"))) return fail(401, "Adresa de e-mail sau parola este greșită.");
        return Boolean.TRUE.equals(u.get("_legal")) ? fail(403, "Contul aparține unei persoane juridice.") : session(u);
    }

    private static Resp fbLogin(Req r)
    {
        final String email = s(r.p("email")), fb = s(r.p("fb_id"));
        if (!valid(email) || fb.isEmpty()) return fail(400, "Datele Facebook sunt incomplete.");
        Map<String, Object> u = filter(list("accounts"), "fb_id", fb).stream().findFirst().orElse(account(email));
        if (u == null) { u = newAccount(email, ""); u.put("prenume", r.p("first_name")); u.put("nume", r.p("last_name")); }
        u.put("fb_id", fb);
        return session(u);
    }

    private static Resp register(Req r)
    {
        final String email = s(r.p("email")), pw = s(r.p("password"));
        if (!valid(email)) return fail(400, "Adresa de e-mail nu este validă.");
        if (pw.isEmpty() || !pw.equals(r.p("confirm_password"))) return fail(400, "Parolele nu coincid.");
        if (account(email) != null) return fail(409, "Există deja un cont cu această adresă de e-mail.");
        return session(newAccount(email, pw));
    }

    private static Map<String, Object> newAccount(String email, String md5)
    {
        final Map<String, Object> u = m("email", email, "username", email, "activ", "1", "confirmare", "1", "boo_api_day", "1", "boo_api_geo", "1",
                "data_adaugare", date(0), "pers_fizica_id", String.valueOf(600 + list("accounts").size()), "_md5", md5,
                "_points_info", m("is_active", 1), "_points", new ArrayList<>(), "_orders", new ArrayList<>());
        list("accounts").add(u);
        return u;
    }

    private static Resp session(Map<String, Object> u)
    {
        final String t = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(t, u);
        EXPIRES.put(t, System.currentTimeMillis() + 30 * DAY);
        u.put("last_login", date(0));
        final Map<String, Object> e = env(200, "OK");
        e.put("token", t);
        for (String k : new String[] { "oauth_consumer_secret", "oauth_consumer_key", "oauth_access_secret", "oauth_access_token" }) e.put(k, md5(k + t));
        return json(e);
    }

    private static Resp edit(Req r)
    {
        final Map<String, Object> u = user(r);
        if (u == null) return unauthorized();
        final String email = s(r.p("email")), pw = s(r.p("password"));
        if (!email.isEmpty() && !valid(email)) return fail(400, "Adresa de e-mail nu este validă.");
        if (!email.isEmpty() && account(email) != null && account(email) != u) return fail(409, "Adresa de e-mail este folosită de alt cont.");
        if (!pw.isEmpty() && !s(r.p("old_password")).equals(u.get("_md5"))) return fail(400, "Parola curentă este greșită.");
        if (!pw.equals(s(r.p("retype_password")))) return fail(400, "Parolele nu coincid.");
        for (String k : new String[] { "prenume", "nume", "sex", "email", "boo_api_day", "boo_api_geo" }) if (!s(r.p(k)).isEmpty()) u.put(k, r.p(k));
        if (!email.isEmpty()) u.put("username", email);
        if (!pw.isEmpty()) u.put("_md5", pw);
        return edited("Profilul a fost salvat.");
    }

    private static Resp editLocations(Req r)
    {
        final Map<String, Object> u = user(r);
        if (u == null) return unauthorized();
        final List<String> cities = r.all("oferta_oras[]"), zones = r.all("oferta_zona[]"), counties = new ArrayList<>();
        for (String id : concat(cities, zones))
            for (Map<String, Object> c : filter(list("cities"), "oras_id", id)) if (!counties.contains(s(c.get("judet_id")))) counties.add(s(c.get("judet_id")));
        u.put("oferta_oras", join(cities)); u.put("oferta_zona", join(zones)); u.put("judete_orase", join(counties));
        return edited("Locațiile de interes au fost salvate.");
    }

    private static Resp sendEmails(Req r)
    {
        final Map<String, Object> u = user(r);
        if (u == null && r.p("usertoken") != null) return unauthorized();
        final String[] to = s(r.p("emails")).trim().split("[,;\\s]+");
        for (String e : to) if (!valid(e)) return fail(400, "Adresă de e-mail greșită: " + e);
        EMAILS.add(kept(r, u));
        return json(env(200, "Recomandarea a fost trimisă."));
    }

    /** The user map with nr_puncte set to its active points. */
    private static Map<String, Object> points(Map<String, Object> u)
    {
        int n = 0;
        for (Map<String, Object> p : list(u, "_points")) n += (int) d(p.get("nr_puncte"));
        u.put("nr_puncte", String.valueOf(n));
        return u;
    }

    private static Resp pointsHistory(Req r)
    {
        final Map<String, Object> u = user(r);
        if (u == null) return unauthorized();
        final Map<String, Object> h = new LinkedHashMap<>(map(u.get("_points_info")));
        final List<Map<String, Object>> l = new ArrayList<>(list(u, "_points"));
        l.sort((x, y) -> s(y.get("data")).compareTo(s(x.get("data"))));
        int all = 0;
        for (Map<String, Object> p : l) all += Math.max(0, (int) d(p.get("nr_puncte")));
        h.put("all_points", String.valueOf(all)); h.put("active_points", points(u).get("nr_puncte")); h.put("points", l);
        return ok(h);
    }

    private static Resp voucher(Req r)
    {
        final Map<String, Object> u = user(r);
        if (u == null) return unauthorized();
        final List<Map<String, Object>> o = filter(list(u, "_orders"), "comanda_id", r.path.substring(r.path.lastIndexOf('/') + 1));
        return o.isEmpty() ? new Resp(404, "text/plain", "Voucher not found".getBytes()) : new Resp(200, "application/pdf", pdf(o.get(0)));
    }

    /**
     * An order: package_id of offer campanie_email_id, quantity, tip_plata (the app's PaymentMethod value), nr_rate and the
     * invoice fields. A free package is finalised; a card or installment payment only when Billing says it was paid; a bank
     * transfer is kept waiting for the transfer; a points payment takes the price in points from the account's points.
     */
    private static Resp placeOrder(Req r)
    {
        final Map<String, Object> u = user(r);
        if (u == null && r.p("usertoken") != null) return unauthorized();
        if (u == null && account(r.p("email")) != null) return fail(409, "Există deja un cont cu această adresă de e-mail.");
        for (String k : new String[] { "nume", "prenume", "strada", "numar", "judet_id", "oras_id", "tel_mobil" }) if (s(r.p(k)).isEmpty()) return fail(400, "Datele de facturare sunt incomplete.");
        if (!valid(r.p("email"))) return fail(400, "Adresa de e-mail nu este validă.");
        final Map<String, Object> o = offer(r.p("campanie_email_id"));
        final List<Map<String, Object>> p = filter(o == null ? new ArrayList<>() : list(o, "packages"), "pachet_id", r.p("package_id"));
        final int n = (int) d(r.p("quantity")), method = (int) d(r.p("tip_plata")), rate = (int) d(r.p("nr_rate"));
        if (p.isEmpty() || r.p("package_id") == null) return fail(404, "Pachetul nu există.");
        if (!(n >= 1 && n <= 16)) return fail(400, "Cantitate greșită.");
        final double total = d(p.get(0).get("pret_nou")) * n;
        final long points = Math.round(total * 10);
        final String id = String.valueOf(2001 + ORDERS.size());
        if ((total == 0) != (method == -1)) return fail(400, "Metoda de plată nu se potrivește cu prețul.");
        if ((method == 7 || method == 8) && total <= 300) return fail(400, "Plata în rate e posibilă pentru comenzi de peste 300 RON.");
        if ((method == 0 || method == 7 || method == 8) && !Billing.paid(id, total, rate)) return fail(402, "Plata nu a fost efectuată.");
        if (method == 3 && (u == null || !"1".equals(u.get("activ")))) return fail(400, "Plata cu puncte cere un cont activ.");
        if (method == 3 && d(points(u).get("nr_puncte")) < points) return fail(400, "Nu ai destule puncte de fidelitate.");
        if (method != -1 && method != 0 && method != 1 && method != 3 && method != 7 && method != 8) return fail(400, "Metoda de plată nu este acceptată.");
        final Map<String, Object> order = m("id", id, "comanda_id", id, "campanie_email_id", s(o.get("campanie_email_id")), "pers_fizica_id", u == null ? null : u.get("pers_fizica_id"),
                "titlu", o.get("titlu"), "metadescription", p.get(0).get("descriere"), "pret", String.format(Locale.US, "%.2f", d(p.get(0).get("pret_nou"))),
                "total", String.format(Locale.US, "%.2f", total), "data", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "tip_plata", s(method),
                "status", method == 1 ? 1 : method == 3 || method == -1 ? 3 : 5, "status_str", method == 1 ? "Așteaptă plata prin transfer bancar" : "Finalizată",
                "status_plata", method == 1 ? "0" : "1", "nr_vouchere", s(n), "download", method == 1 ? null : "1", "cod", "V-" + id + "-" + md5(id).substring(0, 3).toUpperCase(Locale.ROOT), "_invoice", kept(r, u));
        if (method == 3)
            list(u, "_points").add(m("user_puncte_id", list(u, "_points").size() + 1, "pers_fizica_id", u.get("pers_fizica_id"), "campanie_email_id", order.get("campanie_email_id"), "nr_puncte", -points,
                    "username", u.get("email"), "data", date(0), "has_order", "1", "tip_puncte", "3", "tip_puncte_descr", "Plată cu puncte", "motiv", "Comanda " + id, "extra", ""));
        if (u != null) list(u, "_orders").add(order);
        ORDERS.add(order);
        return json(env(200, method == 1 ? "Comanda " + id + " a fost înregistrată; plătește-o prin transfer bancar." : "Comanda " + id + " a fost plătită."));
    }

    // ---- Offers

    public static List<Map<String, Object>> offers() { return list("offers"); }

    public static Map<String, Object> offer(String id)
    {
        final List<Map<String, Object>> l = filter(offers(), "campanie_email_id", id);
        return l.isEmpty() ? null : l.get(0);
    }

    private static Resp offers(Req r, String type)
    {
        final List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> o : offers())
            if ((type == null || values(o, "_tip").contains(type)) && matches(o, r.p("search_string"), r.p("categorii"), null) && place(o, r.p("judete"), r.p("orase"), r.p("zone"))) l.add(o);
        return paged(r, l);
    }

    private static Resp localOffers(Req r)
    {
        final List<Map<String, Object>> l = new ArrayList<>();
        if (r.p("geo_offers_set_id") != null)
            for (Object id : values(map(data.get("geo_sets")), r.p("geo_offers_set_id"))) { Map<String, Object> o = offer(s(id)); if (o != null && matches(o, r.p("search_string"), null, null)) l.add(o); }
        else
        {
            final double lat = d(r.p("lat")), lon = d(r.p("lon"));
            for (Map<String, Object> o : offers()) if (km(o, lat, lon) <= range() && matches(o, r.p("search_string"), r.p("categorii"), null)) l.add(o);
            l.sort(Comparator.comparingDouble(o -> km(o, lat, lon)));
        }
        return paged(r, l);
    }

    private static Resp pins(Req r)
    {
        final double lat = d(r.p("lat")), lon = d(r.p("lon"));
        final List<Object> pins = new ArrayList<>();
        for (Map<String, Object> o : offers())
        {
            final double[] at = at(o);
            if (at != null && (Double.isNaN(lat) || Double.isNaN(lon) || km(o, lat, lon) <= range()))
                pins.add(m("campanie_email_id", s(o.get("campanie_email_id")), "latitudine", at[0], "longitudine", at[1], "titlu", o.get("titlu"),
                        "scurta_descriere", o.get("scurta_descriere"), "img_pin", o.get("img_pin"), "categorie_id", s(o.get("categorie_id")).replace(',', ';')));
        }
        return ok(m("range", range(), "items", pins));
    }

    private static Resp search(Req r)
    {
        final List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> o : offers())
            if (matches(o, r.p("fraza"), r.p("categorie_id"), r.p("subcategorie_id")) && (r.p("judet_id") == null && r.p("oras_id") == null || place(o, r.p("judet_id"), r.p("oras_id"), null))) l.add(o);
        final List<Map<String, Object>> p = page(r, l);
        return ok(m("offersNo", p.size(), "offers", p));
    }

    private static Resp prices(Req r)
    {
        final int n = (int) d(r.p("quantity"));
        for (Map<String, Object> o : offers())
            for (Map<String, Object> p : filter(list(o, "packages"), "pachet_id", r.p("package_id")))
            {
                if (!(n >= 1)) return fail(400, "Cantitate greșită.");
                final double total = d(p.get("pret_nou")) * n;
                return ok(m("price_sms_eur", String.format(Locale.US, "%.2f", total / 4.97), "points", String.valueOf(Math.round(total * 10)), "installments_minimum_ammount", 300));
            }
        return fail(404, "Pachetul nu există.");
    }

    private static Resp cities(Req r)
    {
        final Map<String, Object> e = env(200, "OK");
        e.put("data", filter(list("cities"), "judet_id", r.p("county_id")));
        if ("1".equals(r.p("county_id"))) e.put("sectors", e.get("data"));
        return json(e);
    }

    private static Resp contests(Req r)
    {
        final String today = date(0);
        final List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> c : list("contests")) if (r.p("type") == null || (s(c.get("data_stop")).compareTo(today) >= 0) == "active".equals(r.p("type"))) l.add(c);
        if ("1".equals(r.p("sort"))) Collections.shuffle(l);
        return ok(m("contests", page(r, l)));
    }

    /** Search text (any word of title, descriptions or company, without diacritics), categories and subcategories (comma lists). */
    private static boolean matches(Map<String, Object> o, String text, String categories, String subcategories)
    {
        final String all = plain(o.get("titlu") + " " + o.get("scurta_descriere") + " " + o.get("descriere") + " " + o.get("nume_societate"));
        return (text == null || all.contains(plain(text.trim())))
                && (categories == null || !Collections.disjoint(Arrays.asList(s(o.get("categorie_id")).split("[,;]")), Arrays.asList(categories.split(","))))
                && (subcategories == null || Arrays.asList(subcategories.split(",")).contains(s(o.get("_subcategorie_id"))));
    }

    /** Counties, cities and zones (comma lists): the offer is in any of them, or none is given. */
    private static boolean place(Map<String, Object> o, String counties, String cities, String zones)
    {
        return counties == null && cities == null && zones == null || in(o.get("judet_id"), counties) || in(o.get("oras_id"), cities) || in(o.get("zone_id"), zones);
    }

    private static boolean in(Object id, String csv) { return csv != null && id != null && Arrays.asList(csv.split(",")).contains(s(id)); }

    private static int range() { return (int) d(data.get("range")); }

    private static double[] at(Map<String, Object> o)
    {
        for (Map<String, Object> a : list(o, "addresses"))
            if (!Double.isNaN(d(a.get("latitudine"))) && !Double.isNaN(d(a.get("longitudine")))) return new double[] { d(a.get("latitudine")), d(a.get("longitudine")) };
        return null;
    }

    private static double km(Map<String, Object> o, double lat, double lon) { final double[] a = at(o); return a == null || Double.isNaN(lat + lon) ? Double.MAX_VALUE : km(a[0], a[1], lat, lon); }

    private static double km(double a, double b, double c, double d)
    {
        final double r = Math.PI / 180, x = Math.sin((c - a) * r / 2), y = Math.sin((d - b) * r / 2);
        return 12742 * Math.asin(Math.sqrt(x * x + Math.cos(a * r) * Math.cos(c * r) * y * y));
    }

    private static Resp paged(Req r, List<Map<String, Object>> l)
    {
        final int limit = (int) Math.max(0, d(r.p("limit"))), start = (int) Math.max(0, d(r.p("start")));
        return ok(m("items", page(r, l), "totalCount", l.size(), "pagesCount", limit > 0 ? (l.size() + limit - 1) / limit : 1, "pageIndex", limit > 0 ? start / limit : 0));
    }

    /** The items from `start` (an item offset), at most `limit` of them (all when 0 or absent). */
    private static <T> List<T> page(Req r, List<T> l)
    {
        final double start = d(r.p("start")), limit = d(r.p("limit"));
        final int from = (int) Math.min(l.size(), start > 0 ? start : 0);
        return new ArrayList<>(l.subList(from, limit > 0 ? (int) Math.min(l.size(), from + limit) : l.size()));
    }

    // ---- Directions (a straight route of three steps), images, voucher PDF

    private static Resp directions(Req r)
    {
        // Only "lat,lng" pairs are read. An address, which Google's Directions API would geocode,
        // gives NOT_FOUND with no routes. Waypoints, alternatives and avoid are never read, while
        // Google honours them.
        final double[] a = latLng(r.p("origin")), b = latLng(r.p("destination"));
        if (a == null || b == null) return json(m("status", "NOT_FOUND", "routes", new ArrayList<>()));
        final String mode = r.p("mode") == null ? "driving" : r.p("mode");
        final boolean imperial = "imperial".equals(r.p("units"));
        // Speed is fixed per mode in metres per second, so a 1000 m walk gives 1000 / 1.4 ≈ 714 s,
        // shown as 12 min. Transit, which Google routes by timetable, falls to the driving speed
        // here.
        final double speed = mode.equals("walking") ? 1.4 : mode.equals("bicycling") ? 4.2 : 11.1;
        final List<double[]> pts = new ArrayList<>();
        // The route is the straight segment cut into three equal parts, ignoring the roads that
        // Google's routes follow. Each step's polyline holds only its two ends.
        for (int i = 0; i <= 3; i++) pts.add(new double[] { a[0] + (b[0] - a[0]) * i / 3, a[1] + (b[1] - a[1]) * i / 3 });
        final List<Object> steps = new ArrayList<>();
        for (int i = 0; i < 3; i++)
        {
            final double m = km(pts.get(i)[0], pts.get(i)[1], pts.get(i + 1)[0], pts.get(i + 1)[1]) * 1000;
            // The instructions are fixed Romanian text whatever the language parameter, which
            // Google uses to choose the instruction language.
            steps.add(m("start_location", ll(pts.get(i)), "end_location", ll(pts.get(i + 1)), "travel_mode", mode.toUpperCase(Locale.ROOT), "distance", distance(m, imperial),
                    "duration", duration(m / speed), "html_instructions", i == 0 ? "Porniți spre <b>destinație</b>" : i == 2 ? "Destinația este în față" : "Continuați înainte",
                    "polyline", m("points", polyline(pts.subList(i, i + 2)))));
        }
        final double m = km(a[0], a[1], b[0], b[1]) * 1000;
        final Map<String, Object> leg = m("start_location", ll(a), "end_location", ll(b), "start_address", r.p("origin"), "end_address", r.p("destination"),
                "distance", distance(m, imperial), "duration", duration(m / speed), "steps", steps);
        return json(m("status", "OK", "routes", Collections.singletonList(m("summary", "Traseu direct", "legs", Collections.singletonList(leg),
                "bounds", m("southwest", ll(new double[] { Math.min(a[0], b[0]), Math.min(a[1], b[1]) }), "northeast", ll(new double[] { Math.max(a[0], b[0]), Math.max(a[1], b[1]) })),
                "overview_polyline", m("points", polyline(pts)), "warnings", new ArrayList<>(), "copyrights", "Stand-in route"))));
    }

    private static double[] latLng(String s)
    {
        final String[] p = s(s).split(",");
        return p.length == 2 && !Double.isNaN(d(p[0]) + d(p[1])) ? new double[] { d(p[0]), d(p[1]) } : null;
    }

    private static Map<String, Object> ll(double[] p) { return m("lat", p[0], "lng", p[1]); }

    private static Map<String, Object> distance(double m, boolean imperial)
    {
        final String text = imperial ? (m < 1609 ? Math.round(m * 3.281) + " ft" : String.format(Locale.US, "%.1f mi", m / 1609.3))
                : (m < 1000 ? Math.round(m) + " m" : String.format(Locale.US, "%.1f km", m / 1000));
        return m("value", Math.round(m), "text", text);
    }

    private static Map<String, Object> duration(double s)
    {
        final long min = Math.max(1, Math.round(s / 60));
        return m("value", Math.round(s), "text", min < 60 ? min + " min" : min / 60 + " h " + min % 60 + " min");
    }

    /** Google's encoded polyline format: each coordinate ×1e5 as a delta, zig-zag, 5-bit chunks + 63. */
    static String polyline(List<double[]> pts)
    {
        final StringBuilder b = new StringBuilder();
        long lat = 0, lng = 0;
        for (double[] p : pts)
        {
            final long la = Math.round(p[0] * 1e5), ln = Math.round(p[1] * 1e5);
            for (long v : new long[] { la - lat, ln - lng })
            {
                v = v < 0 ? ~(v << 1) : v << 1;
                for (; v >= 0x20; v >>= 5) b.append((char) ((0x20 | (v & 0x1f)) + 63));
                b.append((char) (v + 63));
            }
            lat = la; lng = ln;
        }
        return b.toString();
    }

    /** A PNG of one solid colour. */
    static Resp png(int w, int h, int rgb) throws IOException
    {
        final ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) { raw.write(0); for (int x = 0; x < w; x++) { raw.write(rgb >> 16); raw.write(rgb >> 8); raw.write(rgb); } }
        final ByteArrayOutputStream z = new ByteArrayOutputStream(), png = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { raw.writeTo(d); }
        final DataOutputStream o = new DataOutputStream(png);
        o.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        final ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        new DataOutputStream(ihdr).write(new byte[] { (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w, (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
        for (Object[] c : new Object[][] { { "IHDR", ihdr.toByteArray() }, { "IDAT", z.toByteArray() }, { "IEND", new byte[0] } })
        {
            final byte[] t = ((String) c[0]).getBytes(StandardCharsets.US_ASCII), d = (byte[]) c[1];
            final CRC32 crc = new CRC32();
            crc.update(t); crc.update(d);
            o.writeInt(d.length); o.write(t); o.write(d); o.writeInt((int) crc.getValue());
        }
        return new Resp(200, "image/png", png.toByteArray());
    }

    /** A one-page PDF made for the order: its number, title, voucher code, total and date. */
    static byte[] pdf(Map<String, Object> order)
    {
        final StringBuilder text = new StringBuilder("BT /F1 16 Tf 40 160 Td");
        for (String l : new String[] { "Voucher " + order.get("comanda_id"), s(order.get("titlu")), "Cod: " + s(order.get("cod")), "Total: " + s(order.get("total")) + " lei", "Data: " + s(order.get("data")) })
            text.append(" (").append(ascii(l).replaceAll("([()\\\\])", "\\\\$1")).append(") Tj 0 -24 Td");
        text.append(" ET");
        final String[] objs = { "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 420 200]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                "<</Length " + text.length() + ">>\nstream\n" + text + "\nendstream", "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>" };
        final StringBuilder b = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++)
        {
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        final int at = b.length();
        return b.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(at).append("\n%%EOF\n").toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- Envelope, JSON, helpers

    static Map<String, Object> env(int code, String message) { return m("code", code, "response", message); }

    public static Resp ok(Object data) { final Map<String, Object> e = env(200, "OK"); e.put("data", data); return json(e); }

    public static Resp fail(int code, String message) { return json(env(code, message)); }

    static Resp edited(String message) { final Map<String, Object> e = env(200, "OK"); e.put("message", message); return json(e); }

    public static Resp unauthorized() { return new Resp(401, "application/json", json(env(401, "Unauthorized")).body); }

    /** The object as JSON, all ASCII (\\u escapes), without nulls and without keys starting with '_'. */
    public static Resp json(Object o) { final StringBuilder b = new StringBuilder(); write(b, o); return new Resp(200, "application/json; charset=utf-8", b.toString().getBytes(StandardCharsets.US_ASCII)); }

    private static void write(StringBuilder b, Object o)
    {
        if (o instanceof Map)
        {
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                if (e.getValue() != null && !e.getKey().toString().startsWith("_")) { if (b.charAt(b.length() - 1) != '{') b.append(','); write(b, e.getKey()); b.append(':'); write(b, e.getValue()); }
            b.append('}');
        }
        else if (o instanceof Collection)
        {
            b.append('[');
            for (Object x : (Collection<?>) o) { if (b.charAt(b.length() - 1) != '[') b.append(','); write(b, x); }
            b.append(']');
        }
        else if (o instanceof Number || o instanceof Boolean) b.append(o);
        else
        {
            b.append('"');
            for (char c : String.valueOf(o).toCharArray()) if (c == '"' || c == '\\') b.append('\\').append(c); else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c)); else b.append(c);
            b.append('"');
        }
    }

    /** A small JSON reader: objects to LinkedHashMap, arrays to ArrayList, numbers to Long or Double. */
    static Object parse(String s, int[] p)
    {
        while (Character.isWhitespace(s.charAt(p[0]))) p[0]++;
        final char c = s.charAt(p[0]);
        if (c == '{' || c == '[')
        {
            final Map<String, Object> m = new LinkedHashMap<>();
            final List<Object> l = new ArrayList<>();
            p[0]++;
            while (true)
            {
                while (Character.isWhitespace(s.charAt(p[0]))) p[0]++;
                if (s.charAt(p[0]) == '}' || s.charAt(p[0]) == ']') { p[0]++; return c == '{' ? m : l; }
                if (s.charAt(p[0]) == ',') { p[0]++; continue; }
                final Object v = parse(s, p);
                if (c == '[') { l.add(v); continue; }
                while (s.charAt(p[0]) != ':') p[0]++;
                p[0]++;
                m.put((String) v, parse(s, p));
            }
        }
        if (c == '"')
        {
            final StringBuilder b = new StringBuilder();
            for (char x; (x = s.charAt(++p[0])) != '"'; )
                if (x != '\\') b.append(x);
                else if ((x = s.charAt(++p[0])) == 'u') { b.append((char) Integer.parseInt(s.substring(p[0] + 1, p[0] + 5), 16)); p[0] += 4; }
                else b.append(x == 'n' ? '\n' : x == 't' ? '\t' : x == 'r' ? '\r' : x == 'b' ? '\b' : x == 'f' ? '\f' : x);
            p[0]++;
            return b.toString();
        }
        final int from = p[0];
        while (p[0] < s.length() && "+-.0123456789eEtruefalsn".indexOf(s.charAt(p[0])) >= 0) p[0]++;
        final String w = s.substring(from, p[0]);
        return w.equals("true") ? Boolean.TRUE : w.equals("false") ? Boolean.FALSE : w.equals("null") ? null : w.matches("-?\\d+") ? (Object) Long.valueOf(w) : (Object) Double.valueOf(w);
    }

    /** A map from keys and values in turn (null values left out). */
    static Map<String, Object> m(Object... kv)
    {
        final Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static <T> T c(Object o) { return (T) o; }

    static Map<String, Object> map(Object o) { return o == null ? new LinkedHashMap<>() : c(o); }

    static List<Map<String, Object>> list(String key) { return list(data, key); }

    static List<Map<String, Object>> list(Map<String, Object> m, String key) { return m.get(key) == null ? new ArrayList<>() : c(m.get(key)); }

    static List<Object> values(Map<String, Object> m, String key) { return m.get(key) == null ? new ArrayList<>() : c(m.get(key)); }

    static List<Map<String, Object>> filter(List<Map<String, Object>> l, String key, String value)
    {
        final List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> o : l) if (value == null || value.equals(s(o.get(key)))) r.add(o);
        return r;
    }

    /** The request's parameters (first values, without usertoken), with the e-mail of its account. */
    static Map<String, String> kept(Req r, Map<String, Object> u)
    {
        final Map<String, String> k = new LinkedHashMap<>();
        r.params.forEach((n, v) -> { if (!n.equals("usertoken")) k.put(n, v.get(0)); });
        if (u != null) k.put("user", s(u.get("email")));
        return k;
    }

    static List<String> concat(List<String> a, List<String> b) { final List<String> l = new ArrayList<>(a); l.addAll(b); return l; }

    static String join(List<String> ids) { final StringBuilder b = new StringBuilder(); for (String id : ids) if (!id.isEmpty()) b.append(id).append(';'); return b.toString(); }

    static String s(Object o) { return o == null ? "" : String.valueOf(o); }

    static double d(Object o) { try { return Double.parseDouble(String.valueOf(o).trim()); } catch (Exception e) { return Double.NaN; } }

    static boolean valid(String email) { return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

    static String ascii(String s) { return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\x20-\\x7e]", ""); }

    static String plain(String s) { return ascii(s).toLowerCase(Locale.ROOT); }

    static String date(int days) { return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + days * DAY)); }

    static String md5(String s)
    {
        try
        {
            final StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        }
        catch (Exception e) { throw new RuntimeException(e); }
    }
}
