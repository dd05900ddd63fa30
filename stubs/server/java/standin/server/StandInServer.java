/*
 * Stand-in for the app's own web server (not the real service). It answers the app's server
 * (serverUrl, myoji-server.example) and the app's own .example service hosts named in the code
 * (settings, notice, help and banner pages, upload, push, timeline service, image hosts) on
 * http://127.0.0.1:80 and https://127.0.0.1:443; the run's hosts file (stubs/hosts) maps these
 * names to 127.0.0.1. Hosts of the ad network and of real third parties are not served.
 *
 * Start it alone with `java -cp <classes> standin.server.StandInServer`, or from a test or the app's
 * start command with StandInServer.start() (idempotent: binds once per JVM).
 *
 * System properties: standin.data (data set folder, default stubs/server/data), standin.keystore
 * (PKCS12 key store for HTTPS, default target/standin/server.p12), standin.keystorePassword
 * (default "standin"), standin.httpPort (80), standin.httpsPort (443), standin.log (true to log
 * each request to stderr).
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** The app's serverUrl. */
    public static final String SERVER_HOST = "myoji-server.example";

    /** The app's own service hosts that the code names literally, and what each of them serves. */
    static final Set<String> BANNER_HOSTS = Set.of("www.publisher.example", "www.maker.example", "app-company.example",
            "company.example", "banner.example");
    static final Set<String> KAMON_YURAI_IMAGE_HOSTS = Set.of("images.main-site.example", "images.family-crest.example",
            "kamon.example");
    static final Set<String> YURAI_IMAGE_HOSTS = Set.of("main-site.example", "app-host.example");
    static final Set<String> TREE_IMAGE_HOSTS = Set.of("myoji.example", "images.example");
    /** Calls that belong to upload.example and push.example only. */
    static final Set<String> OTHER_HOST_CALLS = Set.of("/mapp/kamonYuraiPostImage.htm", "/mapp/userPushRegist.htm",
            "/mapp/userPushList.htm");

    private static Store store;
    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService executor;
    private static boolean log;

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("standin.log") == null) {
            System.setProperty("standin.log", "true");
        }
        start();
        System.err.println("stand-in server: http://127.0.0.1:" + http.getAddress().getPort()
                + " and https://127.0.0.1:" + https.getAddress().getPort() + " (hosts: stubs/hosts)");
        Thread.currentThread().join();
    }

    /**
     * Loads the data set and binds 127.0.0.1 (HTTP and HTTPS) once per JVM; later calls do nothing, also from
     * another class loader's copy of this class (Robolectric sandboxes), through a system property.
     */
    public static synchronized void start() throws IOException {
        if (http != null || Boolean.getBoolean("standin.started")) {
            return;
        }
        log = Boolean.getBoolean("standin.log");
        Path data = Paths.get(System.getProperty("standin.data", "stubs/server/data"));
        Store loaded = Store.load(data);
        SSLContext tls = tls();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        int httpPort = Integer.getInteger("standin.httpPort", 80);
        int httpsPort = Integer.getInteger("standin.httpsPort", 443);
        ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        HttpServer plain = HttpServer.create(new InetSocketAddress(local, httpPort), 64);
        HttpsServer secure;
        try {
            secure = HttpsServer.create(new InetSocketAddress(local, httpsPort), 64);
        } catch (IOException e) {
            plain.stop(0);
            throw e;
        }
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        plain.createContext("/", StandInServer::exchange);
        secure.createContext("/", StandInServer::exchange);
        plain.setExecutor(pool);
        secure.setExecutor(pool);
        store = loaded;
        executor = pool;
        plain.start();
        secure.start();
        http = plain;
        https = secure;
        System.setProperty("standin.started", "true");
    }

    /** Stops both listeners (for tests that want the ports back). */
    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            https.stop(0);
            executor.shutdownNow();
            http = null;
            https = null;
            store = null;
            System.clearProperty("standin.started");
        }
    }

    private static SSLContext tls() throws IOException {
        Path keystore = Paths.get(System.getProperty("standin.keystore", "target/standin/server.p12"));
        char[] password = System.getProperty("standin.keystorePassword", "standin").toCharArray();
        if (!Files.exists(keystore)) {
            throw new IOException("stand-in server: no key store at " + keystore.toAbsolutePath()
                    + " (the build makes it with keytool; see README)");
        }
        try (InputStream in = Files.newInputStream(keystore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("stand-in server: cannot use key store " + keystore, e);
        }
    }

    private static void exchange(HttpExchange ex) throws IOException {
        Req.Resp resp;
        String host = "";
        try {
            Req r = Req.read(ex);
            host = r.host;
            synchronized (Store.LOCK) {
                resp = route(store, r);
            }
            if (resp == null) {
                resp = Req.Resp.notFound();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = new Req.Resp(500, "text/plain; charset=UTF-8", "error".getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, String> h : resp.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", resp.contentType);
        ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(resp.body);
        }
        if (log) {
            System.err.println("stand-in: " + ex.getRequestMethod() + " " + host + ex.getRequestURI().getRawPath()
                    + " -> " + resp.status);
        }
    }

    private static Req.Resp image(Store s, String path) {
        byte[] data = s.images.get(path);
        return data == null ? null : Req.Resp.image(Images.contentType(data, path), data);
    }

    static Req.Resp route(Store s, Req r) {
        String p = r.path;
        if (r.host.equals(SERVER_HOST)) {
            if (p.startsWith("/mapp/") && !OTHER_HOST_CALLS.contains(p)) {
                Req.Resp page = Pages.handle(s, r);
                return page != null ? page : MappApi.handle(s, r);
            }
            if (p.startsWith("/familyTree/uploadImages/") || p.startsWith("/images/kamon/")
                    || p.startsWith("/profileImages/")) {
                return image(s, p);
            }
            if (p.startsWith("/familyTree/")) {
                return s.tree.handle(s, r);
            }
            return null;
        }
        if (r.host.equals("www.appstudio.example") && p.equals("/android/myojiAndroid/settings.json")) {
            return Pages.settings(s);
        }
        if (r.host.equals("www.publisher.example") && p.equals("/android/myojiAndroid.html")) {
            return Pages.notice(s);
        }
        if (r.host.equals("www.app-developer.example") && p.equals("/howToUseAndroid/myojiAndroid/howToUse.html")) {
            return Pages.help(s);
        }
        if (BANNER_HOSTS.contains(r.host)) {
            return p.startsWith("/android/images/banner/") ? Pages.bannerImage(s, r) : Pages.banners(s, r);
        }
        if (r.host.equals("upload.example") && p.equals("/mapp/kamonYuraiPostImage.htm")
                || r.host.equals("push.example") && (p.equals("/mapp/userPushRegist.htm") || p.equals("/mapp/userPushList.htm"))) {
            return MappApi.handle(s, r);
        }
        if (r.host.equals("service.example") && p.equals("/familyTree/familyTreePersonJSON.htm")) {
            return s.tree.handle(s, r);
        }
        if (KAMON_YURAI_IMAGE_HOSTS.contains(r.host) && p.startsWith("/images/kamonYurai/")
                || YURAI_IMAGE_HOSTS.contains(r.host) && p.startsWith("/images/yurai/")
                || TREE_IMAGE_HOSTS.contains(r.host) && p.startsWith("/familyTree/uploadImages/")) {
            return image(s, p);
        }
        return null;
    }
}
