// Stand-in for Facebook's sign-in dialog and Graph API: an HTTPS server on the loopback that holds
// the accounts its starter gives it and the tokens it has issued. For runs and tests on this machine.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FacebookServer {
    private final String appId;
    private final HttpsServer server;
    private final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    private final Map<String, String[]> friends = new ConcurrentHashMap<>();
    /** Issued tokens and their account ids. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Paths of the Graph requests answered for a known token, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The account signed in at the dialog, as in a browser; null when none is. */
    public volatile String signedIn;

    /** Serves on a free loopback port with the key in the JVM's trust store (javax.net.ssl.trustStore). */
    public FacebookServer(String appId) throws Exception {
        this.appId = appId;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The domain for com.facebook.Settings.setFacebookDomain. */
    public String domain() {
        return "localhost:" + server.getAddress().getPort();
    }

    public void addAccount(String id, String name, String... friendIds) throws Exception {
        accounts.put(id, new JSONObject().put("id", id).put("name", name));
        friends.put(id, friendIds);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String path = exchange.getRequestURI().getPath();
        String account = tokens.get(String.valueOf(query.get("access_token")));
        int status = 200;
        Object body = "";
        try {
            // Facebook shows a sign-in page here and checks redirect_uri against the app's
            // settings; this stub redirects at once, decided only by signedIn and client_id.
            if (path.equals("/v2.2/dialog/oauth")) {
                String location = query.get("redirect_uri");
                if (signedIn != null && appId.equals(query.get("client_id"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, signedIn);
                    // Tokens issued here never expire despite expires_in, and granted_scopes
                    // echoes whatever scope was asked for.
                    location += "#access_token=" + token + "&expires_in=5184000&granted_scopes=" + query.get("scope");
                } else {
                    location += "?error=access_denied";
                }
                exchange.getResponseHeaders().set("Location", location);
                status = 302;
            } else if (!path.equals("/v2.2/me") && !path.equals("/v2.2/me/friends")) {
                status = 404;
            } else if (account == null) {
                status = 400;
                body = new JSONObject().put("error", new JSONObject().put("message", "Invalid OAuth access token.")
                        .put("type", "OAuthException").put("code", 190));
            } else {
                requests.add(path);
                body = accounts.get(account);
                if (path.endsWith("/friends")) {
                    JSONArray data = new JSONArray();
                    // Every friend given to addAccount is listed, whereas the Graph API lists only
                    // friends who also use the app.
                    for (String friend : friends.get(account)) {
                        data.put(accounts.get(friend));
                    }
                    body = new JSONObject().put("data", data);
                }
            }
        } catch (org.json.JSONException e) {
            throw new java.io.IOException(e);
        }
        byte[] bytes = body.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
