/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * TransactionModule: holds every transaction of the four types (sell/, rsell/, buy/, rbuy/ work on
 * them through TxEngine) and answers the history lists and the delete:
 *   transaction/transaction_{sell,buy}_draft_{list,search}/            parked drafts
 *   transaction/transaction_{sell,rsell,buy,rbuy}_ok_{list,search}/     finished transactions
 *   transaction/transaction_{sell,rsell}_ok_customer_{list,search}/    ... of one customer_uxid
 *   transaction/transaction_{buy,rbuy}_ok_supplier_{list,search}/      ... of one supplier_uxid
 *     last_count (rows the app shows), search -> transactions (20 a page, newest first)
 *   transaction/transaction_delete/  transaction_uxid -> message, status; undoes what the payment
 *     did (cash movements, stock, receivable or payable, receivables it settled).
 */
package cashier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TransactionModule extends Module implements AccountModule.Figures {
    static final int PAGE = 20;

    private final Map<String, TxEngine.Tx> transactions = new LinkedHashMap<>();
    private final Map<String, Integer> sequence = new HashMap<>();

    public TransactionModule(CashierServer server) {
        super(server);
    }

    @Override
    void routes(Map<String, Route> routes) {
        for (String type : new String[] {"SELL", "BUY"}) {
            String p = "transaction/transaction_" + type.toLowerCase(Locale.ROOT) + "_draft_";
            routes.put(p + "list/", r -> page(r, type, "DRAFT", null, ""));
            routes.put(p + "search/", r -> page(r, type, "DRAFT", null, r.param("search")));
        }
        for (String type : new String[] {"SELL", "RSELL", "BUY", "RBUY"}) {
            String p = "transaction/transaction_" + type.toLowerCase(Locale.ROOT) + "_ok_";
            routes.put(p + "list/", r -> page(r, type, "OK", null, ""));
            routes.put(p + "search/", r -> page(r, type, "OK", null, r.param("search")));
            String party = type.equals("SELL") || type.equals("RSELL") ? "customer" : "supplier";
            routes.put(p + party + "_list/", r -> page(r, type, "OK", r.param(party + "_uxid"), ""));
            routes.put(p + party + "_search/", r -> page(r, type, "OK", r.param(party + "_uxid"), r.param("search")));
        }
        routes.put("transaction/transaction_delete/", this::delete);
    }

    private String page(Request r, String type, String status, String party, String search) {
        String s = search.trim().toLowerCase(Locale.ROOT);
        List<TxEngine.Tx> found = new ArrayList<>();
        for (TxEngine.Tx t : transactions.values()) {
            if (t.type.equals(type) && t.status.equals(status)
                    && (party == null || t.partyUxid().equals(party))
                    && (s.isEmpty() || matches(t, s))) {
                found.add(t);
            }
        }
        found.sort(Comparator.comparingInt((TxEngine.Tx t) -> t.timestamp).reversed());
        int from = Math.min(r.count("last_count"), found.size());
        int to = Math.min(from + PAGE, found.size());
        List<Json.Obj> rows = new ArrayList<>();
        for (TxEngine.Tx t : found.subList(from, to)) {
            rows.add(TxEngine.json(t));
        }
        return Json.obj().put("transactions", Json.strArr(rows)).toString();
    }

    private static boolean matches(TxEngine.Tx t, String s) {
        if (t.number.toLowerCase(Locale.ROOT).contains(s) || t.draftName.toLowerCase(Locale.ROOT).contains(s)
                || t.partyName().toLowerCase(Locale.ROOT).contains(s)) {
            return true;
        }
        for (TxEngine.Line l : t.lines) {
            if (l.productName.toLowerCase(Locale.ROOT).contains(s)) {
                return true;
            }
        }
        return false;
    }

    private String delete(Request r) {
        TxEngine.Tx t = transactions.get(r.param("transaction_uxid"));
        if (t == null || t.status.equals("TEMP")) {
            return error("Transaksi tidak ditemukan");
        }
        if (t.status.equals("OK")) {
            TxEngine.Links.removeMovements(server, t);
            for (String b : t.paidPiutangBayars) {
                TxEngine.Links.removePiutangBayar(server, b);
            }
            TxEngine.Links.removeDebt(server, t);
            int sign = t.type.equals("SELL") || t.type.equals("RBUY") ? 1 : -1;
            for (TxEngine.Line l : t.lines) {
                if (l.productType.equals("BARANG")) {
                    TxEngine.Links.moveStock(server, t, l, sign * l.amount, true);
                }
            }
        }
        transactions.remove(t.uxid);
        for (Device d : server.devices()) {
            d.state.remove("tx." + t.type, t.uxid);
        }
        return ok("Transaksi " + (t.number.isEmpty() ? t.draftName : t.number) + " telah dihapus");
    }

    // ---- what the other modules use ----------------------------------------------------------

    TxEngine.Tx get(String uxid) {
        return uxid == null ? null : transactions.get(uxid);
    }

    void put(TxEngine.Tx t) {
        transactions.put(t.uxid, t);
    }

    void remove(String uxid) {
        transactions.remove(uxid);
    }

    /** Every finished transaction of a type ("" = all types) with its timestamp in [from, to). */
    List<TxEngine.Tx> finished(String type, int from, int to) {
        List<TxEngine.Tx> list = new ArrayList<>();
        for (TxEngine.Tx t : transactions.values()) {
            if (t.status.equals("OK") && (type.isEmpty() || t.type.equals(type))
                    && t.timestamp >= from && t.timestamp < to) {
                list.add(t);
            }
        }
        return list;
    }

    /** The next number of a type, e.g. JL-241217-0001 for the first sale. */
    String nextNumber(String type, int ts) {
        int n = sequence.merge(type, 1, Integer::sum);
        String prefix;
        switch (type) {
            case "SELL":
                prefix = "JL";
                break;
            case "RSELL":
                prefix = "RJ";
                break;
            case "BUY":
                prefix = "BL";
                break;
            default:
                prefix = "RB";
        }
        java.time.LocalDate d = java.time.Instant.ofEpochSecond(ts).atZone(java.time.ZoneId.systemDefault()).toLocalDate();
        return String.format("%s-%02d%02d%02d-%04d", prefix, d.getYear() % 100, d.getMonthValue(), d.getDayOfMonth(), n);
    }

    @Override
    public void sales(List<AccountModule.Move> sales) {
        for (TxEngine.Tx t : transactions.values()) {
            if (!t.status.equals("OK")) {
                continue;
            }
            if (t.type.equals("SELL")) {
                sales.add(new AccountModule.Move(t.operatorUsername, t.salesTotal(), 0, t.timestamp));
            } else if (t.type.equals("RSELL")) {
                sales.add(new AccountModule.Move(t.operatorUsername, 0, t.salesTotal(), t.timestamp));
            }
        }
    }
}
