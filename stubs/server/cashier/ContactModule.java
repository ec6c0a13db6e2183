/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * ContactModule: what CustomerModule and SupplierModule share; the app treats both the same way
 * with the prefix "customer" or "supplier":
 *   <p>/<p>_list/    last_count                     -> <p>s (20 a page, by name)
 *   <p>/<p>_search/  last_count, search             -> <p>s (name, code, phone or company)
 *   <p>/<p>_save/    <p>_realname, _code, _email, _company, _phone, _address1.._address5
 *                                                   -> <p> (only on success), message, status
 *   <p>/<p>_update/  <p>_uxid + the same fields      -> <p>, message, status
 *   <p>/<p>_delete/  <p>_uxid                        -> message, status
 */
package cashier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class ContactModule extends Module {
    static final int PAGE = 20;
    static final String[] FIELDS = {
        "realname", "code", "email", "company", "phone",
        "address1", "address2", "address3", "address4", "address5"
    };

    private final String prefix;
    private final String label;
    private final Map<String, Json.Obj> contacts = new LinkedHashMap<>();
    private int nextId = 1;

    protected ContactModule(CashierServer server, String prefix, String label) {
        super(server);
        this.prefix = prefix;
        this.label = label;
    }

    @Override
    void routes(Map<String, Route> routes) {
        String p = prefix + "/" + prefix;
        routes.put(p + "_list/", r -> page(r, ""));
        routes.put(p + "_search/", r -> page(r, r.param("search").trim()));
        routes.put(p + "_save/", r -> save(r, null));
        routes.put(p + "_update/", r -> {
            Json.Obj c = contacts.get(r.param(prefix + "_uxid"));
            if (c == null) {
                return error(label + " tidak ditemukan");
            }
            return save(r, c);
        });
        routes.put(p + "_delete/", r -> {
            Json.Obj c = contacts.remove(r.param(prefix + "_uxid"));
            if (c == null) {
                return error(label + " tidak ditemukan");
            }
            return ok(label + " " + c.str(prefix + "_realname") + " telah dihapus");
        });
    }

    private String page(Request r, String search) {
        String s = search.toLowerCase(Locale.ROOT);
        List<Json.Obj> found = new ArrayList<>();
        for (Json.Obj c : contacts.values()) {
            if (s.isEmpty() || matches(c, s)) {
                found.add(c);
            }
        }
        found.sort(Comparator.comparing((Json.Obj c) -> c.str(prefix + "_realname").toLowerCase(Locale.ROOT))
                .thenComparing(c -> c.str(prefix + "_id")));
        int from = Math.min(r.count("last_count"), found.size());
        int to = Math.min(from + PAGE, found.size());
        return Json.obj().put(prefix + "s", Json.strArr(found.subList(from, to))).toString();
    }

    private boolean matches(Json.Obj c, String s) {
        for (String f : new String[] {"realname", "code", "phone", "company"}) {
            if (c.str(prefix + "_" + f).toLowerCase(Locale.ROOT).contains(s)) {
                return true;
            }
        }
        return false;
    }

    private String save(Request r, Json.Obj existing) {
        String realname = r.param(prefix + "_realname").trim();
        String code = r.param(prefix + "_code").trim();
        if (realname.isEmpty()) {
            return error("Nama " + label.toLowerCase(Locale.ROOT) + " harus diisi");
        }
        if (code.isEmpty()) {
            return error("Kode " + label.toLowerCase(Locale.ROOT) + " harus diisi");
        }
        for (Json.Obj c : contacts.values()) {
            if (c != existing && c.str(prefix + "_code").equalsIgnoreCase(code)) {
                return error("Kode " + code + " sudah dipakai " + label.toLowerCase(Locale.ROOT) + " "
                        + c.str(prefix + "_realname"));
            }
        }
        Json.Obj c = existing;
        if (c == null) {
            c = Json.obj()
                    .put(prefix + "_id", String.valueOf(nextId++))
                    .put(prefix + "_uxid", CashierServer.newUxid());
        }
        for (String f : FIELDS) {
            c.put(prefix + "_" + f, r.param(prefix + "_" + f).trim());
        }
        c.put(prefix + "_timestamp", CashierServer.now());
        contacts.put(c.str(prefix + "_uxid"), c);
        return status("OK", label + " " + realname + (existing == null ? " tersimpan" : " diperbarui"))
                .put(prefix, c.toString())
                .toString();
    }

    /** The contact with this uxid (a copy), or null. */
    public Json.Obj find(String uxid) {
        Json.Obj c = uxid == null ? null : contacts.get(uxid);
        return c == null ? null : c.copy();
    }

    /** Every contact (copies), in the order they were entered. */
    public List<Json.Obj> all() {
        List<Json.Obj> list = new ArrayList<>();
        for (Json.Obj c : contacts.values()) {
            list.add(c.copy());
        }
        return list;
    }
}
