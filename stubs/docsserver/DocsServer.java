/*
 * Stand-in for the online docs service and its OAuth 1.0a sign-in (the https URLs under
 * www.google.com/accounts and docs.google.com/feeds that the upload code calls), which can't be
 * had here. An HTTPS server on 127.0.0.1:443 that issues request tokens, authorizes them (the
 * authorize page sends the browser to the callback with a verifier), exchanges them for access
 * tokens and takes feed uploads signed with an access token: it stores the file under its Slug
 * name and answers 201, or InvalidEntryException when OCR is asked for a file that is no PDF.
 * Every request's HMAC-SHA1 signature is checked (consumer "anonymous"/"anonymous").
 * Start: java -cp <classes> docsserver.DocsServer <keystore.p12> <password> <upload dir>
 * (the build makes target/docsserver/server.p12, password "docsserver").
 */
package docsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The docs stand-in: an HTTPS server on 127.0.0.1:443. */
public final class DocsServer {
    private static final String CONSUMER_SECRET = "anonymous";
    private static final SecureRandom random = new SecureRandom();

    /** token → {secret, callback, verifier} */
    private final Map<String, String[]> requestTokens = new ConcurrentHashMap<>();
    /** token → secret */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final File uploadDir;
    private final HttpsServer server;

    public DocsServer(File keyStore, String password, File uploadDir) throws Exception {
        this.uploadDir = uploadDir;
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        // Under Robolectric, Conscrypt is the first provider and SunJSSE's server fails there.
        final Provider conscrypt = Security.getProvider("Conscrypt");
        final SSLContext ssl = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt)
                : SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new File(args[2]).mkdirs();
        new DocsServer(new File(args[0]), args[1], new File(args[2]));
        System.out.println("Docs stand-in on https://127.0.0.1:443, uploads in " + args[2]);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            final String path = ex.getRequestURI().getPath();
            final Map<String, String> query = decodeForm(ex.getRequestURI().getRawQuery());
            if (path.equals("/accounts/OAuthAuthorizeToken")) {
                // The user grants access at once: the browser goes on to the callback.
                final String token = query.get("oauth_token");
                final String[] pending = token == null ? null : requestTokens.get(token);
                if (pending == null) {
                    reply(ex, 400, "Invalid token");
                    return;
                }
                pending[2] = newSecret();
                final String location = pending[1] + (pending[1].contains("?") ? "&" : "?")
                        + "oauth_token=" + enc(token) + "&oauth_verifier=" + enc(pending[2]);
                ex.getResponseHeaders().set("Location", location);
                reply(ex, 302, "<a href=\"" + location + "\">Continue</a>");
                return;
            }
            final Map<String, String> oauth = readAuthorization(ex);
            final String token = oauth.getOrDefault("oauth_token", "");
            if (path.equals("/accounts/OAuthGetRequestToken") && oauth.containsKey("oauth_callback")
                    && signed(ex, oauth, query, "")) {
                final String newToken = newSecret(), secret = newSecret();
                requestTokens.put(newToken, new String[] { secret, oauth.get("oauth_callback"), null });
                reply(ex, 200, "oauth_token=" + enc(newToken) + "&oauth_token_secret=" + enc(secret)
                        + "&oauth_callback_confirmed=true");
            } else if (path.equals("/accounts/OAuthGetAccessToken") && requestTokens.containsKey(token)
                    && requestTokens.get(token)[2] != null
                    && requestTokens.get(token)[2].equals(oauth.get("oauth_verifier"))
                    && signed(ex, oauth, query, requestTokens.get(token)[0])) {
                requestTokens.remove(token);
                final String newToken = newSecret(), secret = newSecret();
                accessTokens.put(newToken, secret);
                reply(ex, 200, "oauth_token=" + enc(newToken) + "&oauth_token_secret=" + enc(secret));
            } else if (path.equals("/feeds/default/private/full") && accessTokens.containsKey(token)
                    && signed(ex, oauth, query, accessTokens.get(token))) {
                final byte[] body = ex.getRequestBody().readAllBytes();
                if ("true".equals(query.get("ocr")) && !new String(body, 0, Math.min(5, body.length),
                        StandardCharsets.ISO_8859_1).equals("%PDF-")) {
                    reply(ex, 400, "<errors><error><code>InvalidEntryException</code>"
                            + "<internalReason>OCR needs a PDF or an image</internalReason></error></errors>");
                    return;
                }
                final String name = URLDecoder.decode(ex.getRequestHeaders().getFirst("Slug"), "UTF-8");
                Files.write(new File(uploadDir, new File(name).getName()).toPath(), body);
                reply(ex, 201, "<entry xmlns=\"http://www.w3.org/2005/Atom\"><title>" + name
                        + "</title></entry>");
            } else {
                reply(ex, 401, "Token invalid");
            }
        } catch (Exception e) {
            reply(ex, 500, String.valueOf(e));
        }
    }

    /** The oauth_ parameters of the Authorization header, decoded. */
    private static Map<String, String> readAuthorization(HttpExchange ex) throws IOException {
        final Map<String, String> params = new HashMap<>();
        final String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            for (String part : header.substring(6).split(",")) {
                final String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].startsWith("oauth_")) {
                    params.put(pair[0], URLDecoder.decode(pair[1].replace("\"", ""), "UTF-8"));
                }
            }
        }
        return params;
    }

    /** Checks the request's HMAC-SHA1 signature (RFC 5849 section 3.4) against the token secret. */
    private static boolean signed(HttpExchange ex, Map<String, String> oauth, Map<String, String> query,
            String tokenSecret) throws Exception {
        final List<String> pairs = new ArrayList<>();
        // Only the query and the Authorization header's oauth_ values are signed, one value per
        // name. RFC 5849 also signs form-encoded body parameters and keeps every value of a
        // repeated name, which this HashMap reduces to the last one.
        final Map<String, String> all = new HashMap<>(query);
        all.putAll(oauth);
        all.remove("oauth_signature");
        for (Map.Entry<String, String> e : all.entrySet()) {
            pairs.add(enc(e.getKey()) + "=" + enc(e.getValue()));
        }
        Collections.sort(pairs);
        final String host = ex.getRequestHeaders().getFirst("Host").toLowerCase().replace(":443", "");
        final String base = ex.getRequestMethod() + "&" + enc("https://" + host + ex.getRequestURI().getPath())
                + "&" + enc(String.join("&", pairs));
        final Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((enc(CONSUMER_SECRET) + "&" + enc(tokenSecret))
                .getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return "anonymous".equals(oauth.get("oauth_consumer_key"))
                && Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)))
                        .equals(oauth.get("oauth_signature"));
    }

    private static Map<String, String> decodeForm(String form) throws IOException {
        final Map<String, String> params = new HashMap<>();
        if (form != null) {
            for (String part : form.split("&")) {
                final String[] pair = part.split("=", 2);
                params.put(URLDecoder.decode(pair[0], "UTF-8"),
                        pair.length == 2 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String newSecret() {
        final byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
