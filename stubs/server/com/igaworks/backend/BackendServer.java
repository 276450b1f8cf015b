package com.igaworks.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the library's backend (user API, push tracking, notice link tracking), an ad
 * service that is not rebuilt here. It listens with HTTPS on 127.0.0.1:443; the JVM reaches it
 * under the real host names through a hosts file and trusts its self-signed certificate through a
 * trust store (see pom.xml). Answers are computed from the request: a request without an app key
 * gets a non-zero code; login returns the user with a new session and the attributes saved for it.
 * Every request is kept, and a test may set the answer of a path with answer().
 */
public class BackendServer {

    /** One received request: its path and its body (JSON, or a form turned into JSON). */
    public static class Request {
        public final String path;
        public final JSONObject body;

        Request(String path, JSONObject body) {
            this.path = path;
            this.body = body;
        }
    }

    private static BackendServer instance;

    private final List<Request> received = new ArrayList<Request>();
    private final Map<String, String> answers = new HashMap<String, String>();
    private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    private final Map<String, String> sessions = new HashMap<String, String>();

    /** Starts the server once per JVM, with the key made by the build in target/tls. */
    public static synchronized BackendServer start() throws Exception {
        if (instance == null) {
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/tls/server.p12"));
            keyStore.load(in, password);
            in.close();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            final BackendServer backend = new BackendServer();
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) {
                    backend.handle(exchange);
                }
            });
            server.setExecutor(Executors.newFixedThreadPool(4));
            server.start();
            instance = backend;
        }
        return instance;
    }

    /** From now on the path gets this body (null: computed again). */
    public synchronized void answer(String path, String body) {
        if (body == null) {
            answers.remove(path);
        } else {
            answers.put(path, body);
        }
    }

    /** The requests received on the path so far. */
    public synchronized List<Request> received(String path) {
        List<Request> list = new ArrayList<Request>();
        for (Request request : received) {
            if (request.path.equals(path)) {
                list.add(request);
            }
        }
        return list;
    }

    /** Waits up to the timeout for the path's count of requests to reach count. */
    public List<Request> await(String path, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (received(path).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return received(path);
    }

    private void handle(HttpExchange exchange) {
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            String text = bytes.toString("UTF-8");
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            JSONObject body = contentType != null && contentType.startsWith("application/x-www-form-urlencoded")
                    ? parseForm(text) : new JSONObject(text.isEmpty() ? "{}" : text);
            String path = exchange.getRequestURI().getPath();
            String answer;
            synchronized (this) {
                received.add(new Request(path, body));
                answer = answers.containsKey(path) ? answers.get(path) : compute(path, body);
            }
            byte[] out = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(400, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private static JSONObject parseForm(String text) throws Exception {
        JSONObject form = new JSONObject();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private String compute(String path, JSONObject body) throws Exception {
        boolean hasKey = !body.optString("appKey", body.optString("ak")).isEmpty();
        if (path.equals("/v1/Message/PushTrackingComplete")) {
            return new JSONObject().put("ResultCode", hasKey ? 1 : 0).toString();
        }
        if (!hasKey) {
            return new JSONObject().put("code", 1).toString();
        }
        JSONObject result = new JSONObject().put("code", 0);
        if (path.equals("/v1/users/login")) {
            String userId = body.optString("userId");
            JSONObject user = users.get(userId);
            if (user == null) {
                user = new JSONObject().put("objectId", UUID.randomUUID().toString());
                users.put(userId, user);
            }
            String sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, userId);
            user.put("sessionId", sessionId);
            result.put("user", new JSONObject(user.toString()));
        } else if (path.equals("/v1/users/save")) {
            JSONObject user = users.get(sessions.get(body.optString("sessionId")));
            JSONObject attrs = body.optJSONObject("attrs");
            if (user == null || attrs == null) {
                return new JSONObject().put("code", 2).toString();
            }
            for (java.util.Iterator<String> keys = attrs.keys(); keys.hasNext(); ) {
                String key = keys.next();
                user.put(key, attrs.get(key));
            }
        }
        return result.toString();
    }
}
