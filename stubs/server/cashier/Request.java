/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * Request: one call from the app. Parameters come from the query string and from the
 * application/x-www-form-urlencoded body (UTF-8), the body winning when both carry a name.
 * Money arrives as the text shown in the app's fields ("1,250,000" / "1,500.50"): num() strips
 * the grouping commas.
 */
package cashier;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Request {
    private final CashierServer server;
    private final String method;
    private final String path;
    private final String client;
    private final Map<String, String> params = new HashMap<>();

    int replyCode = 0;
    String replyType;
    byte[] replyBody;

    Request(CashierServer server, String method, String path, String client, String query, String body) {
        this.server = server;
        this.method = method;
        this.path = path;
        this.client = client;
        parse(query);
        parse(body);
    }

    private void parse(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                params.put(name, value);
            }
        }
    }

    /** The parameter's text, "" when absent. */
    public String param(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    public boolean has(String name) {
        return params.containsKey(name);
    }

    /** Lenient number: "1,250,000" -> 1250000, "1,500.50" -> 1500.5; 0 when absent or unreadable. */
    public double num(String name) {
        return number(param(name));
    }

    /** Integer parameter (e.g. last_count), 0 when absent or unreadable. */
    public int count(String name) {
        double d = number(param(name));
        return d < 0 ? 0 : (int) d;
    }

    static double number(String text) {
        String t = text == null ? "" : text.trim().replace(",", "").replace(" ", "");
        if (t.isEmpty()) {
            return 0;
        }
        try {
            return Double.parseDouble(t);
        } catch (NumberFormatException e) {
            StringBuilder sb = new StringBuilder();
            for (char c : t.toCharArray()) {
                if ((c >= '0' && c <= '9') || c == '.' || (c == '-' && sb.length() == 0)) {
                    sb.append(c);
                }
            }
            try {
                return Double.parseDouble(sb.toString());
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    /** True when the parameter holds a readable number. */
    public boolean isNumber(String name) {
        String t = param(name).trim().replace(",", "");
        if (t.isEmpty()) {
            return false;
        }
        try {
            Double.parseDouble(t);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The caller's IP address. */
    public String client() {
        return client;
    }

    /** The state kept for the caller's address. */
    public Device device() {
        return server.device(client);
    }

    public String method() {
        return method;
    }

    /** The path without the leading slash, e.g. "images/abc.png". */
    public String path() {
        return path;
    }

    /** Answer with raw bytes instead of the route's JSON text (used for files). */
    public void reply(int code, String contentType, byte[] body) {
        this.replyCode = code;
        this.replyType = contentType;
        this.replyBody = body;
    }
}
