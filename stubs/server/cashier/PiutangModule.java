/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * PiutangModule: the paths piutang/* (protocol.md section 8), the receivables of a customer.
 * A piutang has a value (nilai), its payments (bayar) and the balance (saldo = nilai less the
 * payments); it starts on piutang_date_start and falls due piutang_tempo_day days later. The app
 * shows "LUNAS" itself once piutang_saldo is 0. A piutang entered in the app takes money out of the
 * chosen cashbox (cash OUT: lent to the customer); each payment brings it back (cash IN); deleting
 * a payment takes its cash movement back and restores the balance. A piutang made by a sale on
 * credit (createPiutang, type "SELL", reference = the transaction) moves no cash itself. A repeated
 * piutang_token / bayar_token answers again without a second record. open/saldo give
 * a customer's open receivables to the sale (total_piutang, sell/cart_add_piutang/).
 */
package cashier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PiutangModule extends Module {

    static final int PAGE = 20;
    static final double CENT = 0.005;

    private static final class Piutang {
        String id;
        String uxid;
        String operator;
        String customerUxid;
        String customerRealname;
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
        String piutangUxid;
        String operator;
        double nilai;
        int timestamp;
        String cashflowUxid;
    }

    private final List<Piutang> piutangs = new ArrayList<>();
    /** piutang_save: the reply given for a token; bayar_save: the piutang uxid paid with a token. */
    private final Map<String, String> saveTokens = new HashMap<>();
    private final Map<String, String> bayarTokens = new HashMap<>();
    private int piutangSeq = 0;
    private int bayarSeq = 0;

    PiutangModule(CashierServer server) {
        super(server);
    }

    @Override
    void routes(Map<String, Route> routes) {
        routes.put("piutang/piutang_list/", this::piutangList);
        routes.put("piutang/piutang_save/", this::piutangSave);
        routes.put("piutang/piutang_delete/", this::piutangDelete);
        routes.put("piutang/bayar_save/", this::bayarSave);
        routes.put("piutang/bayar_list/", this::bayarList);
        routes.put("piutang/bayar_delete/", this::bayarDelete);
    }

    // ---- for other modules -------------------------------------------------------------------

    /**
     * A piutang made by a transaction on credit (the unpaid rest): type "SELL" with referenceUxid =
     * the transaction, which the app opens from the piutang list; without a reference the type is
     * "PIUTANG". dateStart in seconds, due tempoDays later; operator is the username. It moves no cash
     * (the rest never passed through a cashbox; cashboxUxid is not used). Returns the piutang uxid,
     * or "" when nilai is not above 0 (nothing made).
     */
    public synchronized String createPiutang(String customerUxid, double nilai, int tempoDays, int dateStart,
            String detail, String cashboxUxid, String operator, String referenceUxid) {
        if (!(nilai > 0)) {
            return "";
        }
        Json.Obj s = customer(customerUxid);
        boolean ref = referenceUxid != null && !referenceUxid.isEmpty();
        return add(customerUxid, s == null ? "" : s.str("customer_realname"), nilai, tempoDays, dateStart,
                detail, ref ? "SELL" : "PIUTANG", referenceUxid, operator).uxid;
    }

    /** A customer's piutang with a balance left (every customer when customerUxid is null or empty), oldest first. */
    public synchronized List<Json.Obj> open(String customerUxid) {
        List<Json.Obj> list = new ArrayList<>();
        for (Piutang h : filter(customerUxid)) {
            if (h.saldo() > CENT) {
                list.add(json(h));
            }
        }
        list.sort((a, b) -> Integer.compare(a.integer("piutang_time_start"), b.integer("piutang_time_start")));
        return list;
    }

    /** The sum of the balances of a customer's piutang (all when customerUxid is null or empty). */
    public synchronized double saldo(String customerUxid) {
        double t = 0;
        for (Piutang h : filter(customerUxid)) {
            t += h.saldo();
        }
        return t;
    }

    /**
     * Pays nilai off a piutang (at most its balance) and returns the payment's uxid, or null when
     * there is no such piutang or nilai is not above 0 or more than the balance. With a cashboxUxid
     * (an unknown one books on the default cashbox) the payment is a cash IN; null moves no cash.
     */
    public synchronized String pay(String piutangUxid, double nilai, String cashboxUxid, int date, String operator) {
        Piutang h = find(piutangUxid);
        if (h == null || !(nilai > 0) || nilai > h.saldo() + CENT) {
            return null;
        }
        return pay(h, nilai, cashboxUxid, date, operator).uxid;
    }

    /** Deletes one payment and its cash movement (the balance grows back); true when it was there. */
    public synchronized boolean removeBayar(String bayarUxid) {
        return takeBayar(bayarUxid) != null;
    }

    /** Deletes a piutang with its payments and all their cash movements; true when it was there. */
    public synchronized boolean remove(String piutangUxid) {
        Piutang h = find(piutangUxid);
        if (h == null) {
            return false;
        }
        remove(h);
        return true;
    }

    // ---- paths -------------------------------------------------------------------------------

    /** last_count and an optional customer_uxid; newest first; total_saldo over the whole filter. */
    private synchronized String piutangList(Request r) {
        List<Piutang> match = filter(r.param("customer_uxid").trim());
        match.sort((a, b) -> a.timeStart != b.timeStart
                ? Integer.compare(b.timeStart, a.timeStart)
                : Integer.compare(Integer.parseInt(b.id), Integer.parseInt(a.id)));
        double total = 0;
        for (Piutang h : match) {
            total += h.saldo();
        }
        int from = r.count("last_count");
        List<Json.Obj> rows = new ArrayList<>();
        for (int i = from; i < match.size() && i < from + PAGE; i++) {
            rows.add(json(match.get(i)));
        }
        return Json.obj().put("piutangs", Json.strArr(rows)).put("total_saldo", total).toString();
    }

    /** piutang_date_start, piutang_tempo_day, piutang_nilai, piutang_detail, piutang_cashbox_uxid, piutang_customer_uxid, piutang_token. */
    private synchronized String piutangSave(Request r) {
        String token = r.param("piutang_token");
        if (!token.isEmpty() && saveTokens.containsKey(token)) {
            return saveTokens.get(token);
        }
        Json.Obj s = customer(r.param("piutang_customer_uxid"));
        if (s == null) {
            return error("Customer tidak ditemukan");
        }
        double nilai = r.num("piutang_nilai");
        if (!(nilai > 0)) {
            return error("Nilai piutang harus lebih dari 0");
        }
        CashflowModule cash = server.module(CashflowModule.class);
        String cashbox = r.param("piutang_cashbox_uxid");
        if (cash == null || !cash.cashboxExists(cashbox)) {
            return error("Cashbox tidak ditemukan");
        }
        int start = CashierServer.parseDate(r.param("piutang_date_start"));
        String detail = r.param("piutang_detail").trim();
        String operator = r.device().operator;
        Piutang h = add(s.str("customer_uxid"), s.str("customer_realname"), nilai, r.count("piutang_tempo_day"),
                start, detail, "PIUTANG", "", operator);
        h.cashflowUxid = cash.addMovement(cashbox, "OUT", nilai, detail, start, operator, "PIUTANG", h.uxid);
        String reply = ok("Piutang " + s.str("customer_realname") + " tersimpan");
        if (!token.isEmpty()) {
            saveTokens.put(token, reply);
        }
        return reply;
    }

    private synchronized String piutangDelete(Request r) {
        Piutang h = find(r.param("piutang_uxid"));
        if (h == null) {
            return error("Piutang tidak ditemukan");
        }
        remove(h);
        return ok("Piutang terhapus");
    }

    /** bayar_date, bayar_piutang_uxid, bayar_nilai, bayar_cashbox_uxid, bayar_token -> piutang (only on success), message. */
    private synchronized String bayarSave(Request r) {
        String token = r.param("bayar_token");
        if (!token.isEmpty() && bayarTokens.containsKey(token)) {
            Piutang paid = find(bayarTokens.get(token));
            if (paid != null) {
                return status("OK", "Pembayaran piutang tersimpan").put("piutang", json(paid).toString()).toString();
            }
        }
        Piutang h = find(r.param("bayar_piutang_uxid"));
        if (h == null) {
            return error("Piutang tidak ditemukan");
        }
        double nilai = r.num("bayar_nilai");
        if (!(nilai > 0)) {
            return error("Nilai pembayaran harus lebih dari 0");
        }
        if (nilai > h.saldo() + CENT) {
            return error("Nilai pembayaran melebihi sisa piutang");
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
        return status("OK", "Pembayaran piutang tersimpan").put("piutang", json(h).toString()).toString();
    }

    /** piutang_uxid -> bayars, oldest first (not paged). */
    private synchronized String bayarList(Request r) {
        Piutang h = find(r.param("piutang_uxid"));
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

    /** bayar_uxid -> piutang (updated, only on success), message. */
    private synchronized String bayarDelete(Request r) {
        Piutang h = takeBayar(r.param("bayar_uxid"));
        if (h == null) {
            return error("Pembayaran tidak ditemukan");
        }
        return status("OK", "Pembayaran piutang terhapus").put("piutang", json(h).toString()).toString();
    }

    // ---- helpers -----------------------------------------------------------------------------

    private Piutang add(String customerUxid, String customerRealname, double nilai, int tempoDays, int dateStart,
            String detail, String type, String referenceUxid, String operator) {
        Piutang h = new Piutang();
        h.id = String.valueOf(++piutangSeq);
        h.uxid = CashierServer.newUxid();
        h.operator = operator == null ? "" : operator;
        h.customerUxid = customerUxid == null ? "" : customerUxid;
        h.customerRealname = customerRealname == null ? "" : customerRealname;
        h.detail = detail == null ? "" : detail;
        h.type = type == null ? "" : type;
        h.referenceUxid = referenceUxid == null ? "" : referenceUxid;
        h.nilai = nilai;
        h.timeStart = dateStart > 0 ? dateStart : CashierServer.now();
        h.timeExpired = h.timeStart + Math.max(0, tempoDays) * 86400;
        piutangs.add(h);
        return h;
    }

    private Bayar pay(Piutang h, double nilai, String cashboxUxid, int date, String operator) {
        Bayar b = new Bayar();
        b.id = String.valueOf(++bayarSeq);
        b.uxid = CashierServer.newUxid();
        b.piutangUxid = h.uxid;
        b.operator = operator == null ? "" : operator;
        b.nilai = nilai;
        b.timestamp = date > 0 ? date : CashierServer.now();
        CashflowModule cash = server.module(CashflowModule.class);
        if (cashboxUxid != null && cash != null) {
            b.cashflowUxid = cash.addMovement(cashboxUxid, "IN", nilai, "Bayar " + h.detail, b.timestamp,
                    b.operator, "PIUTANG_BAYAR", h.uxid);
        }
        h.bayars.add(b);
        return b;
    }

    /** Removes a payment and its cash movement; the piutang it belonged to, or null. */
    private Piutang takeBayar(String bayarUxid) {
        for (Piutang h : piutangs) {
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

    private void remove(Piutang h) {
        piutangs.remove(h);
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

    private Piutang find(String uxid) {
        for (Piutang h : piutangs) {
            if (h.uxid.equals(uxid)) {
                return h;
            }
        }
        return null;
    }

    private List<Piutang> filter(String customerUxid) {
        List<Piutang> list = new ArrayList<>();
        for (Piutang h : piutangs) {
            if (customerUxid == null || customerUxid.isEmpty() || h.customerUxid.equals(customerUxid)) {
                list.add(h);
            }
        }
        return list;
    }

    private Json.Obj customer(String uxid) {
        CustomerModule s = server.module(CustomerModule.class);
        return s == null ? null : s.customer(uxid);
    }

    private Json.Obj operatorInfo(String username) {
        AccountModule a = server.module(AccountModule.class);
        return a == null ? Json.obj() : a.operatorInfo(username);
    }

    private Json.Obj json(Piutang h) {
        Json.Obj s = customer(h.customerUxid);
        Json.Obj op = operatorInfo(h.operator);
        double bayar = h.bayar();
        double saldo = h.nilai - bayar;
        Json.Obj o = Json.obj()
                .put("piutang_id", h.id)
                .put("piutang_uxid", h.uxid)
                .put("piutang_operator_uxid", op.str("uxid"))
                .put("piutang_operator_username", h.operator)
                .put("piutang_operator_realname", op.str("realname"))
                .put("piutang_customer_uxid", h.customerUxid)
                .put("piutang_customer_realname", s == null ? h.customerRealname : s.str("customer_realname"))
                .put("piutang_detail", h.detail)
                .put("piutang_type", h.type)
                .put("piutang_reference_uxid", h.referenceUxid)
                .put("piutang_nilai", h.nilai)
                .put("piutang_bayar", bayar)
                .put("piutang_saldo", Math.abs(saldo) < CENT ? 0.0 : saldo);
        CashierServer.putDate(o, "piutang", h.timeStart);
        o.map().remove("piutang_date");
        o.put("piutang_date_start", CashierServer.dateText(h.timeStart))
                .put("piutang_date_expired", CashierServer.dateText(h.timeExpired))
                .put("piutang_time_start", h.timeStart)
                .put("piutang_time_expired", h.timeExpired);
        return o;
    }

    private Json.Obj json(Bayar b) {
        Json.Obj op = operatorInfo(b.operator);
        Json.Obj o = Json.obj()
                .put("bayar_id", b.id)
                .put("bayar_uxid", b.uxid)
                .put("bayar_piutang_uxid", b.piutangUxid)
                .put("bayar_operator_uxid", op.str("uxid"))
                .put("bayar_operator_username", b.operator)
                .put("bayar_nilai", b.nilai);
        CashierServer.putDate(o, "bayar", b.timestamp);
        o.put("bayar_timestamp", b.timestamp);
        return o;
    }
}
