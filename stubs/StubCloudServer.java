/*
 * Stand-in for the app's cloud hosts (studycloud.example, backendhost.example): a small HTTPS
 * server on this machine. A POST keeps its JSON body under its path, a GET of that path answers
 * with it, and a GET of a path never posted answers 404 with a JSON error body. Each request is
 * logged with whether a bearer token came. Its certificate is made at start with the JDK's
 * keytool, and a trust store holding it is written beside it (see README).
 *
 * Run: java stubs/StubCloudServer.java [port, default 8443] [folder, default target/stub]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Deletes the old key store, certificate and trust store first, so each start issues a fresh
 * certificate valid for two days, and a trust store copied earlier must be replaced. Posted bodies
 * live only in a concurrent in-memory map, so they are lost on restart, and a second POST to a
 * path replaces the first. It listens on the loopback address only.
 */
public class StubCloudServer {
    static final String PASSWORD = "changeit";
    static final Map<String, byte[]> stored = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File dir = new File(args.length > 1 ? args[1] : "target/stub");
        dir.mkdirs();
        File keyStore = new File(dir, "server.p12");
        File cert = new File(dir, "server.cer");
        File trustStore = new File(dir, "truststore.p12");
        keyStore.delete();
        cert.delete();
        trustStore.delete();
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=studycloud.example",
                "-ext", "SAN=dns:studycloud.example,dns:*.studycloud.example,dns:backendhost.example,dns:*.backendhost.example",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool("-exportcert", "-alias", "stub", "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(),
                "-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubCloudServer::handle);
        server.start();
        System.out.println("ready on https://127.0.0.1:" + port + ", trust store " + trustStore.getPath());
    }

    static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        boolean token = auth != null && auth.startsWith("Bearer ");
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " host="
                + exchange.getRequestHeaders().getFirst("Host") + " token=" + token);
        int status;
        byte[] body;
        if (exchange.getRequestMethod().equals("POST")) {
            stored.put(path, exchange.getRequestBody().readAllBytes());
            status = 200;
            body = "{\"success\":true}".getBytes(StandardCharsets.UTF_8);
        } else if (stored.containsKey(path)) {
            status = 200;
            body = stored.get(path);
        } else {
            status = 404;
            body = "{\"success\":false,\"message\":\"No encontrado\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
