// Stand-in for the app's backend and upload servers (news-backend.example and upload.example,
// which stubs/hosts maps to 127.0.0.1 and 127.0.0.2), one small server on port 9001 fed by
// stubs/backend/data.json, plain HTTP on 127.0.0.1 and HTTPS on 127.0.0.2 with the self-signed
// certificate of upload.example in stubs/backend/upload.p12 (the tests trust it). It serves the
// adverts, the newest version, uploads and the reading records the app posts, and prints each
// record it accepts.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {
    private static final Path HOME = Paths.get("stubs/backend");
    private static final Path UPLOADS = Paths.get("target/uploads");
    private static final AtomicInteger uploads = new AtomicInteger();
    private static JSONObject data;

    /** Starts the server once; a server already on the port (another class loader's) is kept. */
    public static synchronized void start() throws Exception {
        if (data != null) {
            return;
        }
        data = new JSONObject(new String(Files.readAllBytes(HOME.resolve("data.json")), StandardCharsets.UTF_8));
        Files.createDirectories(UPLOADS);
        HttpServer http;
        HttpsServer https;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 9001), 0);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.2", 9001), 0);
        } catch (BindException e) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(Files.newInputStream(HOME.resolve("upload.p12")), "changeit".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[]{http, https}) {
            serve(server);
            server.start();
        }
        System.out.println("backend: listening on 127.0.0.1:9001 (HTTP) and 127.0.0.2:9001 (HTTPS)");
    }

    private static void serve(HttpServer server) {
        route(server, "/advert/selectAdvert", ex -> {
            JSONObject ask = new JSONObject(body(ex));
            JSONArray adverts = new JSONArray();
            JSONArray all = data.getJSONArray("adverts");
            for (int i = 0; i < all.length(); i++) {
                JSONObject ad = all.getJSONObject(i);
                if (ad.getString("appInfoId").equals(ask.optString("appInfoId"))
                        && ad.getString("adsenseId").equals(ask.optString("adsenseId"))) {
                    adverts.put(ad);
                }
            }
            reply(ex, 200, new JSONObject().put("errorCode", "0").put("data", adverts).toString());
        });
        route(server, "/version/selectVersion", ex -> {
            String app = new JSONObject(body(ex)).optString("appInfoId");
            JSONArray versions = data.getJSONArray("versions");
            for (int i = 0; i < versions.length(); i++) {
                if (versions.getJSONObject(i).getString("appInfoId").equals(app)) {
                    reply(ex, 200, new JSONObject().put("errorCode", "0").put("data", versions.getJSONObject(i)).toString());
                    return;
                }
            }
            reply(ex, 200, "{\"errorCode\":\"1\",\"msg\":\"no version\"}");
        });
        route(server, "/activities/fileUpload", Backend::upload);
        route(server, "/activities/videoUpload", Backend::upload);
        route(server, "/files/", ex -> {
            String name = Paths.get(ex.getRequestURI().getPath()).getFileName().toString();
            Path file = Files.exists(UPLOADS.resolve(name)) ? UPLOADS.resolve(name) : HOME.resolve("files").resolve(name);
            if (Files.isRegularFile(file)) {
                reply(ex, 200, Files.readAllBytes(file));
            } else {
                reply(ex, 404, "not found");
            }
        });
        route(server, "/news/readRecord", Backend::readRecord);
    }

    /** A reading record: form fields time, json_data (DES, Base64) and token = MD5(json_data + time + key). */
    private static void readRecord(HttpExchange ex) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(ex).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        String key = data.getString("key");
        String jsonData = form.getOrDefault("json_data", "");
        if (!md5(jsonData + form.get("time") + key).equals(form.get("token"))) {
            reply(ex, 200, "{\"errorCode\":\"1\",\"msg\":\"bad token\"}");
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
            JSONObject record = new JSONObject(new String(cipher.doFinal(Base64.getMimeDecoder().decode(jsonData)), StandardCharsets.UTF_8));
            System.out.println("backend: reading record of app " + ex.getRequestHeaders().getFirst("app_info_id") + ": " + record);
            reply(ex, 200, new JSONObject().put("errorCode", "0").put("data", record).toString());
        } catch (Exception e) {
            reply(ex, 200, "{\"errorCode\":\"2\",\"msg\":\"bad json_data\"}");
        }
    }

    /** Multipart upload: stores the part that carries a file and answers its address. */
    private static void upload(HttpExchange ex) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String all = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        int boundaryAt = type == null ? -1 : type.indexOf("boundary=");
        int nameAt = all.indexOf("filename=\"");
        int start = all.indexOf("\r\n\r\n", Math.max(nameAt, 0));
        if (boundaryAt < 0 || nameAt < 0 || start < 0) {
            reply(ex, 400, "{\"msg\":\"no file\"}");
            return;
        }
        int end = all.indexOf("\r\n--" + type.substring(boundaryAt + 9), start);
        String name = all.substring(nameAt + 10, all.indexOf('"', nameAt + 10));
        name = uploads.incrementAndGet() + "-" + Paths.get(name.isEmpty() ? "file" : name).getFileName();
        Files.write(UPLOADS.resolve(name), all.substring(start + 4, end < 0 ? all.length() : end).getBytes(StandardCharsets.ISO_8859_1));
        String host = ex.getRequestHeaders().getFirst("Host");
        reply(ex, 200, new JSONObject().put("data", new JSONArray().put((ex instanceof HttpsExchange ? "https://" : "http://") + host + "/files/" + name)).toString());
    }

    private interface Route {
        void handle(HttpExchange ex) throws Exception;
    }

    private static void route(HttpServer server, String path, Route route) {
        server.createContext(path, ex -> {
            try {
                route.handle(ex);
            } catch (Exception e) {
                reply(ex, 500, "{\"msg\":\"" + e.getClass().getSimpleName() + "\"}");
            }
        });
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        reply(ex, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
