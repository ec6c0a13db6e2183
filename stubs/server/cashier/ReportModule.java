/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * ReportModule: the reports, summed from the stand-in's own finished transactions
 * (TransactionModule) and cash movements (CashflowModule) of the period asked.
 *   report/report_year/     year           -> rows per month (transaction_month "01".."12")
 *   report/report_month/    year, month    -> rows per day with sales or purchases (transaction_day)
 *   report/report_day/      date           -> one row per transaction (transaction_number)
 *   report/report_balance/                 -> report_cashflows: every cashbox's in, out, balance
 * Each period report answers:
 *   report_cashflows           per cashbox: cashflow_in, cashflow_out, cashflow_value (in - out)
 *   report_operator_cashflows  the same per operator
 *   report_sell_values, report_rsell_values, report_buy_values, report_rbuy_values
 *                              Transaction rows: transaction_total, transaction_profit (sales)
 *   report_taxs                tax of the sales per row
 *   report_customer_ratings    per customer: sales total and profit, biggest first
 *   report_supplier_ratings    per supplier: purchase total, biggest first
 *   report_product_ratings     per product sold: cart_amount, cart_sale_value, biggest first
 *   transaction_total          sales less sales returns; transaction_profit likewise
 *   report_cashflow_cashin     other income (cashflow/cashin_save)
 *   report_cashflow_cashout    expenses (cashflow/cashout_save, cashflow/cashshipping_save)
 *   report_profit_neto         transaction_profit + cashin - cashout
 * A sale's total counts without the receivables it collected (BAYAR_PIUTANG lines): those were
 * counted when the credit sale was made.
 */
package cashier;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ReportModule extends Module {

    public ReportModule(CashierServer server) {
        super(server);
    }

    @Override
    void routes(Map<String, Route> routes) {
        routes.put("report/report_year/", r -> {
            int year = year(r.param("year"));
            LocalDate from = LocalDate.of(year, 1, 1);
            return report(from, from.plusYears(1), t -> "M" + TxEngine.monthOf(t.timestamp), "month");
        });
        routes.put("report/report_month/", r -> {
            int year = year(r.param("year"));
            int month = (int) Request.number(r.param("month"));
            if (month < 1 || month > 12) {
                month = LocalDate.now().getMonthValue();
            }
            LocalDate from = LocalDate.of(year, month, 1);
            return report(from, from.plusMonths(1), t -> "D" + day(t.timestamp).getDayOfMonth(), "day");
        });
        routes.put("report/report_day/", r -> {
            LocalDate from = day(CashierServer.parseDate(r.param("date")));
            return report(from, from.plusDays(1), t -> t.uxid, "transaction");
        });
        routes.put("report/report_balance/", r -> balance());
    }

    private static int year(String text) {
        int y = (int) Request.number(text);
        return y < 1970 || y > 2100 ? LocalDate.now().getYear() : y;
    }

    private static LocalDate day(int ts) {
        return java.time.Instant.ofEpochSecond(ts).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static int ts(LocalDate d) {
        return (int) d.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    /**
     * The period report; rows groups the transactions: one row per month ("month"), per day
     * ("day") or per transaction ("transaction").
     */
    private String report(LocalDate fromDay, LocalDate toDay, Function<TxEngine.Tx, String> rowKey, String rows) {
        int from = ts(fromDay);
        int to = ts(toDay);
        TransactionModule store = server.module(TransactionModule.class);
        List<TxEngine.Tx> txs = store == null ? new ArrayList<>() : store.finished("", from, to);
        txs.sort(Comparator.comparingInt((TxEngine.Tx t) -> t.timestamp));

        Json.Obj o = Json.obj().put("status", "OK");
        double[] cash = cashflows(o, from, to);

        // rows per type: the year always has its twelve months
        double[] sums = new double[2];
        Map<String, Map<String, Json.Obj>> perType = new LinkedHashMap<>();
        for (String type : new String[] {"SELL", "RSELL", "BUY", "RBUY", "TAX"}) {
            Map<String, Json.Obj> m = new LinkedHashMap<>();
            if (rows.equals("month")) {
                for (int month = 1; month <= 12; month++) {
                    m.put("M" + month, row(type, fromDay.withMonth(month), ts(fromDay.withMonth(month))));
                }
            }
            perType.put(type, m);
        }
        Map<String, Json.Obj> customers = new LinkedHashMap<>();
        Map<String, Json.Obj> suppliers = new LinkedHashMap<>();
        Map<String, Json.Obj> products = new LinkedHashMap<>();
        for (TxEngine.Tx t : txs) {
            String key = rowKey.apply(t);
            double total = t.sale() ? t.salesTotal() : t.total();
            double profit = t.profit();
            Json.Obj row = perType.get(t.type).computeIfAbsent(key, k -> rows.equals("transaction")
                    ? TxEngine.json(t).put("transaction_total", 0.0).put("transaction_profit", 0.0)
                    : row(t.type, day(t.timestamp), t.timestamp));
            add(row, "transaction_total", total);
            add(row, "transaction_profit", t.sale() ? profit : 0);
            if (t.type.equals("SELL")) {
                sums[0] += total;
                sums[1] += profit;
                if (t.taxValue() > 0) {
                    Json.Obj tax = perType.get("TAX").computeIfAbsent(key, k -> rows.equals("transaction")
                            ? TxEngine.json(t).put("transaction_tax_value", 0.0)
                            : row("TAX", day(t.timestamp), t.timestamp));
                    add(tax, "transaction_tax_value", t.taxValue());
                }
                if (!t.partyUxid().isEmpty()) {
                    Json.Obj c = customers.computeIfAbsent(t.partyUxid(), k -> Json.obj()
                            .put("transaction_uxid", "CUSTOMER-" + k)
                            .put("transaction_type", "SELL")
                            .put("transaction_customer_uxid", k)
                            .put("transaction_customer_realname", t.partyName())
                            .put("transaction_total", 0.0)
                            .put("transaction_profit", 0.0));
                    add(c, "transaction_total", total);
                    add(c, "transaction_profit", profit);
                }
                for (TxEngine.Line l : t.lines) {
                    if (l.productType.equals("BAYAR_PIUTANG")) {
                        continue;
                    }
                    Json.Obj p = products.computeIfAbsent(l.productUxid, k -> Json.obj()
                            .put("cart_uxid", "PRODUCT-" + k)
                            .put("cart_type", "SELL")
                            .put("cart_product_uxid", k)
                            .put("cart_product_type", l.productType)
                            .put("cart_product_name", l.productName)
                            .put("cart_product_code", l.productCode)
                            .put("cart_product_unit", l.productUnit)
                            .put("cart_amount", 0.0)
                            .put("cart_sale_value", 0.0)
                            .put("cart_base_value", 0.0)
                            .put("cart_profit", 0.0));
                    add(p, "cart_amount", l.amount);
                    add(p, "cart_sale_value", l.saleValue());
                    add(p, "cart_base_value", l.baseValue());
                    add(p, "cart_profit", l.profit(t));
                }
            } else if (t.type.equals("RSELL")) {
                sums[0] -= total;
                sums[1] -= profit;
            } else if (t.type.equals("BUY") && !t.partyUxid().isEmpty()) {
                Json.Obj s = suppliers.computeIfAbsent(t.partyUxid(), k -> Json.obj()
                        .put("transaction_uxid", "SUPPLIER-" + k)
                        .put("transaction_type", "BUY")
                        .put("transaction_supplier_uxid", k)
                        .put("transaction_supplier_realname", t.partyName())
                        .put("transaction_total", 0.0));
                add(s, "transaction_total", total);
            }
        }

        o.put("report_sell_values", Json.strArr(perType.get("SELL").values()));
        o.put("report_rsell_values", Json.strArr(perType.get("RSELL").values()));
        o.put("report_buy_values", Json.strArr(perType.get("BUY").values()));
        o.put("report_rbuy_values", Json.strArr(perType.get("RBUY").values()));
        o.put("report_taxs", Json.strArr(perType.get("TAX").values()));
        o.put("report_customer_ratings", Json.strArr(biggest(customers, "transaction_total")));
        o.put("report_supplier_ratings", Json.strArr(biggest(suppliers, "transaction_total")));
        o.put("report_product_ratings", Json.strArr(biggest(products, "cart_sale_value")));
        o.put("transaction_total", sums[0]);
        o.put("transaction_profit", sums[1]);
        o.put("report_cashflow_cashin", cash[0]);
        o.put("report_cashflow_cashout", cash[1]);
        o.put("report_profit_neto", sums[1] + cash[0] - cash[1]);
        return o.toString();
    }

    /** An empty row of a period (a month or a day). */
    private static Json.Obj row(String type, LocalDate d, int ts) {
        Json.Obj o = Json.obj()
                .put("transaction_uxid", type + "-" + d)
                .put("transaction_type", type.equals("TAX") ? "SELL" : type)
                .put("transaction_number", "");
        CashierServer.putDate(o, "transaction", ts);
        return o.put("transaction_timestamp", ts)
                .put("transaction_total", 0.0)
                .put("transaction_profit", 0.0)
                .put("transaction_tax_value", 0.0);
    }

    private static void add(Json.Obj o, String key, double v) {
        o.put(key, o.dbl(key) + v);
    }

    private static List<Json.Obj> biggest(Map<String, Json.Obj> m, String key) {
        List<Json.Obj> list = new ArrayList<>(m.values());
        list.sort(Comparator.comparingDouble((Json.Obj o) -> o.dbl(key)).reversed());
        return list;
    }

    /**
     * Puts report_cashflows (per cashbox) and report_operator_cashflows (per operator) of the cash
     * movements in [from, to); returns {other income, expenses}.
     */
    private double[] cashflows(Json.Obj o, int from, int to) {
        Map<String, Json.Obj> boxes = new LinkedHashMap<>();
        Map<String, Json.Obj> operators = new LinkedHashMap<>();
        double[] cash = new double[2];
        CashflowModule cf = server.module(CashflowModule.class);
        AccountModule acc = server.module(AccountModule.class);
        for (Json.Obj f : cf == null ? new ArrayList<Json.Obj>() : cf.movements()) {
            int ts = f.integer("cashflow_timestamp");
            if (ts < from || ts >= to) {
                continue;
            }
            double in = f.dbl("cashflow_in");
            double out = f.dbl("cashflow_out");
            Json.Obj b = boxes.computeIfAbsent(f.str("cashflow_cashbox_uxid"),
                    k -> sum(k, f.str("cashflow_cashbox_name"), "", f.str("cashflow_cashbox_uxid")));
            add(b, "cashflow_in", in);
            add(b, "cashflow_out", out);
            add(b, "cashflow_value", in - out);
            String user = f.str("cashflow_operator_username");
            Json.Obj op = operators.computeIfAbsent(user, k -> {
                Json.Obj info = acc == null ? Json.obj() : acc.operatorInfo(k);
                return sum("OPERATOR-" + k, "", k, "")
                        .put("cashflow_operator_uxid", info.str("uxid"))
                        .put("cashflow_operator_realname", info.str("realname"));
            });
            add(op, "cashflow_in", in);
            add(op, "cashflow_out", out);
            add(op, "cashflow_value", in - out);
            String type = f.str("cashflow_type");
            if (type.equals("CASH_IN")) {
                cash[0] += in;
            } else if (type.equals("CASH_OUT") || type.equals("CASH_SHIPPING")) {
                cash[1] += out;
            }
        }
        o.put("report_cashflows", Json.strArr(boxes.values()));
        o.put("report_operator_cashflows", Json.strArr(operators.values()));
        return cash;
    }

    private static Json.Obj sum(String uxid, String cashboxName, String operator, String cashboxUxid) {
        return Json.obj()
                .put("cashflow_uxid", uxid)
                .put("cashflow_cashbox_uxid", cashboxUxid)
                .put("cashflow_cashbox_name", cashboxName)
                .put("cashflow_operator_username", operator)
                .put("cashflow_in", 0.0)
                .put("cashflow_out", 0.0)
                .put("cashflow_value", 0.0);
    }

    /** Every cashbox's money in, out and balance so far (the default cashbox even when unused). */
    private String balance() {
        Json.Obj o = Json.obj().put("status", "OK");
        CashflowModule cf = server.module(CashflowModule.class);
        Map<String, Json.Obj> boxes = new LinkedHashMap<>();
        if (cf != null) {
            String def = cf.defaultCashboxUxid();
            boxes.put(def, sum(def, cf.cashboxName(def), "", def));
            for (Json.Obj f : cf.movements()) {
                Json.Obj b = boxes.computeIfAbsent(f.str("cashflow_cashbox_uxid"),
                        k -> sum(k, f.str("cashflow_cashbox_name"), "", k));
                add(b, "cashflow_in", f.dbl("cashflow_in"));
                add(b, "cashflow_out", f.dbl("cashflow_out"));
                add(b, "cashflow_value", f.dbl("cashflow_in") - f.dbl("cashflow_out"));
            }
        }
        o.put("report_cashflows", Json.strArr(boxes.values()));
        return o.toString();
    }
}
