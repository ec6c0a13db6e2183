/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * AccountModule: the operator accounts and the store profile from the settings, the login of each
 * device (kept per client address, the app sends no cookie), and the home figures.
 *   account/operator_login/  username, password, remember -> login_detail (LoginDetail JSON text
 *                            or "false"), message, status
 *   account/account_detail/  -> login_detail of the operator logged in on this device, or "false"
 *   account/login_check/     -> status "ON" / "OFF"
 *   account/logout/          -> status "OK"
 *   account/account_update/  account_realname (store owner), account_store_name/company/phone/
 *                            address, account_struk_footnote, account_store_markup -> login_detail
 *   report/report_welcome/   -> report_operator_cashflows (today's cash in/out per operator),
 *                            report_sell_chart_objs ({"day","value"} per day of this month)
 *
 * The home figures are summed over what the other modules hold: a module that keeps cash moves
 * or finished sales implements AccountModule.Figures and lists them; nothing listed gives zeros.
 */
package cashier;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AccountModule extends Module {

    /** Every rights flag LoginDetail reads (login_rights_*). */
    static final String[] RIGHTS = {
        "sell", "rsell", "buy", "rbuy", "cashin", "cashout", "product", "stock", "customer",
        "supplier", "operator", "edit", "delete", "hutang", "piutang", "cashflow", "report",
        "sell_price_edit", "date_edit", "discount", "price_level"
    };

    /** Store profile keys (login_store_<key>) and their settings (store.<key>). */
    static final String[] STORE = {
        "email", "category", "type", "owner", "name", "company", "phone", "address", "address1",
        "address2", "address3", "address4", "address5", "info", "footnote"
    };

    /** One money or sales move for the home figures. */
    public static final class Move {
        public final String operator;
        public final double in;
        public final double out;
        public final int timestamp;

        public Move(String operatorUsername, double in, double out, int timestamp) {
            this.operator = operatorUsername == null ? "" : operatorUsername;
            this.in = in;
            this.out = out;
            this.timestamp = timestamp;
        }
    }

    /** Implemented by modules whose data feeds report/report_welcome. */
    public interface Figures {
        /** Adds each cash move (money into or out of a cashbox) with its operator's username. */
        default void cashMoves(List<Move> moves) {
        }

        /** Adds each finished sale as in = its total (a sales return as out = its total). */
        default void sales(List<Move> sales) {
        }
    }

    private final Map<String, Json.Obj> operators = new LinkedHashMap<>();
    private final Json.Obj store = Json.obj();
    private double storeMarkup;
    private int storeStockAlert;

    public AccountModule(CashierServer server) {
        super(server);
        for (String name : server.setting("operators", "").split(",")) {
            String u = name.trim();
            if (u.isEmpty()) {
                continue;
            }
            String p = "operator." + u + ".";
            Json.Obj o = Json.obj()
                    .put("username", u)
                    .put("password", server.setting(p + "password", ""))
                    .put("realname", server.setting(p + "realname", u))
                    .put("uxid", server.setting(p + "uxid", "OPR-" + u.toUpperCase()))
                    .put("type", server.setting(p + "type", "OPERATOR"));
            for (String right : RIGHTS) {
                o.put("rights_" + right, server.setting(p + "rights_" + right, "0"));
            }
            operators.put(u.toLowerCase(), o);
        }
        for (String key : STORE) {
            store.put(key, server.setting("store." + key, ""));
        }
        storeMarkup = Request.number(server.setting("store.markup", "0"));
        storeStockAlert = (int) Request.number(server.setting("store.stock_alert", "0"));
    }

    @Override
    void routes(Map<String, Route> routes) {
        routes.put("account/operator_login/", this::operatorLogin);
        routes.put("account/account_detail/", r -> {
            Json.Obj detail = loginDetail(r.device().operator);
            return Json.obj()
                    .put("status", detail == null ? "OFF" : "OK")
                    .put("login_detail", detail == null ? "false" : detail.toString())
                    .toString();
        });
        routes.put("account/login_check/", r -> {
            boolean on = loginDetail(r.device().operator) != null;
            return Json.obj().put("status", on ? "ON" : "OFF").toString();
        });
        routes.put("account/logout/", r -> {
            r.device().operator = null;
            return ok("Logout berhasil");
        });
        routes.put("account/account_update/", this::accountUpdate);
        routes.put("report/report_welcome/", this::reportWelcome);
    }

    private String operatorLogin(Request r) {
        String username = r.param("username").trim();
        String password = r.param("password").trim();
        if (username.isEmpty() || password.isEmpty()) {
            return status("ERROR", "Username dan password harus diisi").put("login_detail", "false").toString();
        }
        Json.Obj op = operators.get(username.toLowerCase());
        if (op == null || !op.str("password").equals(password)) {
            return status("ERROR", "Username atau password salah").put("login_detail", "false").toString();
        }
        r.device().operator = op.str("username");
        return status("OK", "Selamat datang, " + op.str("realname"))
                .put("login_detail", loginDetail(op.str("username")).toString())
                .toString();
    }

    private String accountUpdate(Request r) {
        if (loginDetail(r.device().operator) == null) {
            return status("ERROR", "Silahkan login terlebih dahulu").put("login_detail", "false").toString();
        }
        String name = r.param("account_store_name").trim();
        if (name.isEmpty()) {
            return error("Nama toko harus diisi");
        }
        store.put("owner", r.param("account_realname").trim());
        store.put("name", name);
        store.put("company", r.param("account_store_company").trim());
        store.put("phone", r.param("account_store_phone").trim());
        store.put("address", r.param("account_store_address").trim());
        store.put("footnote", r.param("account_struk_footnote").trim());
        storeMarkup = r.num("account_store_markup");
        return status("OK", "Pengaturan toko tersimpan")
                .put("login_detail", loginDetail(r.device().operator).toString())
                .toString();
    }

    private String reportWelcome(Request r) {
        int dayStart = (int) LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        int dayEnd = dayStart + 86400;

        List<Move> cash = new ArrayList<>();
        List<Move> sales = new ArrayList<>();
        for (Module m : server.modules()) {
            if (m instanceof Figures) {
                ((Figures) m).cashMoves(cash);
                ((Figures) m).sales(sales);
            }
        }

        // one row per operator: today's money in and out and the difference
        Map<String, double[]> perOperator = new LinkedHashMap<>();
        for (Json.Obj op : operators.values()) {
            perOperator.put(op.str("username"), new double[2]);
        }
        for (Move mv : cash) {
            if (mv.timestamp < dayStart || mv.timestamp >= dayEnd) {
                continue;
            }
            double[] sum = perOperator.computeIfAbsent(mv.operator, k -> new double[2]);
            sum[0] += mv.in;
            sum[1] += mv.out;
        }
        List<Json.Obj> rows = new ArrayList<>();
        for (Map.Entry<String, double[]> e : perOperator.entrySet()) {
            Json.Obj op = operators.get(e.getKey().toLowerCase());
            double in = e.getValue()[0];
            double out = e.getValue()[1];
            Json.Obj row = Json.obj()
                    .put("cashflow_uxid", "OPERATOR-" + e.getKey())
                    .put("cashflow_type", "OPERATOR")
                    .put("cashflow_operator_uxid", op == null ? "" : op.str("uxid"))
                    .put("cashflow_operator_username", e.getKey())
                    .put("cashflow_operator_realname", op == null ? e.getKey() : op.str("realname"))
                    .put("cashflow_in", in)
                    .put("cashflow_out", out)
                    .put("cashflow_value", in - out)
                    .put("cashflow_timestamp", dayStart);
            CashierServer.putDate(row, "cashflow", dayStart);
            rows.add(row);
        }

        // sales per day of the current month, day 1 up to today
        LocalDate today = LocalDate.now();
        LocalDate first = today.withDayOfMonth(1);
        double[] perDay = new double[today.getDayOfMonth()];
        int monthStart = (int) first.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        for (Move mv : sales) {
            if (mv.timestamp < monthStart || mv.timestamp >= dayEnd) {
                continue;
            }
            LocalDate d = java.time.Instant.ofEpochSecond(mv.timestamp).atZone(ZoneId.systemDefault()).toLocalDate();
            perDay[d.getDayOfMonth() - 1] += mv.in - mv.out;
        }
        Json.Arr chart = Json.arr();
        for (int i = 0; i < perDay.length; i++) {
            chart.add(Json.obj().put("day", String.format("%02d", i + 1)).put("value", perDay[i]).toString());
        }

        return Json.obj()
                .put("status", "OK")
                .put("report_operator_cashflows", Json.strArr(rows))
                .put("report_sell_chart_objs", chart.toString())
                .toString();
    }

    // ---- what other modules use ----------------------------------------------------------------

    /** The LoginDetail object (login_* keys) of an operator, or null when there is none. */
    public Json.Obj loginDetail(String username) {
        Json.Obj op = username == null ? null : operators.get(username.toLowerCase());
        if (op == null) {
            return null;
        }
        Json.Obj d = Json.obj()
                .put("login_operator_uxid", op.str("uxid"))
                .put("login_operator_username", op.str("username"))
                .put("login_operator_realname", op.str("realname"));
        for (String key : STORE) {
            d.put("login_store_" + key, store.str(key));
        }
        d.put("login_store_markup", storeMarkup);
        d.put("login_store_stock_alert", storeStockAlert);
        for (String right : RIGHTS) {
            d.put("login_rights_" + right, op.str("rights_" + right));
        }
        d.put("login_type", op.str("type"));
        return d;
    }

    /**
     * The operator logged in on the caller's device: keys uxid, username, realname (all "" when
     * nobody is logged in there).
     */
    public Json.Obj operator(Request r) {
        return operatorInfo(r.device().operator);
    }

    /** An operator's uxid, username and realname ("" each when unknown). */
    public Json.Obj operatorInfo(String username) {
        Json.Obj op = username == null ? null : operators.get(username.toLowerCase());
        return Json.obj()
                .put("uxid", op == null ? "" : op.str("uxid"))
                .put("username", op == null ? "" : op.str("username"))
                .put("realname", op == null ? "" : op.str("realname"));
    }

    /** A store profile value (name, owner, phone, address, ...). */
    public String store(String key) {
        return store.str(key);
    }

    /** The store's stock alert level. */
    public int stockAlert() {
        return storeStockAlert;
    }
}
