/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * TxEngine: what the four transaction modules (sell/, rsell/, buy/, rbuy/) share. Each device has
 * one current transaction of each type (kept in Device.state); the app sends no transaction id
 * with its changes, only transaction_open names one. Every change answers the "TxState" reply:
 * "transaction" (a Transaction as JSON text) and "carts" (a JSON array of Cart JSON texts), plus
 * "total_piutang" for sales. Sale lines (SELL, RSELL) are priced at the product's sale price (or
 * the price the operator chose), purchase lines (BUY, RBUY) at its base price. Paying finishes the
 * transaction: a number, status OK, a cash movement on the chosen cashbox (sales and purchase
 * returns IN, purchases and sales returns OUT; on credit only the down payment), stock moved for
 * goods (down for sales and purchase returns, up for purchases and sales returns), and for credit a
 * receivable (sale) or payable (purchase) for the rest. Receivables brought into a sale
 * (BAYAR_PIUTANG lines) are paid off by it. draft_save parks the transaction (status DRAFT) under
 * a name and starts a new one; transaction_close starts a new one, discarding an unpaid one.
 * A paid transaction takes no more changes, only the shipping address and the customer/supplier.
 * Replies to refused changes carry status ERROR and message only (no transaction, no carts).
 */
package cashier;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

abstract class TxEngine extends Module {

    /** One transaction: its header, its lines, and what its payment did elsewhere. */
    static final class Tx {
        String uxid;
        String type;
        String number = "";
        String draftName = "";
        String status = "TEMP";
        String operatorUxid = "";
        String operatorUsername = "";
        String operatorRealname = "";
        /** The customer (sales) or supplier (purchases): uxid, realname, code, phone, ... */
        final Map<String, String> party = new java.util.LinkedHashMap<>();
        final Map<String, String> shipping = new java.util.LinkedHashMap<>();
        double shippingCost;
        double discountValue;
        double taxPercent;
        double cashPay;
        String terms = "";
        int timestamp;
        final List<Line> lines = new ArrayList<>();
        /** The receivable payments and the receivable/payable its payment wrote. */
        final List<String> paidPiutangBayars = new ArrayList<>();
        String debtUxid = "";

        boolean sale() {
            return type.equals("SELL") || type.equals("RSELL");
        }

        String partyKey() {
            return sale() ? "customer" : "supplier";
        }

        String partyUxid() {
            String v = party.get("uxid");
            return v == null ? "" : v;
        }

        String partyName() {
            String v = party.get("realname");
            return v == null ? "" : v;
        }

        /** The value of the product lines (goods and services). */
        double goodsValue() {
            double v = 0;
            for (Line l : lines) {
                if (!l.productType.equals("BAYAR_PIUTANG")) {
                    v += l.value(this);
                }
            }
            return v;
        }

        double value() {
            double v = 0;
            for (Line l : lines) {
                v += l.value(this);
            }
            return v;
        }

        /** discount_value under 100 is a percentage of the goods, 100 or more an amount. */
        double discountPrice() {
            double goods = goodsValue();
            double d = discountValue <= 0 ? 0 : discountValue < 100 ? goods * discountValue / 100 : discountValue;
            return Math.min(d, goods);
        }

        double taxValue() {
            return (goodsValue() - discountPrice()) * taxPercent / 100;
        }

        double total() {
            return value() - discountPrice() + taxValue() + shippingCost;
        }

        double profit() {
            if (!sale()) {
                return 0;
            }
            double p = 0;
            for (Line l : lines) {
                p += l.profit(this);
            }
            return p - discountPrice();
        }

        double weight() {
            double w = 0;
            for (Line l : lines) {
                w += l.productWeight * l.amount;
            }
            return w;
        }

        double cashBack() {
            return cashPay - total();
        }

        /** What a sale or return counts for in the figures: its total less collected receivables. */
        double salesTotal() {
            return total() - (value() - goodsValue());
        }
    }

    /** One cart line. */
    static final class Line {
        String uxid;
        String productType = "BARANG";
        String productUxid = "";
        String productName = "";
        String productCode = "";
        String productUnit = "";
        double productWeight;
        double basePrice;
        double salePrice;
        double amount = 1;
        /** Per-unit discount of the product's discount package reached by the amount. */
        double discountUnit;
        String discountInfo = "";
        String note = "";
        int timestamp;

        double saleValue() {
            return (salePrice - discountUnit) * amount;
        }

        double baseValue() {
            return basePrice * amount;
        }

        double value(Tx t) {
            return t.sale() ? saleValue() : baseValue();
        }

        double profit(Tx t) {
            return productType.equals("BAYAR_PIUTANG") ? 0 : saleValue() - baseValue();
        }
    }

    final String type;
    final String base;

    TxEngine(CashierServer server, String type) {
        super(server);
        this.type = type;
        this.base = type.toLowerCase(Locale.ROOT) + "/";
    }

    // ---- paths -------------------------------------------------------------------------------

    /** The paths all four types have. */
    void common(Map<String, Route> routes) {
        routes.put(base + "transaction_load/", r -> state(r, current(r), null, null));
        routes.put(base + "transaction_open/", this::open);
        routes.put(base + "transaction_close/", this::close);
        String party = type.equals("SELL") || type.equals("RSELL") ? "customer" : "supplier";
        routes.put(base + party + "_set/", this::partySet);
        routes.put(base + party + "_clear/", this::partyClear);
        routes.put(base + "cart_add_product/", this::addProduct);
        routes.put(base + "cart_add_barcode/", this::addBarcode);
        routes.put(base + "cart_update/", this::cartUpdate);
        routes.put(base + "cart_delete/", this::cartDelete);
        routes.put(base + "pay_tunai_save/", r -> pay(r, false));
    }

    /** The discount, tax, shipping, draft and credit paths of sell/ and buy/. */
    void extras(Map<String, Route> routes) {
        routes.put(base + "discount_update/", r -> edit(r, t -> t.discountValue = Math.max(0, r.num("discount_value"))));
        routes.put(base + "discount_delete/", r -> edit(r, t -> t.discountValue = 0));
        routes.put(base + "tax_update/", r -> edit(r, t -> t.taxPercent = Math.max(0, r.num("tax_percent"))));
        routes.put(base + "tax_delete/", r -> edit(r, t -> t.taxPercent = 0));
        routes.put(base + "shipping_update/", this::shippingUpdate);
        routes.put(base + "shipping_delete/", r -> edit(r, t -> t.shippingCost = 0));
        routes.put(base + "draft_save/", this::draftSave);
        routes.put(base + "pay_kredit_save/", r -> pay(r, true));
    }

    // ---- the store ---------------------------------------------------------------------------

    TransactionModule store() {
        return server.module(TransactionModule.class);
    }

    private String key() {
        return "tx." + type;
    }

    /** The device's current transaction of this type, a fresh one when it has none. */
    Tx current(Request r) {
        Device d = r.device();
        Object u = d.state.get(key());
        Tx t = u == null ? null : store().get((String) u);
        if (t == null || !t.type.equals(type)) {
            t = fresh(r);
            d.state.put(key(), t.uxid);
        }
        return t;
    }

    private Tx fresh(Request r) {
        Tx t = new Tx();
        t.uxid = CashierServer.newUxid();
        t.type = type;
        t.timestamp = CashierServer.now();
        Json.Obj op = Links.operator(server, r.device().operator);
        t.operatorUxid = op.str("uxid");
        t.operatorUsername = op.str("username");
        t.operatorRealname = op.str("realname");
        store().put(t);
        return t;
    }

    /** Lets the device's current transaction go; an unpaid one that was never parked is dropped. */
    private void detach(Request r, boolean discardDraft) {
        Device d = r.device();
        Object u = d.state.remove(key());
        Tx t = u == null ? null : store().get((String) u);
        if (t != null && (t.status.equals("TEMP") || (discardDraft && t.status.equals("DRAFT")))) {
            store().remove(t.uxid);
        }
    }

    // ---- the reply ---------------------------------------------------------------------------

    /** The TxState reply; status and message only when given. */
    String state(Request r, Tx t, String status, String message) {
        Json.Obj o = Json.obj();
        if (status != null) {
            o.put("status", status);
        }
        if (message != null) {
            o.put("message", message);
        }
        if (type.equals("SELL")) {
            o.put("total_piutang", piutangLeft(t));
        }
        o.put("transaction", json(t).toString());
        List<Json.Obj> carts = new ArrayList<>();
        for (Line l : t.lines) {
            carts.add(json(t, l));
        }
        o.put("carts", Json.strArr(carts));
        return o.toString();
    }

    /** The customer's open receivables not yet brought into this sale. */
    private double piutangLeft(Tx t) {
        if (t.partyUxid().isEmpty() || t.status.equals("OK")) {
            return 0;
        }
        double left = Links.piutangSaldo(server, t.partyUxid());
        for (Line l : t.lines) {
            if (l.productType.equals("BAYAR_PIUTANG")) {
                left -= l.saleValue();
            }
        }
        return Math.max(0, left);
    }

    /** A Transaction model. */
    static Json.Obj json(Tx t) {
        Json.Obj o = Json.obj();
        o.put("transaction_id", t.uxid);
        o.put("transaction_type", t.type);
        o.put("transaction_uxid", t.uxid);
        o.put("transaction_number", t.number);
        o.put("transaction_draft_name", t.draftName);
        o.put("transaction_operator_uxid", t.operatorUxid);
        o.put("transaction_operator_username", t.operatorUsername);
        o.put("transaction_operator_realname", t.operatorRealname);
        String p = "transaction_" + t.partyKey() + "_";
        for (String f : new String[] {"uxid", "realname", "code", "phone", "company", "email",
                "address1", "address2", "address3", "address4", "address5"}) {
            String v = t.party.get(f);
            o.put(p + f, v == null ? "" : v);
        }
        for (String f : new String[] {"realname", "code", "phone", "company", "email",
                "address1", "address2", "address3", "address4", "address5"}) {
            String v = t.shipping.get(f);
            o.put("transaction_shipping_" + f, v == null ? "" : v);
        }
        o.put("transaction_shipping_cost", t.shippingCost);
        o.put("transaction_weight", t.weight());
        o.put("transaction_value", t.value());
        o.put("transaction_discount_value", t.discountValue);
        o.put("transaction_discount_price", t.discountPrice());
        o.put("transaction_tax_percent", t.taxPercent);
        o.put("transaction_tax_value", t.taxValue());
        o.put("transaction_total", t.total());
        o.put("transaction_profit", t.profit());
        o.put("transaction_cash_pay", t.cashPay);
        o.put("transaction_cash_back", t.status.equals("OK") ? t.cashBack() : 0.0);
        CashierServer.putDate(o, "transaction", t.timestamp);
        o.put("transaction_timestamp", t.timestamp);
        o.put("transaction_terms", t.terms);
        o.put("transaction_note", "");
        o.put("transaction_date_fixed", "0");
        o.put("transaction_status", t.status);
        return o;
    }

    /** A Cart model. */
    static Json.Obj json(Tx t, Line l) {
        Json.Obj o = Json.obj();
        o.put("cart_id", l.uxid);
        o.put("cart_transaction_uxid", t.uxid);
        o.put("cart_type", t.type);
        o.put("cart_uxid", l.uxid);
        o.put("cart_operator_uxid", t.operatorUxid);
        o.put("cart_operator_username", t.operatorUsername);
        o.put("cart_operator_realname", t.operatorRealname);
        o.put("cart_" + t.partyKey() + "_uxid", t.partyUxid());
        o.put("cart_" + t.partyKey() + "_realname", t.partyName());
        o.put("cart_product_type", l.productType);
        o.put("cart_product_uxid", l.productUxid);
        o.put("cart_product_name", l.productName);
        o.put("cart_product_code", l.productCode);
        o.put("cart_product_unit", l.productUnit);
        o.put("cart_product_weight", l.productWeight);
        o.put("cart_product_base_price", l.basePrice);
        o.put("cart_product_sale_price", l.salePrice);
        o.put("cart_amount", l.amount);
        o.put("cart_weight", l.productWeight * l.amount);
        o.put("cart_base_value", l.baseValue());
        o.put("cart_sale_value", l.saleValue());
        o.put("cart_profit", t.sale() ? l.profit(t) : 0.0);
        int ts = t.status.equals("OK") ? t.timestamp : l.timestamp;
        CashierServer.putDate(o, "cart", ts);
        o.put("cart_timestamp", ts);
        o.put("cart_note", l.note);
        o.put("cart_discount_info", l.discountInfo);
        o.put("cart_change", "0");
        o.put("cart_status", t.status);
        return o;
    }

    // ---- header ------------------------------------------------------------------------------

    private String open(Request r) {
        Tx t = store().get(r.param("transaction_uxid"));
        if (t == null || !t.type.equals(type) || t.status.equals("TEMP")) {
            return error("Transaksi tidak ditemukan");
        }
        Device d = r.device();
        if (!t.uxid.equals(d.state.get(key()))) {
            detach(r, false);
            d.state.put(key(), t.uxid);
        }
        return state(r, t, null, null);
    }

    /** Closes a paid transaction, or cancels (discards) an unpaid one; answers a fresh one. */
    private String close(Request r) {
        detach(r, true);
        return state(r, current(r), "OK", null);
    }

    private String partySet(Request r) {
        Tx t = current(r);
        Json.Obj c = t.sale() ? Links.customer(server, r.param("customer_uxid"))
                : Links.supplier(server, r.param("supplier_uxid"));
        if (c == null) {
            return error(t.sale() ? "Customer tidak ditemukan" : "Supplier tidak ditemukan");
        }
        if (!c.str("uxid").equals(t.partyUxid())) {
            dropPiutangLines(t);
        }
        t.party.clear();
        for (Map.Entry<String, Object> e : c.map().entrySet()) {
            t.party.put(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
        }
        return state(r, t, "OK", null);
    }

    private String partyClear(Request r) {
        Tx t = current(r);
        dropPiutangLines(t);
        t.party.clear();
        return state(r, t, "OK", null);
    }

    /** Receivable lines belong to the customer they were brought in for. */
    private static void dropPiutangLines(Tx t) {
        if (!t.status.equals("OK")) {
            t.lines.removeIf(l -> l.productType.equals("BAYAR_PIUTANG"));
        }
    }

    interface Change {
        void apply(Tx t);
    }

    /** A change to an unpaid transaction. */
    String edit(Request r, Change c) {
        Tx t = current(r);
        if (t.status.equals("OK")) {
            return error("Transaksi sudah selesai");
        }
        c.apply(t);
        return state(r, t, "OK", null);
    }

    private String shippingUpdate(Request r) {
        Tx t = current(r);
        if (r.has("shipping_realname")) {
            for (String f : new String[] {"realname", "email", "company", "phone",
                    "address1", "address2", "address3", "address4", "address5"}) {
                t.shipping.put(f, r.param("shipping_" + f));
            }
        }
        // A paid transaction keeps its cost (the app still sends the hidden field): only the
        // address changes.
        if (!t.status.equals("OK")) {
            t.shippingCost = Math.max(0, r.num("shipping_cost"));
        }
        return state(r, t, "OK", null);
    }

    private String draftSave(Request r) {
        Tx t = current(r);
        if (t.status.equals("OK")) {
            return error("Transaksi sudah selesai");
        }
        if (t.lines.isEmpty()) {
            return error("Belum ada daftar belanja");
        }
        String name = r.param("draft_name").trim();
        if (name.isEmpty()) {
            name = "Antrian " + CashierServer.dateText(CashierServer.now());
        }
        t.draftName = name;
        t.status = "DRAFT";
        r.device().state.remove(key());
        return state(r, current(r), "OK", "Transaksi disimpan ke antrian: " + name);
    }

    // ---- lines -------------------------------------------------------------------------------

    String addProduct(Request r) {
        Json.Obj p = Links.product(server, r.param("product_uxid"));
        if (p == null) {
            return error("Produk tidak ditemukan");
        }
        return add(r, p, "OK", null);
    }

    /** sell/cart_add_product_from_etalase/: as cart_add_product; a paid sale makes way for a new one. */
    String addFromEtalase(Request r) {
        if (current(r).status.equals("OK")) {
            detach(r, false);
        }
        return addProduct(r);
    }

    private String addBarcode(Request r) {
        String code = r.param("product_code").trim();
        Json.Obj p = code.isEmpty() ? null : Links.productByCode(server, code);
        if (p == null) {
            return error("Produk dengan kode " + code + " tidak ditemukan");
        }
        if (!p.str("product_code").equals(code)) {
            // the app finds the line by the scanned text
            p = p.copy().put("product_code", code);
        }
        Tx t = current(r);
        if (!t.sale() && p.str("product_type").equals("JASA")) {
            return error(p.str("product_name") + " adalah jasa, tidak dapat dibeli");
        }
        return add(r, p, "OK", p.str("product_name") + " ditambahkan");
    }

    /** Adds one of the product, or one more when it is already in the cart. */
    private String add(Request r, Json.Obj p, String status, String message) {
        Tx t = current(r);
        if (t.status.equals("OK")) {
            return error("Transaksi sudah selesai");
        }
        String uxid = p.str("product_uxid");
        Line line = null;
        for (Line l : t.lines) {
            if (l.productUxid.equals(uxid)) {
                line = l;
            }
        }
        if (line == null) {
            line = new Line();
            line.uxid = CashierServer.newUxid();
            line.productType = p.str("product_type").isEmpty() ? "BARANG" : p.str("product_type");
            line.productUxid = uxid;
            line.productName = p.str("product_name");
            line.productCode = p.str("product_code");
            line.productUnit = p.str("product_unit");
            line.productWeight = p.dbl("product_weight");
            line.basePrice = p.dbl("product_base_price");
            line.salePrice = p.dbl("product_sale_price");
            line.amount = 1;
            line.timestamp = CashierServer.now();
            t.lines.add(line);
        } else {
            line.amount += 1;
            line.productCode = p.str("product_code");
        }
        discount(t, line);
        return state(r, t, status, message);
    }

    /** On sale lines: the product's discount package with the highest minimum amount the line reaches. */
    void discount(Tx t, Line l) {
        l.discountUnit = 0;
        l.discountInfo = "";
        if (!t.sale() || (!l.productType.equals("BARANG") && !l.productType.equals("JASA"))) {
            return;
        }
        Json.Obj d = Links.discountFor(server, l.productUxid, l.amount);
        double v = d == null ? 0 : d.dbl("discount_value");
        if (v > 0) {
            l.discountUnit = Math.min(l.salePrice, l.salePrice - ProductModule.discounted(l.salePrice, v));
            l.discountInfo = v < 100 ? "Diskon " + plain(v) + "%" : "Diskon " + plain(v);
        }
    }

    static String plain(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    private String cartUpdate(Request r) {
        Tx t = current(r);
        if (t.status.equals("OK")) {
            return error("Transaksi sudah selesai");
        }
        Line l = line(t, r.param("cart_uxid"));
        if (l == null) {
            return error("Data keranjang tidak ditemukan");
        }
        double amount = r.num("cart_amount");
        double price = r.num(t.sale() ? "cart_product_sale_price" : "cart_product_base_price");
        if (amount <= 0 || price <= 0) {
            return error("Jumlah dan harga harus lebih dari 0");
        }
        if (l.productType.equals("BAYAR_PIUTANG")) {
            return error("Pembayaran piutang tidak dapat diubah");
        }
        l.amount = amount;
        if (t.sale()) {
            l.salePrice = price;
        } else {
            l.basePrice = price;
        }
        if (r.has("cart_note")) {
            l.note = r.param("cart_note").trim();
        }
        discount(t, l);
        return state(r, t, "OK", null);
    }

    private String cartDelete(Request r) {
        Tx t = current(r);
        if (t.status.equals("OK")) {
            return error("Transaksi sudah selesai");
        }
        Line l = line(t, r.param("cart_uxid"));
        if (l == null) {
            return error("Data keranjang tidak ditemukan");
        }
        t.lines.remove(l);
        return state(r, t, "OK", null);
    }

    static Line line(Tx t, String uxid) {
        for (Line l : t.lines) {
            if (l.uxid.equals(uxid)) {
                return l;
            }
        }
        return null;
    }

    /** sell/cart_add_piutang/: one line for the customer's open receivables. */
    String addPiutang(Request r) {
        Tx t = current(r);
        if (t.status.equals("OK")) {
            return error("Transaksi sudah selesai");
        }
        if (t.partyUxid().isEmpty()) {
            return error("Pilih customer terlebih dahulu");
        }
        double left = piutangLeft(t);
        if (left <= 0) {
            return error("Customer tidak memiliki piutang");
        }
        Line line = null;
        for (Line l : t.lines) {
            if (l.productType.equals("BAYAR_PIUTANG")) {
                line = l;
            }
        }
        if (line == null) {
            line = new Line();
            line.uxid = CashierServer.newUxid();
            line.productType = "BAYAR_PIUTANG";
            line.productName = "Bayar Piutang " + t.partyName();
            line.productUnit = "";
            line.amount = 1;
            line.timestamp = CashierServer.now();
            t.lines.add(line);
        }
        line.salePrice += left;
        return state(r, t, "OK", null);
    }

    // ---- payment -----------------------------------------------------------------------------

    /**
     * pay_tunai_save (cash covers the total) and pay_kredit_save (a down payment below the total,
     * the rest becomes a receivable for sales or a payable for purchases).
     */
    private String pay(Request r, boolean kredit) {
        Tx t = current(r);
        if (t.status.equals("OK")) {
            return state(r, t, "OK", "Transaksi sudah dibayar");
        }
        if (t.lines.isEmpty() || t.value() <= 0) {
            return error("Belum ada daftar belanja");
        }
        String cashbox = r.param("cash_cashbox_uxid");
        if (!Links.cashboxExists(server, cashbox)) {
            return error("Kas tidak ditemukan");
        }
        // receivable lines count at most what is still owed now
        double owed = t.partyUxid().isEmpty() ? 0 : Links.piutangSaldo(server, t.partyUxid());
        for (Line l : new ArrayList<>(t.lines)) {
            if (l.productType.equals("BAYAR_PIUTANG")) {
                l.salePrice = Math.min(l.salePrice, owed);
                owed -= l.salePrice;
                if (l.salePrice <= 0) {
                    t.lines.remove(l);
                }
            }
        }
        double total = t.total();
        double cash = r.num("cash_pay");
        int tempo = 0;
        if (kredit) {
            if (t.partyUxid().isEmpty()) {
                return error(t.sale() ? "Pilih customer terlebih dahulu" : "Pilih supplier terlebih dahulu");
            }
            if (cash < 0 || cash >= total) {
                return error("Uang muka harus kurang dari total");
            }
            tempo = r.count("cash_tempo_day");
            if (tempo <= 0) {
                tempo = 30;
            }
        } else if (cash < total) {
            if (!type.equals("RSELL") && !type.equals("RBUY")) {
                return error("Uang pembayaran kurang");
            }
        }
        if (type.equals("RSELL") || type.equals("RBUY")) {
            // a return is settled at its total
            cash = total;
        }
        int ts = CashierServer.parseDate(r.param("cash_date_start"));
        String operator = r.device().operator;
        Json.Obj op = Links.operator(server, operator);
        t.operatorUxid = op.str("uxid");
        t.operatorUsername = op.str("username");
        t.operatorRealname = op.str("realname");

        t.timestamp = ts;
        t.cashPay = cash;
        t.status = "OK";
        t.number = store().nextNumber(type, ts);
        t.terms = kredit ? "Kredit " + tempo + " hari" : "Tunai";
        boolean in = type.equals("SELL") || type.equals("RBUY");
        String label = label() + " " + t.number + (t.partyName().isEmpty() ? "" : " - " + t.partyName());

        // the money received or paid (a down payment on credit); receivables brought into a sale
        // are settled by it (their cash is in the sale's)
        Links.addMovement(server, cashbox, in ? "IN" : "OUT", kredit ? cash : total, label, ts, operator, t);
        for (Line l : t.lines) {
            if (l.productType.equals("BAYAR_PIUTANG")) {
                settlePiutang(t, l.saleValue(), ts, operator);
            }
        }
        for (Line l : t.lines) {
            if (l.productType.equals("BARANG")) {
                Links.moveStock(server, t, l, stockSign() * l.amount, false);
            }
        }
        if (kredit) {
            double rest = total - cash;
            t.debtUxid = t.sale()
                    ? Links.createPiutang(server, t.partyUxid(), rest, tempo, ts, label, cashbox, operator, t.uxid)
                    : Links.createHutang(server, t.partyUxid(), rest, tempo, ts, label, cashbox, operator, t.uxid);
        }
        String msg = kredit ? "Transaksi " + t.number + " disimpan sebagai kredit"
                : "Transaksi " + t.number + " berhasil disimpan";
        return state(r, t, "OK", msg);
    }

    /** Pays the customer's open receivables, oldest first, up to value. */
    private void settlePiutang(Tx t, double value, int ts, String operator) {
        double left = value;
        for (Json.Obj p : Links.openPiutangs(server, t.partyUxid())) {
            if (left <= 0) {
                break;
            }
            double pay = Math.min(left, p.dbl("piutang_saldo"));
            if (pay <= 0) {
                continue;
            }
            String bayar = Links.payPiutang(server, p.str("piutang_uxid"), pay, ts, operator);
            if (bayar != null) {
                t.paidPiutangBayars.add(bayar);
                left -= pay;
            }
        }
    }

    /** Goods leave with sales and purchase returns, come in with purchases and sales returns. */
    int stockSign() {
        return type.equals("SELL") || type.equals("RBUY") ? -1 : 1;
    }

    String label() {
        switch (type) {
            case "SELL":
                return "Penjualan";
            case "RSELL":
                return "Retur Penjualan";
            case "BUY":
                return "Pembelian";
            default:
                return "Retur Pembelian";
        }
    }

    static int monthOf(int ts) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(ts), ZoneId.systemDefault()).getMonthValue();
    }

    /**
     * What the transactions need from the other modules, in one place: operators (AccountModule),
     * customers and suppliers, products with their discount packages (ProductModule), cashboxes and
     * cash movements (CashflowModule), receivables (PiutangModule) and payables (HutangModule).
     */
    static final class Links {
        private Links() {
        }

        /** uxid, username, realname of an operator ("" each when unknown). */
        static Json.Obj operator(CashierServer s, String username) {
            AccountModule a = s.module(AccountModule.class);
            return a == null ? Json.obj() : a.operatorInfo(username);
        }

        /** A customer's fields without the "customer_" prefix, or null. */
        static Json.Obj customer(CashierServer s, String uxid) {
            CustomerModule m = s.module(CustomerModule.class);
            return strip(m == null ? null : m.customer(uxid), "customer_");
        }

        static Json.Obj supplier(CashierServer s, String uxid) {
            SupplierModule m = s.module(SupplierModule.class);
            return strip(m == null ? null : m.supplier(uxid), "supplier_");
        }

        private static Json.Obj strip(Json.Obj o, String prefix) {
            if (o == null) {
                return null;
            }
            Json.Obj c = Json.obj();
            for (Map.Entry<String, Object> e : o.map().entrySet()) {
                if (e.getKey().startsWith(prefix)) {
                    c.put(e.getKey().substring(prefix.length()), e.getValue());
                }
            }
            return c;
        }

        /** A product (product_* keys), or null. */
        static Json.Obj product(CashierServer s, String uxid) {
            ProductModule m = s.module(ProductModule.class);
            return m == null ? null : m.product(uxid);
        }

        static Json.Obj productByCode(CashierServer s, String code) {
            ProductModule m = s.module(ProductModule.class);
            return m == null ? null : m.productByCode(code);
        }

        /** The product's discount package a line of this many units reaches, or null. */
        static Json.Obj discountFor(CashierServer s, String productUxid, double amount) {
            ProductModule m = s.module(ProductModule.class);
            return m == null ? null : m.discountFor(productUxid, amount);
        }

        /** Moves a good's stock; the history row is the cart line (undo: no link to the transaction). */
        static void moveStock(CashierServer s, Tx t, Line l, double delta, boolean undo) {
            ProductModule m = s.module(ProductModule.class);
            if (m == null) {
                return;
            }
            Json.Obj cart = json(t, l);
            if (undo) {
                cart.put("cart_transaction_uxid", "").put("cart_timestamp", CashierServer.now());
            }
            m.moveStock(l.productUxid, delta, (undo ? "Hapus " : "") + t.number, cart);
        }

        static boolean cashboxExists(CashierServer s, String uxid) {
            CashflowModule m = s.module(CashflowModule.class);
            return m != null && m.cashboxExists(uxid);
        }

        /** Writes a cash movement that points at the transaction; returns its uxid. */
        static String addMovement(CashierServer s, String cashbox, String flow, double value, String detail,
                int ts, String operator, Tx t) {
            CashflowModule m = s.module(CashflowModule.class);
            return m == null ? null : m.addMovement(cashbox, flow, value, detail, ts, operator, t.type, t.uxid);
        }

        /** Removes the cash movements that point at the transaction. */
        static void removeMovements(CashierServer s, Tx t) {
            CashflowModule m = s.module(CashflowModule.class);
            if (m != null) {
                m.removeByReference(t.uxid);
            }
        }

        static String createPiutang(CashierServer s, String customer, double value, int tempo, int ts, String detail,
                String cashbox, String operator, String reference) {
            PiutangModule m = s.module(PiutangModule.class);
            return m == null ? "" : m.createPiutang(customer, value, tempo, ts, detail, cashbox, operator, reference);
        }

        static String createHutang(CashierServer s, String supplier, double value, int tempo, int ts, String detail,
                String cashbox, String operator, String reference) {
            HutangModule m = s.module(HutangModule.class);
            return m == null ? "" : m.createHutang(supplier, value, tempo, ts, detail, cashbox, operator, reference);
        }

        /** What the customer still owes. */
        static double piutangSaldo(CashierServer s, String customer) {
            PiutangModule m = s.module(PiutangModule.class);
            return m == null ? 0 : m.saldo(customer);
        }

        /** The customer's receivables with saldo left, oldest first (piutang_uxid, piutang_saldo). */
        static List<Json.Obj> openPiutangs(CashierServer s, String customer) {
            PiutangModule m = s.module(PiutangModule.class);
            return m == null ? new ArrayList<>() : m.open(customer);
        }

        /** Records a payment of a receivable (its cash comes with the sale's); the payment's uxid or null. */
        static String payPiutang(CashierServer s, String piutang, double value, int ts, String operator) {
            PiutangModule m = s.module(PiutangModule.class);
            return m == null ? null : m.pay(piutang, value, null, ts, operator);
        }

        static void removePiutangBayar(CashierServer s, String bayar) {
            PiutangModule m = s.module(PiutangModule.class);
            if (m != null) {
                m.removeBayar(bayar);
            }
        }

        static void removeDebt(CashierServer s, Tx t) {
            if (t.debtUxid.isEmpty()) {
                return;
            }
            if (t.sale()) {
                PiutangModule m = s.module(PiutangModule.class);
                if (m != null) {
                    m.remove(t.debtUxid);
                }
            } else {
                HutangModule m = s.module(HutangModule.class);
                if (m != null) {
                    m.remove(t.debtUxid);
                }
            }
        }
    }
}
