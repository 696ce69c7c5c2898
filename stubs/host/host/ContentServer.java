// Stand-in for the app's content servers (api.example, sindan.example, diagnosis.example,
// images.example, content.example), which can't be had: a static file server for one folder, over
// HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443, 404 for what the folder lacks. stubs/hosts maps
// those names to 127.0.0.1 (-Djdk.net.hosts.file), so the app's URLs stay as written. The folder is
// -Dcontent.dir (default stubs/content); the certificate is the one the build makes
// (-Dcontent.keystore), which the app's JVM trusts through javax.net.ssl.trustStore.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ContentServer {
    private static ContentServer running;

    private volatile Path root;

    /** Starts the server once per JVM, serving -Dcontent.dir. */
    public static synchronized ContentServer start() throws Exception {
        if (running == null) {
            running = new ContentServer(Paths.get(System.getProperty("content.dir", "stubs/content")));
        }
        return running;
    }

    private ContentServer(Path root) throws Exception {
        serve(root);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "content-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
    }

    /** Serves another folder from now on. */
    public void serve(Path folder) {
        root = folder.toAbsolutePath().normalize();
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(
                Paths.get(System.getProperty("content.keystore", "target/content-key.p12")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Path folder = root;
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String name = file.getFileName().toString();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                : name.endsWith(".jpg") ? "image/jpeg" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
