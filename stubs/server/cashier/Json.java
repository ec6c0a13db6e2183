/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * Json: a tiny JSON writer. The app reads nested models as JSON text inside strings
 * (obj.getString("customer") then new Customer(text)), so models go out as JSON-text strings and
 * lists of models as a string holding an array of JSON-text strings (strArr).
 */
package cashier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {

    private Json() {
    }

    public static Obj obj() {
        return new Obj();
    }

    public static Arr arr() {
        return new Arr();
    }

    /** A string holding a JSON array whose elements are the objects' JSON texts. */
    public static String strArr(Iterable<? extends Obj> list) {
        Arr a = new Arr();
        for (Obj o : list) {
            a.add(o.toString());
        }
        return a.toString();
    }

    /** A JSON object with keys kept in insertion order. */
    public static final class Obj {
        private final Map<String, Object> map = new LinkedHashMap<>();

        public Obj put(String key, Object value) {
            map.put(key, value);
            return this;
        }

        public Object get(String key) {
            return map.get(key);
        }

        /** The value as text ("" when absent). */
        public String str(String key) {
            Object v = map.get(key);
            return v == null ? "" : String.valueOf(v);
        }

        /** The value as a number (0 when absent or not a number). */
        public double dbl(String key) {
            Object v = map.get(key);
            if (v instanceof Number) {
                return ((Number) v).doubleValue();
            }
            try {
                return Double.parseDouble(String.valueOf(v));
            } catch (RuntimeException e) {
                return 0;
            }
        }

        public int integer(String key) {
            return (int) dbl(key);
        }

        public boolean has(String key) {
            return map.containsKey(key);
        }

        public Map<String, Object> map() {
            return map;
        }

        /** A shallow copy. */
        public Obj copy() {
            Obj o = new Obj();
            o.map.putAll(map);
            return o;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("{");
            boolean first = true;
            for (Map.Entry<String, Object> e : map.entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                quote(sb, e.getKey());
                sb.append(':');
                value(sb, e.getValue());
            }
            return sb.append('}').toString();
        }
    }

    /** A JSON array. */
    public static final class Arr {
        private final List<Object> list = new ArrayList<>();

        public Arr add(Object value) {
            list.add(value);
            return this;
        }

        public int size() {
            return list.size();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                value(sb, list.get(i));
            }
            return sb.append(']').toString();
        }
    }

    static void value(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Obj || v instanceof Arr) {
            sb.append(v.toString());
        } else if (v instanceof Boolean) {
            sb.append(v.toString());
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                sb.append('0');
            } else if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                sb.append((long) d);
            } else {
                sb.append(d);
            }
        } else if (v instanceof Number) {
            sb.append(v.toString());
        } else {
            quote(sb, String.valueOf(v));
        }
    }

    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }
}
