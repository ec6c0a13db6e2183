/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * HutangModule: the paths hutang/* (protocol.md section 8), the shop's payables to a supplier.
 * A hutang has a value (nilai), its payments (bayar) and the balance (saldo = nilai less the
 * payments); it starts on hutang_date_start and falls due hutang_tempo_day days later. The app
 * shows "LUNAS" itself once hutang_saldo is 0. A hutang entered in the app brings money into the
 * chosen cashbox (cash IN); each payment takes it out again (cash OUT); deleting a payment takes
 * its cash movement back and restores the balance. A hutang made by a purchase on credit
 * (createHutang, type "BUY", reference = the transaction) moves no cash itself. A repeated
 * hutang_token / bayar_token answers again without a second record.
 */
package cashier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class HutangModule extends Module {

    static final int PAGE = 20;
    static final double CENT = 0.005;

    private static final class Hutang {
        String id;
        String uxid;
        String operator;
        String supplierUxid;
        String supplierRealname;
        String detail;
        String type;
        String referenceUxid;
        double nilai;
        int timeStart;
        int timeExpired;
        String cashflowUxid;
        final List<Bayar> bayars = new ArrayList<>();

        double bayar() {
            double b = 0;
            for (Bayar x : bayars) {
                b += x.nilai;
            }
            return b;
        }

        double saldo() {
            return nilai - bayar();
        }
    }

    private static final class Bayar {
        String id;
        String uxid;
        String hutangUxid;
        String operator;
        double nilai;
        int timestamp;
        String cashflowUxid;
    }

    private final List<Hutang> hutangs = new ArrayList<>();
    /** hutang_save: the reply given for a token; bayar_save: the hutang uxid paid with a token. */
    private final Map<String, String> saveTokens = new HashMap<>();
    private final Map<String, String> bayarTokens = new HashMap<>();
    private int hutangSeq = 0;
    private int bayarSeq = 0;

    HutangModule(CashierServer server) {
        super(server);
    }

    @Override
    void routes(Map<String, Route> routes) {
        routes.put("hutang/hutang_list/", this::hutangList);
        routes.put("hutang/hutang_save/", this::hutangSave);
        routes.put("hutang/hutang_delete/", this::hutangDelete);
        routes.put("hutang/bayar_save/", this::bayarSave);
        routes.put("hutang/bayar_list/", this::bayarList);
        routes.put("hutang/bayar_delete/", this::bayarDelete);
    }

    // ---- for other modules -------------------------------------------------------------------

    /**
     * A hutang made by a transaction on credit (the unpaid rest): type "BUY" with referenceUxid =
     * the transaction, which the app opens from the hutang list; without a reference the type is
     * "HUTANG". dateStart in seconds, due tempoDays later; operator is the username. It moves no cash
     * (the rest never passed through a cashbox; cashboxUxid is not used). Returns the hutang uxid,
     * or "" when nilai is not above 0 (nothing made).
     */
    public synchronized String createHutang(String supplierUxid, double nilai, int tempoDays, int dateStart,
            String detail, String cashboxUxid, String operator, String referenceUxid) {
        if (!(nilai > 0)) {
            return "";
        }
        Json.Obj s = supplier(supplierUxid);
        boolean ref = referenceUxid != null && !referenceUxid.isEmpty();
        return add(supplierUxid, s == null ? "" : s.str("supplier_realname"), nilai, tempoDays, dateStart,
                detail, ref ? "BUY" : "HUTANG", referenceUxid, operator).uxid;
    }

    /** Deletes a hutang with its payments and all their cash movements; true when it was there. */
    public synchronized boolean remove(String hutangUxid) {
        Hutang h = find(hutangUxid);
        if (h == null) {
            return false;
        }
        remove(h);
        return true;
    }

    // ---- paths -------------------------------------------------------------------------------

    /** last_count and an optional supplier_uxid; newest first; total_saldo over the whole filter. */
    private synchronized String hutangList(Request r) {
        List<Hutang> match = filter(r.param("supplier_uxid").trim());
        match.sort((a, b) -> a.timeStart != b.timeStart
                ? Integer.compare(b.timeStart, a.timeStart)
                : Integer.compare(Integer.parseInt(b.id), Integer.parseInt(a.id)));
        double total = 0;
        for (Hutang h : match) {
            total += h.saldo();
        }
        int from = r.count("last_count");
        List<Json.Obj> rows = new ArrayList<>();
        for (int i = from; i < match.size() && i < from + PAGE; i++) {
            rows.add(json(match.get(i)));
        }
        return Json.obj().put("hutangs", Json.strArr(rows)).put("total_saldo", total).toString();
    }

    /** hutang_date_start, hutang_tempo_day, hutang_nilai, hutang_detail, hutang_cashbox_uxid, hutang_supplier_uxid, hutang_token. */
    private synchronized String hutangSave(Request r) {
        String token = r.param("hutang_token");
        if (!token.isEmpty() && saveTokens.containsKey(token)) {
            return saveTokens.get(token);
        }
        Json.Obj s = supplier(r.param("hutang_supplier_uxid"));
        if (s == null) {
            return error("Supplier tidak ditemukan");
        }
        double nilai = r.num("hutang_nilai");
        if (!(nilai > 0)) {
            return error("Nilai hutang harus lebih dari 0");
        }
        CashflowModule cash = server.module(CashflowModule.class);
        String cashbox = r.param("hutang_cashbox_uxid");
        if (cash == null || !cash.cashboxExists(cashbox)) {
            return error("Cashbox tidak ditemukan");
        }
        int start = CashierServer.parseDate(r.param("hutang_date_start"));
        String detail = r.param("hutang_detail").trim();
        String operator = r.device().operator;
        Hutang h = add(s.str("supplier_uxid"), s.str("supplier_realname"), nilai, r.count("hutang_tempo_day"),
                start, detail, "HUTANG", "", operator);
        h.cashflowUxid = cash.addMovement(cashbox, "IN", nilai, detail, start, operator, "HUTANG", h.uxid);
        String reply = ok("Hutang " + s.str("supplier_realname") + " tersimpan");
        if (!token.isEmpty()) {
            saveTokens.put(token, reply);
        }
        return reply;
    }

    private synchronized String hutangDelete(Request r) {
        Hutang h = find(r.param("hutang_uxid"));
        if (h == null) {
            return error("Hutang tidak ditemukan");
        }
        remove(h);
        return ok("Hutang terhapus");
    }

    /** bayar_date, bayar_hutang_uxid, bayar_nilai, bayar_cashbox_uxid, bayar_token -> hutang (only on success), message. */
    private synchronized String bayarSave(Request r) {
        String token = r.param("bayar_token");
        if (!token.isEmpty() && bayarTokens.containsKey(token)) {
            Hutang paid = find(bayarTokens.get(token));
            if (paid != null) {
                return status("OK", "Pembayaran hutang tersimpan").put("hutang", json(paid).toString()).toString();
            }
        }
        Hutang h = find(r.param("bayar_hutang_uxid"));
        if (h == null) {
            return error("Hutang tidak ditemukan");
        }
        double nilai = r.num("bayar_nilai");
        if (!(nilai > 0)) {
            return error("Nilai pembayaran harus lebih dari 0");
        }
        if (nilai > h.saldo() + CENT) {
            return error("Nilai pembayaran melebihi sisa hutang");
        }
        CashflowModule cash = server.module(CashflowModule.class);
        String cashbox = r.param("bayar_cashbox_uxid");
        if (cash == null || !cash.cashboxExists(cashbox)) {
            return error("Cashbox tidak ditemukan");
        }
        pay(h, nilai, cashbox, CashierServer.parseDate(r.param("bayar_date")), r.device().operator);
        if (!token.isEmpty()) {
            bayarTokens.put(token, h.uxid);
        }
        return status("OK", "Pembayaran hutang tersimpan").put("hutang", json(h).toString()).toString();
    }

    /** hutang_uxid -> bayars, oldest first (not paged). */
    private synchronized String bayarList(Request r) {
        Hutang h = find(r.param("hutang_uxid"));
        List<Json.Obj> rows = new ArrayList<>();
        if (h != null) {
            List<Bayar> list = new ArrayList<>(h.bayars);
            list.sort((a, b) -> Integer.compare(a.timestamp, b.timestamp));
            for (Bayar b : list) {
                rows.add(json(b));
            }
        }
        return Json.obj().put("bayars", Json.strArr(rows)).toString();
    }

    /** bayar_uxid -> hutang (updated, only on success), message. */
    private synchronized String bayarDelete(Request r) {
        Hutang h = takeBayar(r.param("bayar_uxid"));
        if (h == null) {
            return error("Pembayaran tidak ditemukan");
        }
        return status("OK", "Pembayaran hutang terhapus").put("hutang", json(h).toString()).toString();
    }

    // ---- helpers -----------------------------------------------------------------------------

    private Hutang add(String supplierUxid, String supplierRealname, double nilai, int tempoDays, int dateStart,
            String detail, String type, String referenceUxid, String operator) {
        Hutang h = new Hutang();
        h.id = String.valueOf(++hutangSeq);
        h.uxid = CashierServer.newUxid();
        h.operator = operator == null ? "" : operator;
        h.supplierUxid = supplierUxid == null ? "" : supplierUxid;
        h.supplierRealname = supplierRealname == null ? "" : supplierRealname;
        h.detail = detail == null ? "" : detail;
        h.type = type == null ? "" : type;
        h.referenceUxid = referenceUxid == null ? "" : referenceUxid;
        h.nilai = nilai;
        h.timeStart = dateStart > 0 ? dateStart : CashierServer.now();
        h.timeExpired = h.timeStart + Math.max(0, tempoDays) * 86400;
        hutangs.add(h);
        return h;
    }

    private Bayar pay(Hutang h, double nilai, String cashboxUxid, int date, String operator) {
        Bayar b = new Bayar();
        b.id = String.valueOf(++bayarSeq);
        b.uxid = CashierServer.newUxid();
        b.hutangUxid = h.uxid;
        b.operator = operator == null ? "" : operator;
        b.nilai = nilai;
        b.timestamp = date > 0 ? date : CashierServer.now();
        CashflowModule cash = server.module(CashflowModule.class);
        if (cashboxUxid != null && cash != null) {
            b.cashflowUxid = cash.addMovement(cashboxUxid, "OUT", nilai, "Bayar " + h.detail, b.timestamp,
                    b.operator, "HUTANG_BAYAR", h.uxid);
        }
        h.bayars.add(b);
        return b;
    }

    /** Removes a payment and its cash movement; the hutang it belonged to, or null. */
    private Hutang takeBayar(String bayarUxid) {
        for (Hutang h : hutangs) {
            for (Iterator<Bayar> it = h.bayars.iterator(); it.hasNext();) {
                Bayar b = it.next();
                if (b.uxid.equals(bayarUxid)) {
                    it.remove();
                    dropCash(b.cashflowUxid);
                    return h;
                }
            }
        }
        return null;
    }

    private void remove(Hutang h) {
        hutangs.remove(h);
        dropCash(h.cashflowUxid);
        for (Bayar b : h.bayars) {
            dropCash(b.cashflowUxid);
        }
    }

    private void dropCash(String cashflowUxid) {
        CashflowModule cash = server.module(CashflowModule.class);
        if (cash != null && cashflowUxid != null) {
            cash.removeMovement(cashflowUxid);
        }
    }

    private Hutang find(String uxid) {
        for (Hutang h : hutangs) {
            if (h.uxid.equals(uxid)) {
                return h;
            }
        }
        return null;
    }

    private List<Hutang> filter(String supplierUxid) {
        List<Hutang> list = new ArrayList<>();
        for (Hutang h : hutangs) {
            if (supplierUxid == null || supplierUxid.isEmpty() || h.supplierUxid.equals(supplierUxid)) {
                list.add(h);
            }
        }
        return list;
    }

    private Json.Obj supplier(String uxid) {
        SupplierModule s = server.module(SupplierModule.class);
        return s == null ? null : s.supplier(uxid);
    }

    private Json.Obj operatorInfo(String username) {
        AccountModule a = server.module(AccountModule.class);
        return a == null ? Json.obj() : a.operatorInfo(username);
    }

    private Json.Obj json(Hutang h) {
        Json.Obj s = supplier(h.supplierUxid);
        Json.Obj op = operatorInfo(h.operator);
        double bayar = h.bayar();
        double saldo = h.nilai - bayar;
        Json.Obj o = Json.obj()
                .put("hutang_id", h.id)
                .put("hutang_uxid", h.uxid)
                .put("hutang_operator_uxid", op.str("uxid"))
                .put("hutang_operator_username", h.operator)
                .put("hutang_operator_realname", op.str("realname"))
                .put("hutang_supplier_uxid", h.supplierUxid)
                .put("hutang_supplier_realname", s == null ? h.supplierRealname : s.str("supplier_realname"))
                .put("hutang_detail", h.detail)
                .put("hutang_type", h.type)
                .put("hutang_reference_uxid", h.referenceUxid)
                .put("hutang_nilai", h.nilai)
                .put("hutang_bayar", bayar)
                .put("hutang_saldo", Math.abs(saldo) < CENT ? 0.0 : saldo);
        CashierServer.putDate(o, "hutang", h.timeStart);
        o.map().remove("hutang_date");
        o.put("hutang_date_start", CashierServer.dateText(h.timeStart))
                .put("hutang_date_expired", CashierServer.dateText(h.timeExpired))
                .put("hutang_time_start", h.timeStart)
                .put("hutang_time_expired", h.timeExpired);
        return o;
    }

    private Json.Obj json(Bayar b) {
        Json.Obj op = operatorInfo(b.operator);
        Json.Obj o = Json.obj()
                .put("bayar_id", b.id)
                .put("bayar_uxid", b.uxid)
                .put("bayar_hutang_uxid", b.hutangUxid)
                .put("bayar_operator_uxid", op.str("uxid"))
                .put("bayar_operator_username", b.operator)
                .put("bayar_nilai", b.nilai);
        CashierServer.putDate(o, "bayar", b.timestamp);
        o.put("bayar_timestamp", b.timestamp);
        return o;
    }
}
