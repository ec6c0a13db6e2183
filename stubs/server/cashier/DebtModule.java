/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * DebtModule: what HutangModule and PiutangModule share; the app treats both the same way with the
 * prefix <p> "hutang" or "piutang" and the party <c> "supplier" or "customer":
 *   <p>/<p>_list/     last_count, <c>_uxid (optional) -> <p>s (20 a page, newest first), total_saldo
 *   <p>/<p>_save/     <p>_date_start, _tempo_day, _nilai, _detail, _cashbox_uxid, _<c>_uxid, _token
 *                                                     -> message, status
 *   <p>/<p>_delete/   <p>_uxid                        -> message, status
 *   <p>/bayar_save/   bayar_date, bayar_<p>_uxid, bayar_nilai, bayar_cashbox_uxid, bayar_token
 *                                                     -> <p> (only on success), message, status
 *   <p>/bayar_list/   <p>_uxid                        -> bayars (oldest first, not paged)
 *   <p>/bayar_delete/ bayar_uxid                      -> <p> (only on success), message, status
 * A debt entered in the app moves its value through the chosen cashbox one way (entryFlow), each
 * payment the other way (payFlow); one made by a transaction on credit (create) moves no cash.
 */
package cashier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class DebtModule extends Module {

    static final int PAGE = 20;
    static final double CENT = 0.005;

    private static final class Debt {
        String id;
        String uxid;
        String operator;
        String partyUxid;
        String partyRealname;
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
        String debtUxid;
        String operator;
        double nilai;
        int timestamp;
        String cashflowUxid;
    }

    /** "hutang" or "piutang": paths, keys and messages. */
    private final String prefix;
    /** "supplier" or "customer": the party's keys, found through partyModule. */
    private final String party;
    private final Class<? extends ContactModule> partyModule;
    /** Cash direction of a debt entered in the app, and of each payment. */
    private final String entryFlow;
    private final String payFlow;
    /** Type of a debt made by a transaction with a reference ("BUY" or "SELL"). */
    private final String txType;

    private final List<Debt> debts = new ArrayList<>();
    /** <p>_save: the reply given for a token; bayar_save: the debt uxid paid with a token. */
    private final Map<String, String> saveTokens = new HashMap<>();
    private final Map<String, String> bayarTokens = new HashMap<>();
    private int debtSeq = 0;
    private int bayarSeq = 0;

    protected DebtModule(CashierServer server, String prefix, String party,
            Class<? extends ContactModule> partyModule, String entryFlow, String payFlow, String txType) {
        super(server);
        this.prefix = prefix;
        this.party = party;
        this.partyModule = partyModule;
        this.entryFlow = entryFlow;
        this.payFlow = payFlow;
        this.txType = txType;
    }

    @Override
    void routes(Map<String, Route> routes) {
        String p = prefix + "/";
        routes.put(p + prefix + "_list/", this::debtList);
        routes.put(p + prefix + "_save/", this::debtSave);
        routes.put(p + prefix + "_delete/", this::debtDelete);
        routes.put(p + "bayar_save/", this::bayarSave);
        routes.put(p + "bayar_list/", this::bayarList);
        routes.put(p + "bayar_delete/", this::bayarDelete);
    }

    // ---- for other modules -------------------------------------------------------------------

    /**
     * A debt made by a transaction on credit (the unpaid rest): type txType with referenceUxid =
     * the transaction, which the app opens from the list; without a reference the type is the
     * prefix in capitals. dateStart in seconds, due tempoDays later; operator is the username. It
     * moves no cash (the rest never passed through a cashbox; cashboxUxid is not used). Returns the
     * debt's uxid, or "" when nilai is not above 0 (nothing made).
     */
    protected synchronized String create(String partyUxid, double nilai, int tempoDays, int dateStart,
            String detail, String cashboxUxid, String operator, String referenceUxid) {
        if (!(nilai > 0)) {
            return "";
        }
        Json.Obj s = party(partyUxid);
        boolean ref = referenceUxid != null && !referenceUxid.isEmpty();
        return add(partyUxid, s == null ? "" : s.str(party + "_realname"), nilai, tempoDays, dateStart,
                detail, ref ? txType : upper(prefix), referenceUxid, operator).uxid;
    }

    /** A party's debts with a balance left (every party when partyUxid is null or empty), oldest first. */
    public synchronized List<Json.Obj> open(String partyUxid) {
        List<Json.Obj> list = new ArrayList<>();
        for (Debt h : filter(partyUxid)) {
            if (h.saldo() > CENT) {
                list.add(json(h));
            }
        }
        list.sort((a, b) -> Integer.compare(a.integer(prefix + "_time_start"), b.integer(prefix + "_time_start")));
        return list;
    }

    /** The sum of the balances of a party's debts (all when partyUxid is null or empty). */
    public synchronized double saldo(String partyUxid) {
        double t = 0;
        for (Debt h : filter(partyUxid)) {
            t += h.saldo();
        }
        return t;
    }

    /**
     * Pays nilai off a debt (at most its balance) and returns the payment's uxid, or null when
     * there is no such debt or nilai is not above 0 or more than the balance. With a cashboxUxid
     * (an unknown one books on the default cashbox) the payment moves cash payFlow; null moves no cash.
     */
    public synchronized String pay(String debtUxid, double nilai, String cashboxUxid, int date, String operator) {
        Debt h = find(debtUxid);
        if (h == null || !(nilai > 0) || nilai > h.saldo() + CENT) {
            return null;
        }
        return pay(h, nilai, cashboxUxid, date, operator).uxid;
    }

    /** Deletes one payment and its cash movement (the balance grows back); true when it was there. */
    public synchronized boolean removeBayar(String bayarUxid) {
        return takeBayar(bayarUxid) != null;
    }

    /** Deletes a debt with its payments and all their cash movements; true when it was there. */
    public synchronized boolean remove(String debtUxid) {
        Debt h = find(debtUxid);
        if (h == null) {
            return false;
        }
        remove(h);
        return true;
    }

    // ---- paths -------------------------------------------------------------------------------

    /** last_count and an optional <c>_uxid; newest first; total_saldo over the whole filter. */
    private synchronized String debtList(Request r) {
        List<Debt> match = filter(r.param(party + "_uxid").trim());
        match.sort((a, b) -> a.timeStart != b.timeStart
                ? Integer.compare(b.timeStart, a.timeStart)
                : Integer.compare(Integer.parseInt(b.id), Integer.parseInt(a.id)));
        double total = 0;
        for (Debt h : match) {
            total += h.saldo();
        }
        int from = r.count("last_count");
        List<Json.Obj> rows = new ArrayList<>();
        for (int i = from; i < match.size() && i < from + PAGE; i++) {
            rows.add(json(match.get(i)));
        }
        return Json.obj().put(prefix + "s", Json.strArr(rows)).put("total_saldo", total).toString();
    }

    private synchronized String debtSave(Request r) {
        String token = r.param(prefix + "_token");
        if (!token.isEmpty() && saveTokens.containsKey(token)) {
            return saveTokens.get(token);
        }
        Json.Obj s = party(r.param(prefix + "_" + party + "_uxid"));
        if (s == null) {
            return error(capital(party) + " tidak ditemukan");
        }
        double nilai = r.num(prefix + "_nilai");
        if (!(nilai > 0)) {
            return error("Nilai " + prefix + " harus lebih dari 0");
        }
        CashflowModule cash = server.module(CashflowModule.class);
        String cashbox = r.param(prefix + "_cashbox_uxid");
        if (cash == null || !cash.cashboxExists(cashbox)) {
            return error("Cashbox tidak ditemukan");
        }
        int start = CashierServer.parseDate(r.param(prefix + "_date_start"));
        String detail = r.param(prefix + "_detail").trim();
        String operator = r.device().operator;
        Debt h = add(s.str(party + "_uxid"), s.str(party + "_realname"), nilai, r.count(prefix + "_tempo_day"),
                start, detail, upper(prefix), "", operator);
        h.cashflowUxid = cash.addMovement(cashbox, entryFlow, nilai, detail, start, operator, upper(prefix), h.uxid);
        String reply = ok(capital(prefix) + " " + s.str(party + "_realname") + " tersimpan");
        if (!token.isEmpty()) {
            saveTokens.put(token, reply);
        }
        return reply;
    }

    private synchronized String debtDelete(Request r) {
        Debt h = find(r.param(prefix + "_uxid"));
        if (h == null) {
            return error(capital(prefix) + " tidak ditemukan");
        }
        remove(h);
        return ok(capital(prefix) + " terhapus");
    }

    private synchronized String bayarSave(Request r) {
        String token = r.param("bayar_token");
        if (!token.isEmpty() && bayarTokens.containsKey(token)) {
            Debt paid = find(bayarTokens.get(token));
            if (paid != null) {
                return status("OK", "Pembayaran " + prefix + " tersimpan").put(prefix, json(paid).toString()).toString();
            }
        }
        Debt h = find(r.param("bayar_" + prefix + "_uxid"));
        if (h == null) {
            return error(capital(prefix) + " tidak ditemukan");
        }
        double nilai = r.num("bayar_nilai");
        if (!(nilai > 0)) {
            return error("Nilai pembayaran harus lebih dari 0");
        }
        if (nilai > h.saldo() + CENT) {
            return error("Nilai pembayaran melebihi sisa " + prefix);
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
        return status("OK", "Pembayaran " + prefix + " tersimpan").put(prefix, json(h).toString()).toString();
    }

    private synchronized String bayarList(Request r) {
        Debt h = find(r.param(prefix + "_uxid"));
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

    private synchronized String bayarDelete(Request r) {
        Debt h = takeBayar(r.param("bayar_uxid"));
        if (h == null) {
            return error("Pembayaran tidak ditemukan");
        }
        return status("OK", "Pembayaran " + prefix + " terhapus").put(prefix, json(h).toString()).toString();
    }

    // ---- helpers -----------------------------------------------------------------------------

    private Debt add(String partyUxid, String partyRealname, double nilai, int tempoDays, int dateStart,
            String detail, String type, String referenceUxid, String operator) {
        Debt h = new Debt();
        h.id = String.valueOf(++debtSeq);
        h.uxid = CashierServer.newUxid();
        h.operator = operator == null ? "" : operator;
        h.partyUxid = partyUxid == null ? "" : partyUxid;
        h.partyRealname = partyRealname == null ? "" : partyRealname;
        h.detail = detail == null ? "" : detail;
        h.type = type == null ? "" : type;
        h.referenceUxid = referenceUxid == null ? "" : referenceUxid;
        h.nilai = nilai;
        h.timeStart = dateStart > 0 ? dateStart : CashierServer.now();
        h.timeExpired = h.timeStart + Math.max(0, tempoDays) * 86400;
        debts.add(h);
        return h;
    }

    private Bayar pay(Debt h, double nilai, String cashboxUxid, int date, String operator) {
        Bayar b = new Bayar();
        b.id = String.valueOf(++bayarSeq);
        b.uxid = CashierServer.newUxid();
        b.debtUxid = h.uxid;
        b.operator = operator == null ? "" : operator;
        b.nilai = nilai;
        b.timestamp = date > 0 ? date : CashierServer.now();
        CashflowModule cash = server.module(CashflowModule.class);
        if (cashboxUxid != null && cash != null) {
            b.cashflowUxid = cash.addMovement(cashboxUxid, payFlow, nilai, "Bayar " + h.detail, b.timestamp,
                    b.operator, upper(prefix) + "_BAYAR", h.uxid);
        }
        h.bayars.add(b);
        return b;
    }

    /** Removes a payment and its cash movement; the debt it belonged to, or null. */
    private Debt takeBayar(String bayarUxid) {
        for (Debt h : debts) {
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

    private void remove(Debt h) {
        debts.remove(h);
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

    private Debt find(String uxid) {
        for (Debt h : debts) {
            if (h.uxid.equals(uxid)) {
                return h;
            }
        }
        return null;
    }

    private List<Debt> filter(String partyUxid) {
        List<Debt> list = new ArrayList<>();
        for (Debt h : debts) {
            if (partyUxid == null || partyUxid.isEmpty() || h.partyUxid.equals(partyUxid)) {
                list.add(h);
            }
        }
        return list;
    }

    private Json.Obj party(String uxid) {
        ContactModule c = server.module(partyModule);
        return c == null ? null : c.find(uxid);
    }

    private Json.Obj operatorInfo(String username) {
        AccountModule a = server.module(AccountModule.class);
        return a == null ? Json.obj() : a.operatorInfo(username);
    }

    private Json.Obj json(Debt h) {
        Json.Obj s = party(h.partyUxid);
        Json.Obj op = operatorInfo(h.operator);
        double bayar = h.bayar();
        double saldo = h.nilai - bayar;
        String p = prefix + "_";
        Json.Obj o = Json.obj()
                .put(p + "id", h.id)
                .put(p + "uxid", h.uxid)
                .put(p + "operator_uxid", op.str("uxid"))
                .put(p + "operator_username", h.operator)
                .put(p + "operator_realname", op.str("realname"))
                .put(p + party + "_uxid", h.partyUxid)
                .put(p + party + "_realname", s == null ? h.partyRealname : s.str(party + "_realname"))
                .put(p + "detail", h.detail)
                .put(p + "type", h.type)
                .put(p + "reference_uxid", h.referenceUxid)
                .put(p + "nilai", h.nilai)
                .put(p + "bayar", bayar)
                .put(p + "saldo", Math.abs(saldo) < CENT ? 0.0 : saldo);
        CashierServer.putDate(o, prefix, h.timeStart);
        o.map().remove(p + "date");
        o.put(p + "date_start", CashierServer.dateText(h.timeStart))
                .put(p + "date_expired", CashierServer.dateText(h.timeExpired))
                .put(p + "time_start", h.timeStart)
                .put(p + "time_expired", h.timeExpired);
        return o;
    }

    private Json.Obj json(Bayar b) {
        Json.Obj op = operatorInfo(b.operator);
        Json.Obj o = Json.obj()
                .put("bayar_id", b.id)
                .put("bayar_uxid", b.uxid)
                .put("bayar_" + prefix + "_uxid", b.debtUxid)
                .put("bayar_operator_uxid", op.str("uxid"))
                .put("bayar_operator_username", b.operator)
                .put("bayar_nilai", b.nilai);
        CashierServer.putDate(o, "bayar", b.timestamp);
        o.put("bayar_timestamp", b.timestamp);
        return o;
    }

    private static String upper(String s) {
        return s.toUpperCase(Locale.ROOT);
    }

    private static String capital(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
