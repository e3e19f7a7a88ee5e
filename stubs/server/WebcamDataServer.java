/*
 * Stand-in for the webcam data server, which can't be had here.
 *
 * The app's region screens download regioni.json from HTTPS hosts that do not exist here
 * (several *.example hosts, then https://drive.google.com/uc?... as fallback) and load the
 * webcam images named by each webcam's "link". The URLs in the app stay as they are: the JVM
 * option -Djdk.net.hosts.file=stubs/server/hosts points those hosts at 127.0.0.1, and
 * -Djavax.net.ssl.trustStore=target/stub-tls/truststore.p12 makes the client trust this
 * server's self-signed certificate. This class is that server: a plain JDK HttpsServer.
 *
 * Answers (host taken from the Host header, port stripped):
 *   any path ending in "/regioni.json", on any host      -> stubs/server/regioni.json
 *   "/uc" on drive.google.com (any query)                 -> stubs/server/regioni.json
 *   a URL that is the "link" of a webcam in regioni.json  -> stubs/server/images/cam-<n>.png,
 *        n being the number before ".png" (".../cams/veneto-2.png" -> cam-2.png)
 *   anything else                                         -> 404
 *   any request for a host made to fail (failHost)        -> 500
 * Every answer carries "Cache-Control: no-store", so no client cache hides a failHost.
 * Files are read from disk on every request.
 *
 * System properties (all optional):
 *   webcamstub.port      listening port on 127.0.0.1, default 443 (the app's URLs have no port)
 *   webcamstub.dir       folder holding regioni.json and images/, default "stubs/server"
 *                        (relative to the working directory, i.e. the project root)
 *   webcamstub.keystore  PKCS12 key store with the server key, default "target/stub-tls/server.p12"
 *   webcamstub.password  its password, default "changeit"
 *   webcamstub.failHosts comma-separated hosts answered with 500; failHost/restore write it
 *   webcamstub.regions   a file served instead of regioni.json; serveRegions/restore write it
 *
 * By hand, from the project root (root is needed for port 443):
 *   javac -d target/stub-classes stubs/server/WebcamDataServer.java
 *   java -cp target/stub-classes server.WebcamDataServer
 *
 * In tests: WebcamDataServer.start() (idempotent, once per JVM), failHost("data.example"),
 * serveRegions(file), restore(), stop().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebcamDataServer {

    public static final String PORT = "webcamstub.port";
    public static final String DIR = "webcamstub.dir";
    public static final String KEYSTORE = "webcamstub.keystore";
    public static final String PASSWORD = "webcamstub.password";
    public static final String FAIL_HOSTS = "webcamstub.failHosts";
    public static final String REGIONS = "webcamstub.regions";
    /** Set to the port while a server runs in this JVM (seen by every class loader). */
    private static final String RUNNING = "webcamstub.running";

    private static final String DRIVE_HOST = "drive.google.com";
    private static final Pattern LINK = Pattern.compile("\"link\"\\s*:\\s*\"https://([^\"/]+)(/[^\"?#]*)\"");
    private static final Pattern IMAGE_NUMBER = Pattern.compile("-(\\d+)\\.png$");

    private static WebcamDataServer instance;

    private final HttpsServer server;      // null when another class loader's copy owns the port
    private final ExecutorService executor;
    private final Path dir;
    private final int port;

    private WebcamDataServer(HttpsServer server, ExecutorService executor, Path dir, int port) {
        this.server = server;
        this.executor = executor;
        this.dir = dir;
        this.port = port;
    }

    /** Starts the server once per JVM and returns it; later calls return the running one. */
    public static synchronized WebcamDataServer start() {
        if (instance != null) {
            return instance;
        }
        int port = Integer.getInteger(PORT, 443);
        Path dir = Paths.get(System.getProperty(DIR, "stubs/server")).toAbsolutePath().normalize();
        if (!Files.isRegularFile(dir.resolve("regioni.json"))) {
            throw new IllegalStateException("no regioni.json in " + dir + " (set -D" + DIR + ")");
        }
        if (String.valueOf(port).equals(System.getProperty(RUNNING))) {
            // Started by this class as loaded by another class loader (e.g. another Robolectric
            // sandbox): share it. The fail list lives in a system property, so it is shared too.
            instance = new WebcamDataServer(null, null, dir, port);
            return instance;
        }
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "webcam-stub");
            t.setDaemon(true);
            return t;
        });
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server.setExecutor(executor);
            WebcamDataServer created = new WebcamDataServer(server, executor, dir, port);
            server.createContext("/", created::handle);
            // The dispatcher thread inherits the daemon flag of the thread that calls start():
            // starting from a daemon thread means a forgotten stop() never keeps a JVM alive.
            Thread starter = new Thread(server::start, "webcam-stub-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.setProperty(RUNNING, String.valueOf(port));
            instance = created;
            return instance;
        } catch (BindException e) {
            executor.shutdownNow();
            throw new IllegalStateException("port " + port + " is taken (root is needed for 443; -D"
                    + PORT + " sets another port)", e);
        } catch (Exception e) {
            executor.shutdownNow();
            throw new IllegalStateException("cannot start the webcam data stand-in: " + e, e);
        }
    }

    /** Stops the server if this copy started it; start() may be called again afterwards. */
    public static synchronized void stop() {
        if (instance != null && instance.server != null) {
            instance.server.stop(0);
            instance.executor.shutdownNow();
            System.clearProperty(RUNNING);
        }
        instance = null;
    }

    /** From now on every request for this host (e.g. "www.appfiles.example") answers 500. */
    public static synchronized void failHost(String host) {
        Set<String> hosts = failingHosts();
        hosts.add(host.trim().toLowerCase(Locale.ROOT));
        System.setProperty(FAIL_HOSTS, String.join(",", hosts));
    }

    /** From now on every request for regioni.json is answered with this file. */
    public static synchronized void serveRegions(Path file) {
        System.setProperty(REGIONS, file.toAbsolutePath().toString());
    }

    /** Makes every host answer normally again. */
    public static synchronized void restore() {
        System.clearProperty(FAIL_HOSTS);
        System.clearProperty(REGIONS);
    }

    /** Starts the server and keeps running until the process is killed. */
    public static void main(String[] args) throws InterruptedException {
        WebcamDataServer s = start();
        System.out.println("webcam data stand-in on https://127.0.0.1:" + s.port + "/ serving " + s.dir);
        Thread.currentThread().join();
    }

    private static Set<String> failingHosts() {
        Set<String> hosts = new LinkedHashSet<>();
        for (String h : System.getProperty(FAIL_HOSTS, "").split(",")) {
            if (!h.trim().isEmpty()) {
                hosts.add(h.trim().toLowerCase(Locale.ROOT));
            }
        }
        return hosts;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty(PASSWORD, "changeit").toCharArray();
        Path file = Paths.get(System.getProperty(KEYSTORE, "target/stub-tls/server.p12"));
        if (!Files.isRegularFile(file)) {
            throw new IllegalStateException("no key store " + file.toAbsolutePath()
                    + " (the build makes it with keytool; -D" + KEYSTORE + " points elsewhere)");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keyStore.load(in, password);
        }
        // The JDK's own JSSE, whatever provider (e.g. Conscrypt under Robolectric) comes first.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        warmUp(context);
        return context;
    }

    /**
     * JSSE builds its tables of curves once per JVM, with the first "EC" provider in the list.
     * Robolectric puts Conscrypt first, which cannot take the binary curves, and JSSE then fails
     * for good (ExceptionInInitializerError in sun.security.ssl.NamedGroup). So build the tables
     * now, with only the JDK's own providers in the list for a moment.
     */
    private static void warmUp(SSLContext context) {
        Provider[] providers = Security.getProviders();
        for (Provider p : providers) {
            if (!isJdk(p)) {
                Security.removeProvider(p.getName());
            }
        }
        try {
            context.createSSLEngine().getSupportedCipherSuites();
        } finally {
            for (int i = 0; i < providers.length; i++) {
                if (!isJdk(providers[i])) {
                    Security.insertProviderAt(providers[i], i + 1);
                }
            }
        }
    }

    /** The JDK's providers come from the boot or platform class loader, others from below. */
    private static boolean isJdk(Provider p) {
        ClassLoader loader = p.getClass().getClassLoader();
        return loader == null || loader == ClassLoader.getSystemClassLoader().getParent();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = exchange.getRequestURI().getRawPath();
            int status = 200;
            Path file = null;
            if (failingHosts().contains(host)) {
                status = 500;
            } else if (path.endsWith("/regioni.json") || (host.equals(DRIVE_HOST) && path.equals("/uc"))) {
                file = dir.resolve(System.getProperty(REGIONS, "regioni.json"));
            } else if ((file = image(host, path)) == null) {
                status = 404;
            }
            byte[] body = file != null ? Files.readAllBytes(file) : (status + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    /** The PNG for host+path if that URL is the link of a webcam in regioni.json, else null. */
    private Path image(String host, String path) throws IOException {
        Matcher number = IMAGE_NUMBER.matcher(path);
        if (!number.find()) {
            return null;
        }
        String json = new String(Files.readAllBytes(dir.resolve("regioni.json")), StandardCharsets.UTF_8);
        Matcher link = LINK.matcher(json);
        while (link.find()) {
            if (link.group(1).equalsIgnoreCase(host) && link.group(2).equals(path)) {
                Path png = dir.resolve("images").resolve("cam-" + number.group(1) + ".png");
                return Files.isRegularFile(png) ? png : null;
            }
        }
        return null;
    }
}
