/*
 * Stand-in for Yahoo Messenger's sign-in and messaging service (login.yahoo.com, api.login.yahoo.com,
 * developer.messenger.yahooapis.com and the session server it hands out), part of the stand-in server:
 * a pre-approved token for a login and password it knows ("yahoo_accounts" in data.json), the OAuth
 * token, a session, the account's contacts, and sent messages kept in MESSAGES. The app's https
 * requests reach it through the settings https.proxyHost/https.proxyPort (a CONNECT to StubServer,
 * handed here) and TLS with the key store yahoo.p12 beside this file, which the runs also trust
 * (javax.net.ssl.trustStore, password "stubserver"). It was made with:
 *   keytool -genkeypair -alias yahoo -keyalg EC -groupname secp256r1 -startdate 2000/01/01 -validity 73000
 *     -dname CN=login.yahoo.com -ext SAN=dns:login.yahoo.com,dns:api.login.yahoo.com,
 *     dns:developer.messenger.yahooapis.com,dns:rcore1.messenger.yahooapis.com
 *     -keystore yahoo.p12 -storetype PKCS12 -storepass stubserver
 */
package stubserver;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

/**
 * Answers Yahoo sign-in and messaging requests through routes added to StubServer.ROUTES by
 * install(), which must run before the app connects. Each step hands out a token whose kind prefix
 * ("rt", "at", "sid") maps to its account in ISSUED, and granted() accepts only that kind for the
 * next step: a matching login and password gives a request token, then an access token, then a
 * session id for contacts and messages. Sent messages are appended to MESSAGES. A proxy CONNECT is
 * answered with 200, then wrapped in a server-side TLS handshake whose context is built once from
 * the key store.
 */
public final class YahooMessenger
{
    static final String SERVER = "rcore1.messenger.yahooapis.com", KEY_STORE = "stubs/server/stubserver/yahoo.p12";
    static final char[] PASSWORD = "stubserver".toCharArray();

    /** The messages sent: from (login), to (contact id) and message. */
    public static final List<Map<String, Object>> MESSAGES = new CopyOnWriteArrayList<>();
    /** Request tokens ("rt"), access tokens ("at") and session ids ("sid") given out, and their account. */
    static final Map<String, Map<String, Object>> ISSUED = new ConcurrentHashMap<>();
    private static SSLContext context;

    static void install()
    {
        StubServer.ROUTES.put("login.yahoo.com/WSLogin/V1/get_auth_token", r -> {
            final Map<String, Object> a = account(r.p("login"));
            if (a == null || !StubServer.s(a.get("passwd")).equals(r.p("passwd")))
                return text(401, "ERROR=" + (a == null ? "InvalidLoginOrPassword" : "InvalidPassword") + "\nERRORDESCRIPTION=" + (a == null ? "Invalid login or password" : "Invalid password"));
            return text(200, "RequestToken=" + issue("rt", a));
        });
        StubServer.ROUTES.put("api.login.yahoo.com/oauth/v2/get_token", r -> {
            final Map<String, Object> a = granted("rt", r.p("oauth_token"));
            return a == null ? text(401, "oauth_problem=token_rejected") : text(200, "oauth_token=" + issue("at", a) + "&oauth_token_secret=" + UUID.randomUUID()
                    + "&oauth_expires_in=3600&oauth_session_handle=" + UUID.randomUUID() + "&oauth_authorization_expires_in=86400&xoauth_yahoo_guid=" + a.get("guid"));
        });
        StubServer.ROUTES.put("developer.messenger.yahooapis.com/v1/session", r -> {
            final Map<String, Object> a = granted("at", r.p("oauth_token"));
            return a == null ? text(401, "Unauthorized") : StubServer.json(StubServer.m("sessionId", issue("sid", a), "server", SERVER, "primaryLoginId", a.get("login")));
        });
        StubServer.ROUTES.put(SERVER + "/v1/contacts", r -> {
            final Map<String, Object> a = granted("sid", r.p("sid"));
            if (a == null) return text(401, "Unauthorized");
            final List<Map<String, Object>> c = StubServer.list(a, "contacts");
            return StubServer.json(StubServer.m("count", c.size(), "total", c.size(), "start", 0, "contacts", c));
        });
        StubServer.ROUTES.put(SERVER + "/v1/message/yahoo/", r -> {
            final Map<String, Object> a = granted("sid", r.p("sid"));
            if (a == null) return text(401, "Unauthorized");
            final Map<String, Object> body = StubServer.map(StubServer.parse(new String(r.body, StandardCharsets.UTF_8), new int[1]));
            MESSAGES.add(StubServer.m("from", a.get("login"), "to", r.path.substring(r.path.lastIndexOf('/') + 1), "message", body.get("message")));
            return StubServer.json(StubServer.m());
        });
        StubServer.tunnel = (target, socket, in) -> {
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            socket.getOutputStream().flush();
            try (SSLSocket tls = (SSLSocket) context().getSocketFactory().createSocket(socket, null, socket.getPort(), true))
            {
                tls.setUseClientMode(false); // this form, not the server-mode one, also works where Robolectric has put Conscrypt first
                StubServer.serve(tls, new BufferedInputStream(tls.getInputStream()), tls.getOutputStream());
            }
        };
    }

    private static synchronized SSLContext context() throws Exception
    {
        if (context == null)
        {
            final KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream f = Files.newInputStream(Paths.get(KEY_STORE))) { ks.load(f, PASSWORD); }
            final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
        }
        return context;
    }

    private static Map<String, Object> account(String login)
    {
        for (Map<String, Object> a : StubServer.list("yahoo_accounts")) if (a.get("login").equals(login)) return a;
        return null;
    }

    private static String issue(String kind, Map<String, Object> a) { final String t = kind + UUID.randomUUID().toString().replace("-", ""); ISSUED.put(t, a); return t; }

    private static Map<String, Object> granted(String kind, String token) { return token != null && token.startsWith(kind) ? ISSUED.get(token) : null; }

    private static StubServer.Resp text(int status, String body) { return new StubServer.Resp(status, "text/plain", body.getBytes(StandardCharsets.UTF_8)); }
}
