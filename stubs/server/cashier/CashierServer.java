/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * What this program stands for
 * ----------------------------
 * The app is the operator terminal of a shop's cashier system; every piece of data lives on a
 * cashier server that runs as another app on another phone on the same Wi-Fi tethering network.
 * That server's code is not part of this project. This small plain-Java program (JDK only) stands
 * in for it, written from what the app sends and reads:
 *
 *  - HTTP on 127.0.0.1:<httpPort> (7575, the port the app puts after the address it discovered):
 *    the app's JSON calls ("account/operator_login/", "product/product_list/", ...), form fields
 *    in, one JSON object out, always HTTP 200 with a non-empty body; errors in-band as
 *    {"status":"ERROR","message":...}. Both GET and POST are answered on every path. Each module
 *    (AccountModule, CustomerModule, ProductModule, ...) registers its paths.
 *  - Discovery: the app listens on UDP 6767 for the datagram "KasirToko". On one machine the
 *    stand-in cannot bind 6767 beside the app, so with announce=true it sends that datagram to
 *    127.0.0.1:6767 every half second.
 *  - The vendor's web service (update check, download link, tutorial link, privacy text; host names
 *    vendor.example / api.example pointed at 127.0.0.1 by a JVM hosts file): answered from the
 *    settings on 127.0.0.1:<vendorPort> (80 for the app; 0 = not started) by VendorModule.
 *  - Data is kept in memory only. The app sends no cookie or token, so what belongs to one device
 *    (the logged-in operator, the open transactions) is kept per client address (Device).
 *    The settings file (settings.properties) holds the operator accounts with their rights, the
 *    store profile, the default cashbox and the vendor answers; everything else is entered
 *    through the app and every reply is computed from what was sent.
 *
 * Run alone:
 *   javac -d /tmp/cs stubs/server/cashier/*.java
 *   java -cp /tmp/cs cashier.CashierServer stubs/server/settings.properties [vendorPort] [httpPort]
 * (set -Dcashier.log=true to print each call).
 */
package cashier;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class CashierServer {

    /** The modules, found by name; a module class that is missing is left out. */
    static final String[] MODULES = {
        "AccountModule", "CustomerModule", "SupplierModule", "ProductModule", "CashflowModule",
        "HutangModule", "PiutangModule", "SellModule", "RsellModule", "BuyModule", "RbuyModule",
        "TransactionModule", "ReportModule", "PrintModule", "VendorModule"
    };

    private static final AtomicLong SEQ = new AtomicLong();
    private static final boolean LOG = Boolean.getBoolean("cashier.log");

    private final Properties settings = new Properties();
    private final Path settingsFile;
    private final List<Module> modules = new ArrayList<>();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Route> vendorRoutes = new HashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();

    private HttpServer http;
    private HttpServer vendor;
    private ExecutorService httpExecutor;
    private ExecutorService vendorExecutor;
    private ScheduledExecutorService announcer;
    private DatagramSocket announceSocket;

    private CashierServer(Path settingsFile) throws IOException {
        this.settingsFile = settingsFile;
        try (Reader in = Files.newBufferedReader(settingsFile, StandardCharsets.UTF_8)) {
            settings.load(in);
        }
    }

    /**
     * Starts the stand-in: HTTP on 127.0.0.1:httpPort, the vendor paths on 127.0.0.1:vendorPort
     * (0 = not started) and, when announce is true, the "KasirToko" datagram to 127.0.0.1:6767
     * every 500 ms.
     */
    public static CashierServer start(Path settings, int httpPort, int vendorPort, boolean announce) throws IOException {
        CashierServer s = new CashierServer(settings);
        s.loadModules();
        s.startHttp(httpPort, vendorPort);
        if (announce) {
            s.startAnnouncer();
        }
        return s;
    }

    private void loadModules() {
        for (String name : MODULES) {
            Class<?> c;
            try {
                c = Class.forName("cashier." + name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                Constructor<?> k = c.getDeclaredConstructor(CashierServer.class);
                k.setAccessible(true);
                modules.add((Module) k.newInstance(this));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("module " + name + " cannot be built", e);
            }
        }
        for (Module m : modules) {
            if (m.getClass().getSimpleName().equals("VendorModule")) {
                m.routes(vendorRoutes);
            } else {
                m.routes(routes);
            }
        }
    }

    private void startHttp(int httpPort, int vendorPort) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(local, httpPort), 50);
        httpExecutor = Executors.newSingleThreadExecutor(daemon("cashier-http"));
        http.setExecutor(httpExecutor);
        http.createContext("/", ex -> serve(ex, routes));
        http.start();
        if (vendorPort > 0) {
            vendor = HttpServer.create(new InetSocketAddress(local, vendorPort), 50);
            vendorExecutor = Executors.newSingleThreadExecutor(daemon("cashier-vendor"));
            vendor.setExecutor(vendorExecutor);
            vendor.createContext("/", ex -> serve(ex, vendorRoutes));
            vendor.start();
        }
    }

    private void startAnnouncer() throws IOException {
        announceSocket = new DatagramSocket();
        final byte[] data = "KasirToko".getBytes(StandardCharsets.US_ASCII);
        final InetSocketAddress target = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 6767);
        announcer = Executors.newSingleThreadScheduledExecutor(daemon("cashier-udp"));
        announcer.scheduleAtFixedRate(() -> {
            try {
                announceSocket.send(new DatagramPacket(data, data.length, target));
            } catch (IOException e) {
                // nobody listening yet; try again on the next tick
            }
        }, 0, 500, TimeUnit.MILLISECONDS);
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    /** Stops every listener and the announcer. */
    public void stop() {
        if (announcer != null) {
            announcer.shutdownNow();
        }
        if (announceSocket != null) {
            announceSocket.close();
        }
        if (http != null) {
            http.stop(0);
        }
        if (vendor != null) {
            vendor.stop(0);
        }
        if (httpExecutor != null) {
            httpExecutor.shutdownNow();
        }
        if (vendorExecutor != null) {
            vendorExecutor.shutdownNow();
        }
    }

    private void serve(HttpExchange ex, Map<String, Route> table) throws IOException {
        try {
            String rawPath = ex.getRequestURI().getRawPath();
            String path = URLDecoder.decode(rawPath == null ? "" : rawPath, StandardCharsets.UTF_8);
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String client = ex.getRemoteAddress().getAddress().getHostAddress();
            Request r = new Request(this, ex.getRequestMethod(), path, client, ex.getRequestURI().getRawQuery(), body);
            Route route = find(table, path);
            String json;
            if (route == null) {
                json = Module.error("unknown path");
            } else {
                try {
                    json = route.handle(r);
                } catch (Exception e) {
                    e.printStackTrace();
                    json = Module.error("Kesalahan server: " + e);
                }
            }
            if (LOG) {
                System.err.println("[cashier] " + client + " " + ex.getRequestMethod() + " /" + path
                        + " " + (body.isEmpty() ? "" : body + " ") + "-> "
                        + (r.replyBody != null ? r.replyCode + " " + r.replyType : json));
            }
            if (r.replyBody != null) {
                send(ex, r.replyCode, r.replyType, r.replyBody);
            } else {
                if (json == null || json.isEmpty()) {
                    json = Module.error("no answer");
                }
                send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static Route find(Map<String, Route> table, String path) {
        Route r = table.get(path);
        if (r == null) {
            r = table.get(path + "/");
        }
        if (r == null) {
            String best = null;
            for (String key : table.keySet()) {
                if (key.endsWith("/") && path.startsWith(key) && (best == null || key.length() > best.length())) {
                    best = key;
                }
            }
            if (best != null) {
                r = table.get(best);
            }
        }
        return r;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (body.length == 0) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- what modules use ------------------------------------------------------------------

    public Properties settings() {
        return settings;
    }

    /** A setting's text, def when absent. */
    public String setting(String key, String def) {
        String v = settings.getProperty(key);
        return v == null ? def : v.trim();
    }

    /** The folder holding the settings file (stubs/server). */
    public Path home() {
        Path p = settingsFile.toAbsolutePath().getParent();
        return p == null ? Paths.get(".") : p;
    }

    /** Another module, or null when it is not there. */
    public <T extends Module> T module(Class<T> c) {
        for (Module m : modules) {
            if (c.isInstance(m)) {
                return c.cast(m);
            }
        }
        return null;
    }

    /** Every module, in start order. */
    public List<Module> modules() {
        return Collections.unmodifiableList(modules);
    }

    /** The state kept for one client address. */
    public Device device(String client) {
        return devices.computeIfAbsent(client, Device::new);
    }

    /** Every device seen so far. */
    public List<Device> devices() {
        return new ArrayList<>(devices.values());
    }

    /** A new unique id. */
    public static String newUxid() {
        return Long.toString(System.currentTimeMillis(), 36).toUpperCase(Locale.ROOT)
                + Long.toString(SEQ.incrementAndGet(), 36).toUpperCase(Locale.ROOT);
    }

    /** Now, in int seconds since the epoch. */
    public static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    // ---- dates -------------------------------------------------------------------------------

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final String[] DATE_INPUTS = {
        "dd-MM-yyyy", "yyyy-MM-dd", "dd/MM/yyyy", "yyyy/MM/dd", "d-M-yyyy", "d/M/yyyy", "yyyy-M-d",
        "dd MMM yyyy", "d MMM yyyy", "dd MMMM yyyy", "d MMMM yyyy"
    };

    private static LocalDateTime at(int ts) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(ts), ZoneId.systemDefault());
    }

    /** The date text of a timestamp (dd-MM-yyyy, as the app writes dates). */
    public static String dateText(int ts) {
        return at(ts).format(DATE);
    }

    /** Fills prefix_day, prefix_month, prefix_year ("dd", "MM", "yyyy") and prefix_date. */
    public static void putDate(Json.Obj o, String prefix, int ts) {
        LocalDateTime t = at(ts);
        o.put(prefix + "_day", String.format("%02d", t.getDayOfMonth()));
        o.put(prefix + "_month", String.format("%02d", t.getMonthValue()));
        o.put(prefix + "_year", String.valueOf(t.getYear()));
        o.put(prefix + "_date", t.format(DATE));
    }

    /**
     * The timestamp of a date the app sent (date picker text): that day at the current time of
     * day. Empty or unreadable text gives now.
     */
    public static int parseDate(String text) {
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) {
            return now();
        }
        if (t.matches("\\d{9,10}")) {
            return Integer.parseInt(t);
        }
        for (Locale loc : new Locale[] {Locale.ROOT, new Locale("in", "ID"), Locale.ENGLISH}) {
            for (String f : DATE_INPUTS) {
                try {
                    LocalDate d = LocalDate.parse(t, DateTimeFormatter.ofPattern(f, loc));
                    return (int) d.atTime(LocalTime.now()).atZone(ZoneId.systemDefault()).toEpochSecond();
                } catch (RuntimeException e) {
                    // next format
                }
            }
        }
        return now();
    }

    // ---- alone ---------------------------------------------------------------------------------

    public static void main(String[] args) throws Exception {
        Path settings = Paths.get(args.length > 0 ? args[0] : "stubs/server/settings.properties");
        int vendorPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 7575;
        final CashierServer s = start(settings, httpPort, vendorPort, true);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        StringBuilder names = new StringBuilder();
        for (Module m : s.modules) {
            names.append(' ').append(m.getClass().getSimpleName());
        }
        System.out.println("cashier stand-in: http://127.0.0.1:" + httpPort + "/"
                + (vendorPort > 0 ? ", vendor paths on port " + vendorPort : "")
                + ", announcing on udp 127.0.0.1:6767; modules:" + names);
        Thread.currentThread().join();
    }
}
