/*
 * Answers the SDK's account, balance and payment calls and the QQ and Sina OAuth token calls over
 * HTTPS from in-memory maps. It routes /sdkapi.php to sdk and every other path to oauth, answers a
 * refusal as code 0, and answers a null reply or a thrown exception as 400.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's SDK server (https://api.sdk.example) and for the QQ and Sina sign-in
 * services (https://graph.qq.com and https://api.weibo.com), all on 127.0.0.1:443 with the
 * self-signed certificate in the keystore named by -Dstandin.keystore. Accounts, sessions and
 * balances live in memory. The names reach 127.0.0.1 through -Djdk.net.hosts.file.
 */
public class StandinServer {
    private static final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    private static final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private static final Map<String, Float> balances = new ConcurrentHashMap<String, Float>();
    private static final Map<String, String> qqClients = new ConcurrentHashMap<String, String>();

    /** Starts the server once per JVM; it ends with it. */
    public static synchronized void start() throws Exception {
        if (System.getProperty("standin.started") != null) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/sdkapi.php", new Handler() {
            String answer(String method, String path, Map<String, String> p) throws Exception {
                return sdk(p);
            }
        });
        server.createContext("/", new Handler() {
            String answer(String method, String path, Map<String, String> p) throws Exception {
                return oauth(method, path, p);
            }
        });
        server.start();
        System.setProperty("standin.started", "true");
    }

    private static String sdk(Map<String, String> p) throws JSONException {
        String ac = String.valueOf(p.get("ac"));
        String user = sessions.get(String.valueOf(p.get("sessionid")));
        switch (ac) {
        case "getloginkey":
            JSONObject params = new JSONObject(p.get("params"));
            String name = p.get("uid");
            String password = params.optString("password");
            if (name == null || password.isEmpty()) {
                return refuse("account and password needed");
            }
            if ("1".equals(params.optString("logintype"))) {
                passwords.putIfAbsent(name, password);
                if (!passwords.get(name).equals(password)) {
                    return refuse("wrong password");
                }
            } else if (!params.optString("logintype").matches("[234]")) {
                return refuse("unknown login type");
            }
            String sessionId = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sessionId, name);
            return new JSONObject().put("code", 1).put("sessionid", sessionId).toString();
        case "logout":
            sessions.values().remove(p.get("username"));
            return "{\"code\":1}";
        case "getyue":
            if (user == null) {
                return refuse("not logged in");
            }
            return new JSONObject().put("code", 1).put("money", balances.getOrDefault(user, 0f)).toString();
        case "pay":
            if (user == null) {
                return refuse("not logged in");
            }
            String order = new JSONObject().put("orderid", UUID.randomUUID().toString()).toString();
            System.out.println("server: order for " + user + ": " + p);
            return Base64.getEncoder().encodeToString(order.getBytes(StandardCharsets.UTF_8));
        case "roleinfo":
            if (user == null) {
                return refuse("not logged in");
            }
            System.out.println("server: role of " + user + ": " + p);
            return "{\"code\":1}";
        default:
            return refuse("unknown action " + ac);
        }
    }

    private static String refuse(String why) throws JSONException {
        return new JSONObject().put("code", 0).put("info", why).toString();
    }

    /** QQ takes GET, Sina POST. @return null for a request it can't answer (answered 400) */
    private static String oauth(String method, String path, Map<String, String> p) throws Exception {
        String code = p.get("code");
        boolean get = method.equals("GET");
        // Any nonempty code gets a token, and the same code always gets the same token, because
        // the token is an MD5 of the code. The real QQ endpoint also checks the client's secret
        // and redirect address and accepts each code only once.
        if (get && path.equals("/oauth2.0/token") && code != null && !code.isEmpty()) {
            String token = hash("qq:" + code);
            qqClients.put(token, String.valueOf(p.get("client_id")));
            return "access_token=" + token + "&expires_in=7776000&refresh_token=" + hash("refresh:" + code);
        }
        if (get && path.equals("/oauth2.0/me") && qqClients.containsKey(String.valueOf(p.get("access_token")))) {
            String token = p.get("access_token");
            return "callback( " + new JSONObject().put("client_id", qqClients.get(token))
                    .put("openid", hash("openid:" + token).toUpperCase()) + " );";
        }
        // Sina's token call likewise checks only that a code is present. The uid is the MD5 of the
        // code reduced modulo 10^10, so one code always maps to the same user.
        if (!get && path.equals("/oauth2/access_token") && code != null && !code.isEmpty()) {
            String uid = new BigInteger(hash("uid:" + code), 16).mod(BigInteger.TEN.pow(10)).toString();
            return new JSONObject().put("access_token", hash("sina:" + code)).put("expires_in", "157679999")
                    .put("uid", uid).toString();
        }
        return null;
    }

    private static String hash(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    /** Parses the query and a form body, answers 200 with the text, or 400. */
    private abstract static class Handler implements HttpHandler {
        abstract String answer(String method, String path, Map<String, String> params) throws Exception;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Map<String, String> params = new HashMap<String, String>();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            for (String text : new String[] { exchange.getRequestURI().getRawQuery(), body.toString("UTF-8") }) {
                for (String pair : text == null ? new String[0] : text.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            String reply;
            try {
                reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params);
            } catch (Exception e) {
                reply = null;
            }
            byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply == null ? 400 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
