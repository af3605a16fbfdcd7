// Stand-in network for the remote servers the code calls at fixed https hosts: one HTTPS server on
// this machine (127.0.0.1:443) that hands each request to the stand-in registered for its Host.
// The build makes its key (target/standin-tls.p12) and a hosts file that points the fixed hosts
// here; tests run with both, so the code's URLs stay as they are. The server listens on the address
// the hosts file gives (-Dstandin.ip=127.0.0.N at build time picks another one, for test runs side
// by side).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInHttps {
    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private StandInHttps() {
    }

    /** Serves host (as the Host header names it, without a port) with handler from now on. */
    public static synchronized void serve(String host, HttpHandler handler) throws Exception {
        HOSTS.put(host, handler);
        if (server != null) {
            return;
        }
        String path = System.getProperty("standin.keystore", "target/standin-tls.p12");
        char[] password = System.getProperty("standin.password", "standin").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName(host), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", StandInHttps::dispatch);
        https.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "standin-https");
            thread.setDaemon(true);
            return thread;
        }));
        https.start();
        server = https;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        HttpHandler handler = host == null ? null : HOSTS.get(host);
        try {
            if (handler == null) {
                reply(exchange, 404, "{}");
            } else {
                handler.handle(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    /** The request body as text. */
    public static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Sends a JSON (or any text) reply with the given status. */
    public static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
