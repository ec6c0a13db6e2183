/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * CashflowModule: the paths cashflow/*. Cashboxes ("cashboxs") and the
 * cash movements on them ("cashflows"). The default cashbox comes from the settings
 * (cashbox.default.name / cashbox.default.uxid) and cannot be deleted. Every movement is one IN
 * or one OUT of a value on one cashbox; the in, out and balance totals of the list are summed from
 * the movements. A transfer is an OUT of the first cashbox and an IN of the second. A repeated
 * cashflow_token answers the first reply again without a second movement.
 * Other modules (sales, purchases, hutang, piutang) record their cash with addMovement(...).
 */
package cashier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CashflowModule extends Module implements AccountModule.Figures {

    /** Rows per page of the paged lists. */
    static final int PAGE = 20;

    private static final class Cashbox {
        String id;
        String uxid;
        String name;
        boolean isDefault;
    }

    private static final class Cashflow {
        String id;
        String uxid;
        String type;
        String flow;
        String cashboxUxid;
        String cashboxName;
        String operator;
        String detail;
        String referenceUxid;
        double value;
        int timestamp;
    }

    private final List<Cashbox> cashboxes = new ArrayList<>();
    private final List<Cashflow> cashflows = new ArrayList<>();
    /** Reply already given for a token, by path + token. */
    private final Map<String, String> tokens = new HashMap<>();
    private int cashboxSeq = 0;
    private int cashflowSeq = 0;

    CashflowModule(CashierServer server) {
        super(server);
        Cashbox c = new Cashbox();
        c.id = String.valueOf(++cashboxSeq);
        c.uxid = server.setting("cashbox.default.uxid", "CASHBOX-DEFAULT");
        c.name = server.setting("cashbox.default.name", "Kas Toko");
        c.isDefault = true;
        cashboxes.add(c);
    }

    @Override
    void routes(Map<String, Route> routes) {
        routes.put("cashflow/cashbox_list/", this::cashboxList);
        routes.put("cashflow/cashbox_save/", this::cashboxSave);
        routes.put("cashflow/cashbox_update/", this::cashboxUpdate);
        routes.put("cashflow/cashbox_delete/", this::cashboxDelete);
        routes.put("cashflow/cashflow_list/", this::cashflowList);
        routes.put("cashflow/cashflow_delete/", this::cashflowDelete);
        routes.put("cashflow/cashin_save/", r -> movementSave(r, "cashflow/cashin_save/", "CASH_IN", "IN"));
        routes.put("cashflow/cashout_save/", r -> movementSave(r, "cashflow/cashout_save/", "CASH_OUT", "OUT"));
        routes.put("cashflow/cashshipping_save/", r -> movementSave(r, "cashflow/cashshipping_save/", "CASH_SHIPPING", "OUT"));
        routes.put("cashflow/cashflow_add_save/", r -> movementSave(r, "cashflow/cashflow_add_save/", "CASHFLOW_ADD", "IN"));
        routes.put("cashflow/cashflow_reduce_save/", r -> movementSave(r, "cashflow/cashflow_reduce_save/", "CASHFLOW_REDUCE", "OUT"));
        routes.put("cashflow/cashflow_transfer_save/", this::transferSave);
    }

    // ---- for other modules -------------------------------------------------------------------

    /** The uxid of the default cashbox. */
    public synchronized String defaultCashboxUxid() {
        for (Cashbox c : cashboxes) {
            if (c.isDefault) {
                return c.uxid;
            }
        }
        return cashboxes.isEmpty() ? "" : cashboxes.get(0).uxid;
    }

    /** True when a cashbox with this uxid exists. */
    public synchronized boolean cashboxExists(String cashboxUxid) {
        return find(cashboxUxid) != null;
    }

    /** The cashbox's name, "" when there is no such cashbox. */
    public synchronized String cashboxName(String cashboxUxid) {
        Cashbox c = find(cashboxUxid);
        return c == null ? "" : c.name;
    }

    /**
     * Records one cash movement and returns its uxid (null when value is not above 0: nothing is
     * recorded). flow is "IN" or "OUT"; an unknown or empty cashbox uxid books on the default
     * cashbox. type is shown to the app as cashflow_type ("SELL", "RSELL", "BUY", "RBUY" let the
     * app open the transaction referenceUxid); operator is the username; date in seconds.
     */
    public synchronized String addMovement(String cashboxUxid, String flow, double value, String detail, int date,
            String operator, String type, String referenceUxid) {
        if (!(value > 0)) {
            return null;
        }
        Cashbox c = find(cashboxUxid);
        if (c == null) {
            c = find(defaultCashboxUxid());
        }
        Cashflow f = new Cashflow();
        f.id = String.valueOf(++cashflowSeq);
        f.uxid = CashierServer.newUxid();
        f.type = type == null ? "OTHER" : type;
        f.flow = "IN".equals(flow) ? "IN" : "OUT";
        f.cashboxUxid = c.uxid;
        f.cashboxName = c.name;
        f.operator = operator == null ? "" : operator;
        f.detail = detail == null ? "" : detail;
        f.referenceUxid = referenceUxid == null ? "" : referenceUxid;
        f.value = value;
        f.timestamp = date > 0 ? date : CashierServer.now();
        cashflows.add(f);
        return f.uxid;
    }

    /** Removes one movement by its uxid; true when it was there. */
    public synchronized boolean removeMovement(String cashflowUxid) {
        return cashflows.removeIf(f -> f.uxid.equals(cashflowUxid));
    }

    /** Removes every movement whose reference is referenceUxid (e.g. a deleted transaction); the count removed. */
    public synchronized int removeByReference(String referenceUxid) {
        if (referenceUxid == null || referenceUxid.isEmpty()) {
            return 0;
        }
        int before = cashflows.size();
        cashflows.removeIf(f -> f.referenceUxid.equals(referenceUxid));
        return before - cashflows.size();
    }

    /** Every movement as the app's Cashflow JSON (cashflow_*), oldest first. */
    public synchronized List<Json.Obj> movements() {
        List<Json.Obj> list = new ArrayList<>();
        for (Cashflow f : cashflows) {
            list.add(json(f));
        }
        return list;
    }

    /** Each movement for the home figures (report/report_welcome). */
    @Override
    public synchronized void cashMoves(List<AccountModule.Move> moves) {
        for (Cashflow f : cashflows) {
            boolean in = "IN".equals(f.flow);
            moves.add(new AccountModule.Move(f.operator, in ? f.value : 0, in ? 0 : f.value, f.timestamp));
        }
    }

    // ---- paths -------------------------------------------------------------------------------

    /** GET; with last_count one page, without it every cashbox (the payment and cash forms). */
    private synchronized String cashboxList(Request r) {
        List<Json.Obj> rows = new ArrayList<>();
        int from = r.has("last_count") ? r.count("last_count") : 0;
        int to = r.has("last_count") ? from + PAGE : Integer.MAX_VALUE;
        for (int i = from; i < cashboxes.size() && i < to; i++) {
            rows.add(json(cashboxes.get(i)));
        }
        return Json.obj().put("cashboxs", Json.strArr(rows)).toString();
    }

    private synchronized String cashboxSave(Request r) {
        String name = r.param("cashbox_name").trim();
        if (name.isEmpty()) {
            return error("Nama cashbox harus diisi");
        }
        Cashbox c = new Cashbox();
        c.id = String.valueOf(++cashboxSeq);
        c.uxid = CashierServer.newUxid();
        c.name = name;
        c.isDefault = false;
        cashboxes.add(c);
        return ok("Cashbox " + name + " tersimpan");
    }

    private synchronized String cashboxUpdate(Request r) {
        Cashbox c = find(r.param("cashbox_uxid"));
        if (c == null) {
            return error("Cashbox tidak ditemukan");
        }
        String name = r.param("cashbox_name").trim();
        if (name.isEmpty()) {
            return error("Nama cashbox harus diisi");
        }
        c.name = name;
        return ok("Cashbox " + name + " tersimpan");
    }

    private synchronized String cashboxDelete(Request r) {
        Cashbox c = find(r.param("cashbox_uxid"));
        if (c == null) {
            return error("Cashbox tidak ditemukan");
        }
        if (c.isDefault) {
            return error("Cashbox utama tidak dapat dihapus");
        }
        cashboxes.remove(c);
        return ok("Cashbox " + c.name + " terhapus");
    }

    /** POST; last_count and an optional cashbox_uxid filter; newest first, totals over the whole filter. */
    private synchronized String cashflowList(Request r) {
        String cashboxUxid = r.param("cashbox_uxid").trim();
        List<Cashflow> match = new ArrayList<>();
        double in = 0;
        double out = 0;
        for (Cashflow f : cashflows) {
            if (cashboxUxid.isEmpty() || f.cashboxUxid.equals(cashboxUxid)) {
                match.add(f);
                if ("IN".equals(f.flow)) {
                    in += f.value;
                } else {
                    out += f.value;
                }
            }
        }
        match.sort((a, b) -> a.timestamp != b.timestamp
                ? Integer.compare(b.timestamp, a.timestamp)
                : Integer.compare(Integer.parseInt(b.id), Integer.parseInt(a.id)));
        int from = r.count("last_count");
        List<Json.Obj> rows = new ArrayList<>();
        for (int i = from; i < match.size() && i < from + PAGE; i++) {
            rows.add(json(match.get(i)));
        }
        return Json.obj()
                .put("cashflows", Json.strArr(rows))
                .put("cashflow_in", in)
                .put("cashflow_out", out)
                .put("cashflow_balance", in - out)
                .toString();
    }

    /** Deletes one movement; both halves of a transfer go together. */
    private synchronized String cashflowDelete(Request r) {
        Cashflow f = findFlow(r.param("cashflow_uxid"));
        if (f == null) {
            return error("Arus uang tidak ditemukan");
        }
        if ("TRANSFER".equals(f.type) && !f.referenceUxid.isEmpty()) {
            String ref = f.referenceUxid;
            cashflows.removeIf(x -> "TRANSFER".equals(x.type) && x.referenceUxid.equals(ref));
        } else {
            cashflows.remove(f);
        }
        return ok("Arus uang terhapus");
    }

    /** The five one-cashbox forms: cashflow_date, cashflow_cashbox_uxid, cashflow_detail, cashflow_value, cashflow_token. */
    private synchronized String movementSave(Request r, String path, String type, String flow) {
        String key = path + r.param("cashflow_token");
        if (!r.param("cashflow_token").isEmpty() && tokens.containsKey(key)) {
            return tokens.get(key);
        }
        Cashbox c = find(r.param("cashflow_cashbox_uxid"));
        if (c == null) {
            return error("Cashbox tidak ditemukan");
        }
        double value = r.num("cashflow_value");
        if (!(value > 0)) {
            return error("Nilai harus lebih dari 0");
        }
        addMovement(c.uxid, flow, value, r.param("cashflow_detail").trim(),
                CashierServer.parseDate(r.param("cashflow_date")), r.device().operator, type, "");
        String reply = ok("Arus uang tersimpan");
        if (!r.param("cashflow_token").isEmpty()) {
            tokens.put(key, reply);
        }
        return reply;
    }

    /** cashflow_cashbox1_uxid (from) and cashflow_cashbox2_uxid (to): an OUT of the first and an IN of the second. */
    private synchronized String transferSave(Request r) {
        String key = "cashflow/cashflow_transfer_save/" + r.param("cashflow_token");
        if (!r.param("cashflow_token").isEmpty() && tokens.containsKey(key)) {
            return tokens.get(key);
        }
        Cashbox from = find(r.param("cashflow_cashbox1_uxid"));
        Cashbox to = find(r.param("cashflow_cashbox2_uxid"));
        if (from == null || to == null) {
            return error("Cashbox tidak ditemukan");
        }
        if (from == to) {
            return error("Cashbox asal dan tujuan tidak boleh sama");
        }
        double value = r.num("cashflow_value");
        if (!(value > 0)) {
            return error("Nilai harus lebih dari 0");
        }
        int date = CashierServer.parseDate(r.param("cashflow_date"));
        String detail = r.param("cashflow_detail").trim();
        String ref = CashierServer.newUxid();
        String operator = r.device().operator;
        addMovement(from.uxid, "OUT", value, detail, date, operator, "TRANSFER", ref);
        addMovement(to.uxid, "IN", value, detail, date, operator, "TRANSFER", ref);
        String reply = ok("Pemindahan saldo tersimpan");
        if (!r.param("cashflow_token").isEmpty()) {
            tokens.put(key, reply);
        }
        return reply;
    }

    // ---- helpers -----------------------------------------------------------------------------

    private Cashbox find(String uxid) {
        if (uxid == null) {
            return null;
        }
        for (Cashbox c : cashboxes) {
            if (c.uxid.equals(uxid)) {
                return c;
            }
        }
        return null;
    }

    private Cashflow findFlow(String uxid) {
        for (Cashflow f : cashflows) {
            if (f.uxid.equals(uxid)) {
                return f;
            }
        }
        return null;
    }

    /** uxid, username, realname of an operator (from AccountModule). */
    private Json.Obj operatorInfo(String username) {
        AccountModule a = server.module(AccountModule.class);
        return a == null ? Json.obj() : a.operatorInfo(username);
    }

    private static Json.Obj json(Cashbox c) {
        return Json.obj()
                .put("cashbox_id", c.id)
                .put("cashbox_uxid", c.uxid)
                .put("cashbox_name", c.name)
                .put("cashbox_default", c.isDefault ? "1" : "0");
    }

    private Json.Obj json(Cashflow f) {
        Cashbox c = find(f.cashboxUxid);
        boolean in = "IN".equals(f.flow);
        Json.Obj op = operatorInfo(f.operator);
        Json.Obj o = Json.obj()
                .put("cashflow_id", f.id)
                .put("cashflow_uxid", f.uxid)
                .put("cashflow_type", f.type)
                .put("cashflow_flow", f.flow)
                .put("cashflow_cashbox_uxid", f.cashboxUxid)
                .put("cashflow_cashbox_name", c == null ? f.cashboxName : c.name)
                .put("cashflow_operator_uxid", op.str("uxid"))
                .put("cashflow_operator_username", f.operator)
                .put("cashflow_operator_realname", op.str("realname"))
                .put("cashflow_detail", f.detail)
                .put("cashflow_reference_uxid", f.referenceUxid)
                .put("cashflow_in", in ? f.value : 0.0)
                .put("cashflow_out", in ? 0.0 : f.value)
                .put("cashflow_value", f.value);
        CashierServer.putDate(o, "cashflow", f.timestamp);
        o.put("cashflow_timestamp", f.timestamp);
        return o;
    }
}
