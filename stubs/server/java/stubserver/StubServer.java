// Stand-in for the servers the app names (feed, commands, sign-up, programme files, live stream):
// one HTTPS server on 127.0.0.1:443. Host names reach it through the hosts file beside this folder
// (-Djdk.net.hosts.file) and its certificate is trusted through the trust store the build makes.
// It serves the feed and files from a folder, stores voice and contact messages in a folder, and
// keeps sign-ups per device id in files. Its settings and state live in system properties and
// files, so every class loader of the JVM that runs it sees the same server.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServer {

    /** System property naming the feed file served at /rpf/feed-ext.php; a missing file answers 404. */
    public static final String FEED_FILE = "stubserver.feed";
    public static final File MESSAGES_DIR = new File("target/stub-server/messages");
    private static final File FILES_DIR = new File("stubs/server/files");
    private static final File SIGNS_DIR = new File("target/stub-server/signs");
    private static HttpsServer sServer;

    private StubServer() {
    }

    /** Starts the server unless this JVM already runs it. */
    public static synchronized void start() throws Exception {
        if (sServer != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub-server/server.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StubServer::handle);
        server.start();
        sServer = server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/rpf/feed-ext.php")) {
                sendFile(exchange, new File(System.getProperty(FEED_FILE, "stubs/server/data/feed.json")), "application/json", false);
            } else if (path.startsWith("/files/")) {
                sendFile(exchange, new File(FILES_DIR, new File(path).getName()), "application/octet-stream", false);
            } else if (path.startsWith("/live/")) {
                sendFile(exchange, new File(FILES_DIR, new File(path).getName()), "audio/mpeg", true);
            } else if (path.equals("/rpf/feed-ext-cmd.php") && exchange.getRequestMethod().equals("POST")) {
                send(exchange, 200, command(exchange).toString().getBytes(StandardCharsets.UTF_8), "application/json", false);
            } else {
                send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8), "text/plain", false);
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain", false);
        }
    }

    private static void sendFile(HttpExchange exchange, File file, String type, boolean stream) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, ("No file " + file.getName()).getBytes(StandardCharsets.UTF_8), "text/plain", false);
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()), type, stream);
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type, boolean stream) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A live stream has no length: it is sent chunked, at its bit rate of 16 KB a second.
        exchange.sendResponseHeaders(code, stream ? 0 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; offset < body.length; offset += 4096) {
                out.write(body, offset, Math.min(4096, body.length - offset));
                out.flush();
                if (stream) {
                    sleep(250);
                }
            }
        }
    }

    private static JSONObject command(HttpExchange exchange) throws Exception {
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> params = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        if (contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params, files);
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        JSONObject reply = new JSONObject().put("status", 0);
        String command = String.valueOf(params.get("command"));
        String uuid = params.get("uuid");
        if (command.equals("voice_message") && files.containsKey("vmf") && files.get("vmf").length > 0 && params.containsKey("quality")) {
            store("voice-" + params.get("quality") + "-", ".m4a", files.get("vmf"));
            reply.put("status", 1);
        } else if (command.equals("contact_message") && !isEmpty(params.get("message"))) {
            store("contact-" + params.get("to") + "-", ".json", new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8));
            reply.put("status", 1);
        } else if (command.equals("check_sign") && !isEmpty(uuid)) {
            File sign = new File(SIGNS_DIR, new File(uuid).getName() + ".json");
            reply = sign.isFile() ? new JSONObject(new String(Files.readAllBytes(sign.toPath()), StandardCharsets.UTF_8)) : reply;
            reply.put("status", 1);
        } else if (command.equals("post_sign") && !isEmpty(uuid) && !isEmpty(params.get("name")) && !isEmpty(params.get("from"))) {
            reply = new JSONObject().put("signed_uuid", uuid).put("signed_name", params.get("name")).put("signed_from", params.get("from"));
            SIGNS_DIR.mkdirs();
            Files.write(new File(SIGNS_DIR, new File(uuid).getName() + ".json").toPath(), reply.toString().getBytes(StandardCharsets.UTF_8));
            reply.put("status", 1);
        }
        return reply;
    }

    private static void sleep(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static void store(String prefix, String suffix, byte[] data) throws IOException {
        MESSAGES_DIR.mkdirs();
        Files.write(File.createTempFile(prefix, suffix, MESSAGES_DIR).toPath(), data);
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            if (part.substring(0, headerEnd).contains("filename=")) {
                files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
