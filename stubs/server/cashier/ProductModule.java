/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * ProductModule: the catalogue.
 *   product/category_list/         POST last_count -> categorys (20 a page); GET without
 *                                  last_count -> the whole list (the product forms need it)
 *   product/category_save|update|delete/  category_name, category_uxid -> message, status
 *   product/product_list|search/   all products;  product_sell_list|search/ goods and services,
 *   product/product_buy_list|search/ and product_stock_list|search/ goods only; category_name
 *                                  ("" or absent = all) filters the sell/buy lists -> products
 *   product/product_save|update/   product_type BARANG/JASA, product_category_name, product_name,
 *                                  product_code, product_unit, product_weight,
 *                                  product_base_price, product_sale_price -> product (on success)
 *   product/product_delete/        product_uxid (its price levels and discounts go with it)
 *   product/product_stock_plus_save|minus_save/  product_uxid, stock_date, stock_value,
 *                                  stock_token -> product; product_stock_history/ -> carts
 *   product/product_price_list|search|save|update|delete/, product_price_level/ -> prices
 *   product/product_discount_list|search|save|update|delete/ -> discounts
 *   images/<name>                  a product picture from stubs/server/images (404 when absent)
 *   signature.png                  the store's signature for the PDFs: stubs/server/signature.png
 *                                  when present, otherwise a small PNG drawn at start
 *
 * Stock is one number per good: manual adjustments move it, and the transaction modules call
 * moveStock(...); every move is kept as a Cart-shaped history row. A *_token sent again with a
 * save that already succeeded answers success without saving twice.
 */
package cashier;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

public class ProductModule extends Module {
    static final int PAGE = 20;

    private final Map<String, Json.Obj> categories = new LinkedHashMap<>();
    private final Map<String, Json.Obj> products = new LinkedHashMap<>();
    private final Map<String, Json.Obj> prices = new LinkedHashMap<>();
    private final Map<String, Json.Obj> discounts = new LinkedHashMap<>();
    /** Stock moves per product uxid, oldest first. */
    private final Map<String, List<Json.Obj>> history = new HashMap<>();
    /** "kind:token" of saves that succeeded -> uxid of the record they made. */
    private final Map<String, String> tokens = new HashMap<>();
    private final String defaultCategoryUxid;
    private byte[] signature;
    private int nextId = 1;

    public ProductModule(CashierServer server) {
        super(server);
        defaultCategoryUxid = server.setting("category.default.uxid", "CATEGORY-DEFAULT");
        Json.Obj c = Json.obj()
                .put("category_id", id())
                .put("category_uxid", defaultCategoryUxid)
                .put("category_name", server.setting("category.default.name", "Umum"))
                .put("category_default", "1");
        categories.put(defaultCategoryUxid, c);
    }

    private String id() {
        return String.valueOf(nextId++);
    }

    @Override
    void routes(Map<String, Route> routes) {
        routes.put("product/category_list/", this::categoryList);
        routes.put("product/category_save/", r -> categorySave(r, null));
        routes.put("product/category_update/", r -> {
            Json.Obj c = categories.get(r.param("category_uxid"));
            return c == null ? error("Kategori tidak ditemukan") : categorySave(r, c);
        });
        routes.put("product/category_delete/", this::categoryDelete);

        routes.put("product/product_list/", r -> productPage(r, "", null, false));
        routes.put("product/product_search/", r -> productPage(r, r.param("search"), null, false));
        routes.put("product/product_sell_list/", r -> productPage(r, "", r.param("category_name"), false));
        routes.put("product/product_sell_search/", r -> productPage(r, r.param("search"), r.param("category_name"), false));
        routes.put("product/product_buy_list/", r -> productPage(r, "", r.param("category_name"), true));
        routes.put("product/product_buy_search/", r -> productPage(r, r.param("search"), r.param("category_name"), true));
        routes.put("product/product_stock_list/", r -> productPage(r, "", null, true));
        routes.put("product/product_stock_search/", r -> productPage(r, r.param("search"), null, true));
        routes.put("product/product_save/", r -> productSave(r, null));
        routes.put("product/product_update/", r -> {
            Json.Obj p = products.get(r.param("product_uxid"));
            return p == null ? error("Produk tidak ditemukan") : productSave(r, p);
        });
        routes.put("product/product_delete/", this::productDelete);

        routes.put("product/product_stock_plus_save/", r -> stockSave(r, 1));
        routes.put("product/product_stock_minus_save/", r -> stockSave(r, -1));
        routes.put("product/product_stock_history/", this::stockHistory);

        routes.put("product/product_price_list/", r -> pricePage(r, ""));
        routes.put("product/product_price_search/", r -> pricePage(r, r.param("search")));
        routes.put("product/product_price_save/", r -> priceSave(r, null));
        routes.put("product/product_price_update/", r -> {
            Json.Obj p = prices.get(r.param("price_uxid"));
            return p == null ? error("Level harga tidak ditemukan") : priceSave(r, p);
        });
        routes.put("product/product_price_delete/", r -> {
            Json.Obj p = prices.remove(r.param("price_uxid"));
            return p == null ? error("Level harga tidak ditemukan")
                    : ok("Level harga " + p.str("price_name") + " telah dihapus");
        });
        routes.put("product/product_price_level/", this::priceLevel);

        routes.put("product/product_discount_list/", r -> discountPage(r, ""));
        routes.put("product/product_discount_search/", r -> discountPage(r, r.param("search")));
        routes.put("product/product_discount_save/", r -> discountSave(r, null));
        routes.put("product/product_discount_update/", r -> {
            Json.Obj d = discounts.get(r.param("discount_uxid"));
            return d == null ? error("Paket diskon tidak ditemukan") : discountSave(r, d);
        });
        routes.put("product/product_discount_delete/", r -> {
            Json.Obj d = discounts.remove(r.param("discount_uxid"));
            return d == null ? error("Paket diskon tidak ditemukan") : ok("Paket diskon telah dihapus");
        });

        routes.put("images/", this::image);
        routes.put("signature.png/", this::signature);
    }

    // ---- paging --------------------------------------------------------------------------------

    private static String page(Request r, String key, List<Json.Obj> rows) {
        int from = Math.min(r.count("last_count"), rows.size());
        int to = Math.min(from + PAGE, rows.size());
        return Json.obj().put(key, Json.strArr(rows.subList(from, to))).toString();
    }

    private static boolean contains(String text, String search) {
        return text.toLowerCase(Locale.ROOT).contains(search);
    }

    private static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    // ---- categories ----------------------------------------------------------------------------

    private List<Json.Obj> sortedCategories() {
        List<Json.Obj> list = new ArrayList<>(categories.values());
        list.sort(Comparator.comparing((Json.Obj c) -> lower(c.str("category_name"))));
        return list;
    }

    private String categoryList(Request r) {
        List<Json.Obj> list = sortedCategories();
        if (!r.has("last_count")) {
            // the product forms ask (GET, no parameters) for every category at once
            return Json.obj().put("categorys", Json.strArr(list)).toString();
        }
        return page(r, "categorys", list);
    }

    private Json.Obj categoryByName(String name) {
        for (Json.Obj c : categories.values()) {
            if (c.str("category_name").equalsIgnoreCase(name.trim())) {
                return c;
            }
        }
        return null;
    }

    private String categorySave(Request r, Json.Obj existing) {
        String name = r.param("category_name").trim();
        if (name.isEmpty()) {
            return error("Nama kategori harus diisi");
        }
        Json.Obj same = categoryByName(name);
        if (same != null && same != existing) {
            return error("Kategori " + same.str("category_name") + " sudah ada");
        }
        if (existing == null) {
            Json.Obj c = Json.obj()
                    .put("category_id", id())
                    .put("category_uxid", CashierServer.newUxid())
                    .put("category_name", name)
                    .put("category_default", "0");
            categories.put(c.str("category_uxid"), c);
            return ok("Kategori " + name + " tersimpan");
        }
        // products point at their category by name: they follow the new name
        String old = existing.str("category_name");
        for (Json.Obj p : products.values()) {
            if (p.str("product_category_name").equalsIgnoreCase(old)) {
                p.put("product_category_name", name);
            }
        }
        existing.put("category_name", name);
        return ok("Kategori " + name + " diperbarui");
    }

    private String categoryDelete(Request r) {
        Json.Obj c = categories.get(r.param("category_uxid"));
        if (c == null) {
            return error("Kategori tidak ditemukan");
        }
        if (c.str("category_default").equals("1")) {
            return error("Kategori " + c.str("category_name") + " adalah kategori default dan tidak bisa dihapus");
        }
        int used = 0;
        for (Json.Obj p : products.values()) {
            if (p.str("product_category_name").equalsIgnoreCase(c.str("category_name"))) {
                used++;
            }
        }
        if (used > 0) {
            return error("Kategori " + c.str("category_name") + " masih dipakai " + used + " produk");
        }
        categories.remove(c.str("category_uxid"));
        return ok("Kategori " + c.str("category_name") + " telah dihapus");
    }

    // ---- products ------------------------------------------------------------------------------

    /** What goes out: the stored product with its stock value. */
    private static Json.Obj out(Json.Obj p) {
        Json.Obj o = p.copy();
        o.put("product_value", p.dbl("product_stock_amount") * p.dbl("product_base_price"));
        return o;
    }

    private String productPage(Request r, String search, String category, boolean goodsOnly) {
        String s = lower(search.trim());
        String cat = category == null ? "" : category.trim();
        List<Json.Obj> rows = new ArrayList<>();
        for (Json.Obj p : products.values()) {
            if (goodsOnly && !p.str("product_type").equals("BARANG")) {
                continue;
            }
            if (!cat.isEmpty() && !p.str("product_category_name").equalsIgnoreCase(cat)) {
                continue;
            }
            if (!s.isEmpty() && !contains(p.str("product_name"), s) && !contains(p.str("product_code"), s)
                    && !contains(p.str("product_category_name"), s)) {
                continue;
            }
            rows.add(out(p));
        }
        rows.sort(Comparator.comparing((Json.Obj p) -> lower(p.str("product_name")))
                .thenComparing(p -> p.str("product_code")));
        return page(r, "products", rows);
    }

    private String productSave(Request r, Json.Obj existing) {
        String type = r.param("product_type").trim().toUpperCase(Locale.ROOT);
        String name = r.param("product_name").trim();
        String code = r.param("product_code").trim().toUpperCase(Locale.ROOT);
        String unit = r.param("product_unit").trim();
        if (!type.equals("BARANG") && !type.equals("JASA")) {
            return error("Jenis produk harus BARANG atau JASA");
        }
        if (name.isEmpty()) {
            return error("Nama produk harus diisi");
        }
        if (code.isEmpty()) {
            return error("Kode produk harus diisi");
        }
        for (Json.Obj p : products.values()) {
            if (p != existing && p.str("product_code").equalsIgnoreCase(code)) {
                return error("Kode " + code + " sudah dipakai produk " + p.str("product_name"));
            }
        }
        String categoryName = r.param("product_category_name").trim();
        Json.Obj category = categoryName.isEmpty() ? categories.get(defaultCategoryUxid) : categoryByName(categoryName);
        if (category == null) {
            return error("Kategori " + categoryName + " tidak ditemukan");
        }
        double weight = type.equals("JASA") ? 0 : r.num("product_weight");
        double base = type.equals("JASA") ? 0 : r.num("product_base_price");
        double sale = r.num("product_sale_price");
        if (weight < 0 || base < 0 || sale < 0) {
            return error("Harga dan berat tidak boleh negatif");
        }
        Json.Obj p = existing;
        if (p == null) {
            p = Json.obj()
                    .put("product_id", id())
                    .put("product_uxid", CashierServer.newUxid())
                    .put("product_stock_in", 0.0)
                    .put("product_stock_out", 0.0)
                    .put("product_stock_amount", 0.0)
                    .put("product_image", "")
                    .put("product_info", "")
                    .put("product_detail", "")
                    .put("product_latitude", "")
                    .put("product_longitude", "");
        }
        p.put("product_type", type)
                .put("product_category_name", category.str("category_name"))
                .put("product_code", code)
                .put("product_name", name)
                .put("product_unit", unit.isEmpty() ? (type.equals("JASA") ? "jasa" : "pcs") : unit)
                .put("product_weight", weight)
                .put("product_base_price", base)
                .put("product_sale_price", sale)
                .put("product_timestamp", CashierServer.now());
        products.put(p.str("product_uxid"), p);
        return status("OK", "Produk " + name + (existing == null ? " tersimpan" : " diperbarui"))
                .put("product", out(p).toString())
                .toString();
    }

    private String productDelete(Request r) {
        Json.Obj p = products.remove(r.param("product_uxid"));
        if (p == null) {
            return error("Produk tidak ditemukan");
        }
        String uxid = p.str("product_uxid");
        prices.values().removeIf(x -> x.str("price_product_uxid").equals(uxid));
        discounts.values().removeIf(x -> x.str("discount_product_uxid").equals(uxid));
        history.remove(uxid);
        return ok("Produk " + p.str("product_name") + " telah dihapus");
    }

    // ---- stock ---------------------------------------------------------------------------------

    private String stockSave(Request r, int sign) {
        Json.Obj p = products.get(r.param("product_uxid"));
        if (p == null) {
            return error("Produk tidak ditemukan");
        }
        String token = (sign > 0 ? "stock_plus:" : "stock_minus:") + r.param("stock_token");
        if (!r.param("stock_token").isEmpty() && tokens.containsKey(token)) {
            return status("OK", "Stok sudah tersimpan").put("product", out(p).toString()).toString();
        }
        if (!p.str("product_type").equals("BARANG")) {
            return error("Produk jasa tidak memiliki stok");
        }
        double value = r.num("stock_value");
        if (value <= 0) {
            return error("Jumlah stok harus lebih dari 0");
        }
        if (sign < 0 && value > p.dbl("product_stock_amount")) {
            return error("Stok " + p.str("product_name") + " tidak cukup, sisa "
                    + number(p.dbl("product_stock_amount")) + " " + p.str("product_unit"));
        }
        int ts = CashierServer.parseDate(r.param("stock_date"));
        Json.Obj op = operator(r);
        Json.Obj cart = Json.obj()
                .put("cart_type", sign > 0 ? "TAMBAH STOK" : "KURANGI STOK")
                .put("cart_transaction_uxid", "")
                .put("cart_operator_uxid", op.str("uxid"))
                .put("cart_operator_username", op.str("username"))
                .put("cart_operator_realname", op.str("realname"))
                .put("cart_timestamp", ts);
        String detail = (sign > 0 ? "Penambahan stok" : "Pengurangan stok") + " oleh "
                + (op.str("realname").isEmpty() ? "operator" : op.str("realname"));
        moveStock(p.str("product_uxid"), sign * value, detail, cart);
        if (!r.param("stock_token").isEmpty()) {
            tokens.put(token, p.str("product_uxid"));
        }
        return status("OK", "Stok " + p.str("product_name") + (sign > 0 ? " bertambah " : " berkurang ")
                + number(value) + " " + p.str("product_unit") + ", sekarang "
                + number(p.dbl("product_stock_amount")) + " " + p.str("product_unit"))
                .put("product", out(p).toString())
                .toString();
    }

    private Json.Obj operator(Request r) {
        AccountModule a = server.module(AccountModule.class);
        return a == null ? Json.obj().put("uxid", "").put("username", "").put("realname", "") : a.operator(r);
    }

    private static String number(double d) {
        if (d == Math.rint(d)) {
            return String.valueOf((long) d);
        }
        return String.valueOf(d);
    }

    private String stockHistory(Request r) {
        List<Json.Obj> moves = history.getOrDefault(r.param("product_uxid"), new ArrayList<>());
        List<Json.Obj> rows = new ArrayList<>(moves);
        // newest first; moves of the same second keep their order, latest first
        rows.sort(Comparator.comparingInt((Json.Obj c) -> c.integer("cart_timestamp"))
                .thenComparingInt(c -> Integer.parseInt(c.str("cart_id")))
                .reversed());
        return page(r, "carts", rows);
    }

    // ---- price levels --------------------------------------------------------------------------

    private Json.Obj priceOut(Json.Obj price) {
        Json.Obj o = price.copy();
        Json.Obj p = products.get(price.str("price_product_uxid"));
        if (p != null) {
            o.put("price_product_code", p.str("product_code"))
                    .put("price_product_name", p.str("product_name"))
                    .put("price_product_unit", p.str("product_unit"))
                    .put("price_product_base_price", p.dbl("product_base_price"))
                    .put("price_product_sale_price", p.dbl("product_sale_price"));
        }
        return o;
    }

    private List<Json.Obj> sortedPrices(String productUxid) {
        List<Json.Obj> rows = new ArrayList<>();
        for (Json.Obj price : prices.values()) {
            if (productUxid == null || price.str("price_product_uxid").equals(productUxid)) {
                rows.add(priceOut(price));
            }
        }
        rows.sort(Comparator.comparing((Json.Obj x) -> lower(x.str("price_product_name")))
                .thenComparingDouble(x -> x.dbl("price_value")));
        return rows;
    }

    private String pricePage(Request r, String search) {
        String s = lower(search.trim());
        List<Json.Obj> rows = new ArrayList<>();
        for (Json.Obj x : sortedPrices(null)) {
            if (s.isEmpty() || contains(x.str("price_product_name"), s) || contains(x.str("price_product_code"), s)
                    || contains(x.str("price_name"), s)) {
                rows.add(x);
            }
        }
        return page(r, "prices", rows);
    }

    private String priceSave(Request r, Json.Obj existing) {
        String token = "price:" + r.param("price_token");
        if (existing == null && !r.param("price_token").isEmpty() && tokens.containsKey(token)) {
            return ok("Level harga sudah tersimpan");
        }
        Json.Obj p = products.get(existing == null ? r.param("price_product_uxid") : existing.str("price_product_uxid"));
        if (p == null) {
            return error("Produk tidak ditemukan");
        }
        String name = r.param("price_name").trim();
        double value = r.num("price_value");
        if (name.isEmpty()) {
            return error("Nama level harga harus diisi");
        }
        if (value <= 0) {
            return error("Harga harus lebih dari 0");
        }
        for (Json.Obj x : prices.values()) {
            if (x != existing && x.str("price_product_uxid").equals(p.str("product_uxid"))
                    && x.str("price_name").equalsIgnoreCase(name)) {
                return error("Level harga " + name + " untuk " + p.str("product_name") + " sudah ada");
            }
        }
        Json.Obj price = existing;
        if (price == null) {
            price = Json.obj()
                    .put("price_id", id())
                    .put("price_uxid", CashierServer.newUxid())
                    .put("price_product_uxid", p.str("product_uxid"));
        }
        price.put("price_name", name).put("price_value", value);
        prices.put(price.str("price_uxid"), price);
        if (!r.param("price_token").isEmpty()) {
            tokens.put(token, price.str("price_uxid"));
        }
        return ok("Level harga " + name + " untuk " + p.str("product_name")
                + (existing == null ? " tersimpan" : " diperbarui"));
    }

    private String priceLevel(Request r) {
        if (!products.containsKey(r.param("product_uxid"))) {
            return Json.obj().put("status", "ERROR").put("message", "Produk tidak ditemukan")
                    .put("prices", "[]").toString();
        }
        return Json.obj().put("prices", Json.strArr(sortedPrices(r.param("product_uxid")))).toString();
    }

    // ---- discounts -----------------------------------------------------------------------------

    private Json.Obj discountOut(Json.Obj d) {
        Json.Obj o = d.copy();
        Json.Obj p = products.get(d.str("discount_product_uxid"));
        if (p != null) {
            double sale = p.dbl("product_sale_price");
            o.put("discount_product_code", p.str("product_code"))
                    .put("discount_product_name", p.str("product_name"))
                    .put("discount_product_unit", p.str("product_unit"))
                    .put("discount_product_base_price", p.dbl("product_base_price"))
                    .put("discount_product_sale_price", sale)
                    .put("discount_product_price", discounted(sale, d.dbl("discount_value")));
        }
        return o;
    }

    /** The unit price after a discount: value below 100 = percent, 100 or more = amount off. */
    public static double discounted(double sale, double value) {
        return value < 100 ? sale - sale * value / 100 : sale - value;
    }

    private List<Json.Obj> sortedDiscounts(String productUxid) {
        List<Json.Obj> rows = new ArrayList<>();
        for (Json.Obj d : discounts.values()) {
            if (productUxid == null || d.str("discount_product_uxid").equals(productUxid)) {
                rows.add(discountOut(d));
            }
        }
        rows.sort(Comparator.comparing((Json.Obj x) -> lower(x.str("discount_product_name")))
                .thenComparingDouble(x -> x.dbl("discount_amount")));
        return rows;
    }

    private String discountPage(Request r, String search) {
        String s = lower(search.trim());
        List<Json.Obj> rows = new ArrayList<>();
        for (Json.Obj x : sortedDiscounts(null)) {
            if (s.isEmpty() || contains(x.str("discount_product_name"), s) || contains(x.str("discount_product_code"), s)) {
                rows.add(x);
            }
        }
        return page(r, "discounts", rows);
    }

    private String discountSave(Request r, Json.Obj existing) {
        String token = "discount:" + r.param("discount_token");
        if (existing == null && !r.param("discount_token").isEmpty() && tokens.containsKey(token)) {
            return ok("Paket diskon sudah tersimpan");
        }
        Json.Obj p = products.get(existing == null ? r.param("discount_product_uxid") : existing.str("discount_product_uxid"));
        if (p == null) {
            return error("Produk tidak ditemukan");
        }
        double amount = r.num("discount_amount");
        double value = r.num("discount_value");
        if (amount <= 0) {
            return error("Jumlah minimal harus lebih dari 0");
        }
        if (value <= 0) {
            return error("Nilai diskon harus lebih dari 0");
        }
        if (value >= 100 && value > p.dbl("product_sale_price")) {
            return error("Potongan melebihi harga jual " + p.str("product_name"));
        }
        for (Json.Obj x : discounts.values()) {
            if (x != existing && x.str("discount_product_uxid").equals(p.str("product_uxid"))
                    && x.dbl("discount_amount") == amount) {
                return error("Paket diskon " + p.str("product_name") + " untuk jumlah " + number(amount) + " sudah ada");
            }
        }
        Json.Obj d = existing;
        if (d == null) {
            d = Json.obj()
                    .put("discount_id", id())
                    .put("discount_uxid", CashierServer.newUxid())
                    .put("discount_product_uxid", p.str("product_uxid"))
                    .put("discount_expired", 0);
        }
        d.put("discount_amount", amount).put("discount_value", value).put("discount_timestamp", CashierServer.now());
        discounts.put(d.str("discount_uxid"), d);
        if (!r.param("discount_token").isEmpty()) {
            tokens.put(token, d.str("discount_uxid"));
        }
        return ok("Paket diskon " + p.str("product_name") + (existing == null ? " tersimpan" : " diperbarui"));
    }

    // ---- files ---------------------------------------------------------------------------------

    private String image(Request r) throws IOException {
        String name = r.path().substring("images/".length());
        Path dir = server.home().resolve("images");
        Path file = dir.resolve(name).normalize();
        if (!name.isEmpty() && file.getParent() != null && file.getParent().equals(dir.normalize())
                && Files.isRegularFile(file)) {
            String type = Files.probeContentType(file);
            r.reply(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
            return null;
        }
        r.reply(404, "application/json; charset=utf-8",
                error("Gambar tidak ditemukan").getBytes(StandardCharsets.UTF_8));
        return null;
    }

    private String signature(Request r) throws IOException {
        Path file = server.home().resolve("signature.png");
        if (Files.isRegularFile(file)) {
            r.reply(200, "image/png", Files.readAllBytes(file));
            return null;
        }
        if (signature == null) {
            signature = drawSignature();
        }
        r.reply(200, "image/png", signature);
        return null;
    }

    /** A small signature stroke in a white box. */
    private static byte[] drawSignature() throws IOException {
        BufferedImage img = new BufferedImage(200, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 80);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0x1a, 0x2a, 0x6c));
        g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        Path2D.Double s = new Path2D.Double();
        s.moveTo(20, 55);
        s.curveTo(35, 10, 50, 10, 55, 50);
        s.curveTo(60, 70, 75, 20, 90, 40);
        s.curveTo(100, 55, 115, 25, 130, 45);
        s.curveTo(145, 60, 160, 35, 180, 30);
        g.draw(s);
        g.drawLine(20, 68, 180, 68);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- what other modules use ----------------------------------------------------------------

    /** The product with this uxid (product_* keys, a copy), or null. */
    public Json.Obj product(String uxid) {
        Json.Obj p = uxid == null ? null : products.get(uxid.trim());
        return p == null ? null : out(p);
    }

    /** The product whose code is this text (a scanned barcode; case ignored), or null. */
    public Json.Obj productByCode(String code) {
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        for (Json.Obj p : products.values()) {
            if (p.str("product_code").equalsIgnoreCase(code.trim())) {
                return out(p);
            }
        }
        return null;
    }

    /** A product's price levels (price_* keys with the product's prices). */
    public List<Json.Obj> prices(String productUxid) {
        return sortedPrices(productUxid);
    }

    /** A product's discounts (discount_* keys, discount_product_price computed), by amount. */
    public List<Json.Obj> discounts(String productUxid) {
        return sortedDiscounts(productUxid);
    }

    /**
     * The discount that applies to a line of this many units: the one with the highest minimum
     * amount not above it, or null.
     */
    public Json.Obj discountFor(String productUxid, double amount) {
        Json.Obj best = null;
        for (Json.Obj d : sortedDiscounts(productUxid)) {
            if (d.dbl("discount_amount") <= amount && (best == null || d.dbl("discount_amount") > best.dbl("discount_amount"))) {
                best = d;
            }
        }
        return best;
    }

    /** Moves a good's stock by delta (sale: negative) and records the move with this note. */
    public Json.Obj moveStock(String productUxid, double delta, String detail) {
        return moveStock(productUxid, delta, detail, null);
    }

    /**
     * Moves a good's stock by delta and records the move. cart, when given, is the Cart-shaped
     * line that caused it (cart_type SELL/RSELL/BUY/RBUY, cart_transaction_uxid, cart_operator_*,
     * cart_customer_*, cart_supplier_*, cart_timestamp, prices ...): its keys are copied into the
     * history row, so the stock history can open that transaction. Services (JASA) keep no stock.
     * Returns the product after the move (a copy), or null when there is no such product.
     */
    public Json.Obj moveStock(String productUxid, double delta, String detail, Json.Obj cart) {
        Json.Obj p = productUxid == null ? null : products.get(productUxid.trim());
        if (p == null) {
            return null;
        }
        if (!p.str("product_type").equals("BARANG") || delta == 0) {
            return out(p);
        }
        if (delta > 0) {
            p.put("product_stock_in", p.dbl("product_stock_in") + delta);
        } else {
            p.put("product_stock_out", p.dbl("product_stock_out") - delta);
        }
        p.put("product_stock_amount", p.dbl("product_stock_in") - p.dbl("product_stock_out"));

        Json.Obj row = Json.obj();
        if (cart != null) {
            row.map().putAll(cart.map());
        }
        int ts = row.has("cart_timestamp") && row.integer("cart_timestamp") > 0
                ? row.integer("cart_timestamp") : CashierServer.now();
        double base = p.dbl("product_base_price");
        double sale = row.has("cart_product_sale_price") ? row.dbl("cart_product_sale_price") : p.dbl("product_sale_price");
        row.put("cart_id", id())
                .put("cart_uxid", CashierServer.newUxid())
                .put("cart_type", row.str("cart_type").isEmpty() ? "STOK" : row.str("cart_type"))
                .put("cart_transaction_uxid", row.str("cart_transaction_uxid"))
                .put("cart_product_type", p.str("product_type"))
                .put("cart_product_uxid", p.str("product_uxid"))
                .put("cart_product_name", p.str("product_name"))
                .put("cart_product_code", p.str("product_code"))
                .put("cart_product_unit", p.str("product_unit"))
                .put("cart_product_weight", p.dbl("product_weight"))
                .put("cart_product_base_price", row.has("cart_product_base_price") ? row.dbl("cart_product_base_price") : base)
                .put("cart_product_sale_price", sale)
                .put("cart_amount", delta)
                .put("cart_weight", Math.abs(delta) * p.dbl("product_weight"))
                .put("cart_note", detail == null ? "" : detail)
                .put("cart_status", "OK")
                .put("cart_change", "0")
                .put("cart_timestamp", ts);
        if (!row.has("cart_base_value")) {
            row.put("cart_base_value", Math.abs(delta) * row.dbl("cart_product_base_price"));
        }
        if (!row.has("cart_sale_value")) {
            row.put("cart_sale_value", 0.0);
        }
        if (!row.has("cart_profit")) {
            row.put("cart_profit", 0.0);
        }
        for (String k : new String[] {"cart_operator_uxid", "cart_operator_username", "cart_operator_realname",
            "cart_customer_uxid", "cart_customer_realname", "cart_supplier_uxid", "cart_supplier_realname",
            "cart_discount_info"}) {
            row.put(k, row.str(k));
        }
        CashierServer.putDate(row, "cart", ts);
        history.computeIfAbsent(p.str("product_uxid"), k -> new ArrayList<>()).add(row);
        return out(p);
    }

    /** A product's stock moves (Cart-shaped rows, copies), oldest first. */
    public List<Json.Obj> stockMoves(String productUxid) {
        List<Json.Obj> list = new ArrayList<>();
        for (Json.Obj c : history.getOrDefault(productUxid, new ArrayList<>())) {
            list.add(c.copy());
        }
        return list;
    }

    /** Every product (copies), in the order they were entered. */
    public List<Json.Obj> all() {
        List<Json.Obj> list = new ArrayList<>();
        for (Json.Obj p : products.values()) {
            list.add(out(p));
        }
        return list;
    }
}
