/*
 * Holds one cart record: the operator, reseller, customer and supplier involved, one product with
 * its unit prices and weight, a quantity, values derived from those, a timestamp split into day,
 * month, year and date strings, and free-text fields. A new record gets a fresh id and the current
 * time. A record read back from JSON text takes each field from cart_-prefixed keys, the same keys
 * toJSON writes, so getString output can be fed back into the string constructor. The quantity and
 * price setters recompute weight, base value, sale value and profit through StringFunc, so the
 * order of setter calls decides which derived values are current.
 */
package com.norritec.app.operator.kasirtoko.model;

import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable record with no validation; every field starts as an empty string or zero except change
 * and status.
 */
public class Cart {

    /**
     * Row id; the no-argument constructor leaves it empty, and only the JSON constructor or setId
     * fill it.
     */
    private String id = "";
    private String transaction_uxid = "";
    private String type = "";
    /**
     * Generated with the CART prefix by the no-argument constructor; the JSON constructor leaves
     * it empty when cart_uxid is missing.
     */
    private String uxid = "";
    private String operator_uxid = "";
    private String operator_username = "";
    private String operator_realname = "";
    private String reseller_uxid = "";
    private String reseller_realname = "";
    private String customer_uxid = "";
    private String customer_realname = "";
    private String supplier_uxid = "";
    private String supplier_realname = "";
    private String product_type = "";
    private String product_uxid = "";
    private String product_name = "";
    private String product_code = "";
    private String product_unit = "";
    /**
     * Per-unit values that setProductWeight, setProductSalePrice and setAmount combine with amount
     * to refresh the derived fields below.
     */
    private double product_weight = 0;
    private double product_base_price = 0;
    private double product_sale_price = 0;
    /**
     * Quantity; setAmount is the only setter that refreshes all four derived fields from it.
     */
    private double amount = 0;
    /**
     * Derived fields: weight from product_weight and amount, base_value and sale_value from the
     * two prices and amount, and profit from sale_value and base_value, each through StringFunc.
     * Their own setters overwrite them without touching anything else.
     */
    private double weight = 0;
    private double base_value = 0;
    private double sale_value = 0;
    private double profit = 0;
    /**
     * Calendar parts derived from timestamp by TimeFunc in the no-argument constructor and in
     * setTimestamp.
     */
    private String day = "";
    private String month = "";
    private String year = "";
    private String date = "";
    /**
     * Kept as an int, both here and under the cart_timestamp key.
     */
    private int timestamp = 0;
    private String note = "";
    private String discount_info = "";
    /**
     * Kept as text, with "0" as its default rather than a number.
     */
    private String change = "0";
    /**
     * New carts start as TEMP; only setStatus and the JSON constructor change it.
     */
    private String status = "TEMP";

    /**
     * Reads the timestamp once and derives day, month, year and date from that same value, so the
     * four strings match it when the cart is created.
     */
    public Cart() {
        this.uxid = TimeFunc.generateId("CART");
        this.timestamp = TimeFunc.getTimestamp();
        this.day = TimeFunc.getDay(this.timestamp);
        this.month = TimeFunc.getMonth(this.timestamp);
        this.year = TimeFunc.getYear(this.timestamp);
        this.date = TimeFunc.getDateTime(this.timestamp);
    }

    /**
     * Rebuilds a cart from text such as getString produces. Each key is read in its own try, so a
     * missing or wrongly typed key only prints a stack trace and leaves that field at its declared
     * default while the remaining keys are still read. Text that is not a JSON object leaves every
     * field at its default. No uxid or timestamp is generated here.
     */
    public Cart(String jsonString) {

        try {
            JSONObject cartJson = new JSONObject(jsonString);
            try {
                this.id = cartJson.getString("cart_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.transaction_uxid = cartJson.getString("cart_transaction_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.type = cartJson.getString("cart_type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.uxid = cartJson.getString("cart_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.operator_uxid = cartJson.getString("cart_operator_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.operator_username = cartJson.getString("cart_operator_username");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.operator_realname = cartJson.getString("cart_operator_realname");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.reseller_uxid = cartJson.getString("cart_reseller_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.reseller_realname = cartJson.getString("cart_reseller_realname");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.customer_uxid = cartJson.getString("cart_customer_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.customer_realname = cartJson.getString("cart_customer_realname");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.supplier_uxid = cartJson.getString("cart_supplier_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.supplier_realname = cartJson.getString("cart_supplier_realname");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.product_type = cartJson.getString("cart_product_type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.product_uxid = cartJson.getString("cart_product_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.product_name = cartJson.getString("cart_product_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.product_code = cartJson.getString("cart_product_code");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.product_unit = cartJson.getString("cart_product_unit");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.product_weight = cartJson.getDouble("cart_product_weight");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.product_base_price = cartJson.getDouble("cart_product_base_price");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.product_sale_price = cartJson.getDouble("cart_product_sale_price");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.amount = cartJson.getDouble("cart_amount");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Stored derived values are taken as they are and not recomputed from amount and
                // prices, so they can differ from what setAmount would produce.
                this.weight = cartJson.getDouble("cart_weight");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.base_value = cartJson.getDouble("cart_base_value");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.sale_value = cartJson.getDouble("cart_sale_value");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.profit = cartJson.getDouble("cart_profit");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Date parts are read as stored rather than derived from cart_timestamp, unlike
                // setTimestamp, so edited input can make them disagree.
                this.day = cartJson.getString("cart_day");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.month = cartJson.getString("cart_month");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.year = cartJson.getString("cart_year");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.date = cartJson.getString("cart_date");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.timestamp = cartJson.getInt("cart_timestamp");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.note = cartJson.getString("cart_note");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.discount_info = cartJson.getString("cart_discount_info");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.change = cartJson.getString("cart_change");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.status = cartJson.getString("cart_status");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            // Reached only when the text itself cannot be parsed as a JSON object; the cart then
            // keeps all defaults.
            e.printStackTrace();
        }

    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setTransactionUxid(String transaction_uxid) {
        this.transaction_uxid = transaction_uxid;
    }

    public String getTransactionUxid() {
        return this.transaction_uxid;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public void setUxid(String uxid) {
        this.uxid = uxid;
    }

    public String getUxid() {
        return this.uxid;
    }

    public void setOperatorUxid(String operator_uxid) {
        this.operator_uxid = operator_uxid;
    }

    public String getOperatorUxid() {
        return this.operator_uxid;
    }

    public void setOperatorUsername(String operator_username) {
        this.operator_username = operator_username;
    }

    public String getOperatorUsername() {
        return this.operator_username;
    }

    public void setOperatorRealname(String operator_realname) {
        this.operator_realname = operator_realname;
    }

    public String getOperatorRealname() {
        return this.operator_realname;
    }

    public void setResellerUxid(String reseller_uxid) {
        this.reseller_uxid = reseller_uxid;
    }

    public String getResellerUxid() {
        return this.reseller_uxid;
    }

    public void setResellerRealname(String reseller_realname) {
        this.reseller_realname = reseller_realname;
    }

    public String getResellerRealname() {
        return this.reseller_realname;
    }

    public void setCustomerUxid(String customer_uxid) {
        this.customer_uxid = customer_uxid;
    }

    public String getCustomerUxid() {
        return this.customer_uxid;
    }

    public void setCustomerRealname(String customer_realname) {
        this.customer_realname = customer_realname;
    }

    public String getCustomerRealname() {
        return this.customer_realname;
    }

    public void setSupplierUxid(String supplier_uxid) {
        this.supplier_uxid = supplier_uxid;
    }

    public String getSupplierUxid() {
        return this.supplier_uxid;
    }

    public void setSupplierRealname(String supplier_realname) {
        this.supplier_realname = supplier_realname;
    }

    public String getSupplierRealname() {
        return this.supplier_realname;
    }

    public void setProductType(String product_type) {
        this.product_type = product_type;
    }

    public String getProductType() {
        return this.product_type;
    }

    /**
     * Trims surrounding whitespace before storing; a null argument throws NullPointerException
     * from trim.
     */
    public void setProductUxid(String product_uxid) {
        this.product_uxid = product_uxid.trim();
    }

    /**
     * Trims again on read, which also covers values loaded untrimmed through the JSON constructor.
     */
    public String getProductUxid() {
        return this.product_uxid.trim();
    }

    public void setProductName(String product_name) {
        this.product_name = product_name;
    }

    public String getProductName() {
        return this.product_name;
    }

    public void setProductCode(String product_code) {
        this.product_code = product_code;
    }

    public String getProductCode() {
        return this.product_code;
    }

    public void setProductUnit(String product_unit) {
        this.product_unit = product_unit;
    }

    public String getProductUnit() {
        return this.product_unit;
    }

    /**
     * Refreshes only weight, from the new per-unit weight and the current amount; base_value,
     * sale_value and profit are left as they are.
     */
    public void setProductWeight(double product_weight) {
        this.product_weight = product_weight;
        this.weight = StringFunc.diKali(product_weight,this.amount);
    }

    public double getProductWeight() {
        return this.product_weight;
    }

    /**
     * Changes only the stored price; the derived values stay stale until setProductSalePrice or
     * setAmount runs, so set the base price before either of those.
     */
    public void setProductBasePrice(double product_base_price) {
        this.product_base_price = product_base_price;
    }

    public double getProductBasePrice() {
        return this.product_base_price;
    }

    /**
     * Besides the sale price, recomputes base_value and sale_value from both stored prices and the
     * current amount, then profit from those two. Profit comes last because it reads the freshly
     * set values.
     */
    public void setProductSalePrice(double product_sale_price) {
        this.product_sale_price = product_sale_price;
        this.base_value = StringFunc.diKali(this.product_base_price,this.amount);
        this.sale_value = StringFunc.diKali(this.product_sale_price,this.amount);
        this.profit = StringFunc.diKurangi(this.sale_value,this.base_value);
    }

    public double getProductSalePrice() {
        return this.product_sale_price;
    }

    /**
     * Recomputes every derived field in dependency order: weight, base_value and sale_value from
     * amount, then profit from the new sale_value and base_value. Calling it after the prices and
     * weight are set leaves all four consistent.
     */
    public void setAmount(double amount) {
        this.amount = amount;
        this.weight = StringFunc.diKali(this.product_weight,this.amount);
        this.base_value = StringFunc.diKali(this.product_base_price,this.amount);
        this.sale_value = StringFunc.diKali(this.product_sale_price,this.amount);
        this.profit = StringFunc.diKurangi(this.sale_value,this.base_value);
    }

    public double getAmount() {
        return this.amount;
    }

    /**
     * Overwrites the derived weight directly; a later setAmount or setProductWeight replaces it
     * again.
     */
    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getWeight() {
        return this.weight;
    }

    /**
     * Direct overwrite of a derived value; the next setAmount or setProductSalePrice recomputes
     * it.
     */
    public void setBaseValue(double base_value) {
        this.base_value = base_value;
    }

    public double getBaseValue() {
        return this.base_value;
    }

    public void setSaleValue(double sale_value) {
        this.sale_value = sale_value;
    }

    public double getSaleValue() {
        return this.sale_value;
    }

    /**
     * Overwrites profit without checking it against sale_value and base_value; setAmount and
     * setProductSalePrice recompute it.
     */
    public void setProfit(double profit) {
        this.profit = profit;
    }

    public double getProfit() {
        return this.profit;
    }

    /**
     * Changes only this part; timestamp and the other date parts are not updated to match.
     */
    public void setDay(String day) {
        this.day = day;
    }

    public String getDay() {
        return this.day;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getMonth() {
        return this.month;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getYear() {
        return this.year;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return this.date;
    }

    /**
     * Keeps the date parts consistent with the timestamp by recomputing all four through TimeFunc.
     */
    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
        this.day = TimeFunc.getDay(timestamp);
        this.month = TimeFunc.getMonth(timestamp);
        this.year = TimeFunc.getYear(timestamp);
        this.date = TimeFunc.getDateTime(timestamp);
    }

    public int getTimestamp() {
        return this.timestamp;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return this.note;
    }

    public void setDiscountInfo(String discount_info) {
        this.discount_info = discount_info;
    }

    public String getDiscountInfo() {
        return this.discount_info;
    }

    /**
     * Stored as given, with no numeric check.
     */
    public void setChange(String change) {
        this.change = change;
    }

    public String getChange() {
        return this.change;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return this.status;
    }

    /**
     * Saving Cart to JSON
     */
    public JSONObject toJSON() {

        // Writes every field under the same cart_-prefixed keys the JSON constructor reads. If a
        // put throws, the trace is printed and the object built so far is returned.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("cart_id",this.id);
            jsonObj.put("cart_transaction_uxid",this.transaction_uxid);
            jsonObj.put("cart_type",this.type);
            jsonObj.put("cart_uxid",this.uxid);
            jsonObj.put("cart_operator_uxid",this.operator_uxid);
            jsonObj.put("cart_operator_username",this.operator_username);
            jsonObj.put("cart_operator_realname",this.operator_realname);
            jsonObj.put("cart_reseller_uxid",this.reseller_uxid);
            jsonObj.put("cart_reseller_realname",this.reseller_realname);
            jsonObj.put("cart_customer_uxid",this.customer_uxid);
            jsonObj.put("cart_customer_realname",this.customer_realname);
            jsonObj.put("cart_supplier_uxid",this.supplier_uxid);
            jsonObj.put("cart_supplier_realname",this.supplier_realname);
            jsonObj.put("cart_product_type",this.product_type);
            jsonObj.put("cart_product_uxid",this.product_uxid);
            jsonObj.put("cart_product_name",this.product_name);
            jsonObj.put("cart_product_code",this.product_code);
            jsonObj.put("cart_product_unit",this.product_unit);
            // Numeric fields are written as JSON numbers, matching the getDouble and getInt reads
            // in the string constructor.
            jsonObj.put("cart_product_weight",this.product_weight);
            jsonObj.put("cart_product_base_price",this.product_base_price);
            jsonObj.put("cart_product_sale_price",this.product_sale_price);
            jsonObj.put("cart_amount",this.amount);
            jsonObj.put("cart_weight",this.weight);
            jsonObj.put("cart_base_value",this.base_value);
            jsonObj.put("cart_sale_value",this.sale_value);
            jsonObj.put("cart_profit",this.profit);
            jsonObj.put("cart_day",this.day);
            jsonObj.put("cart_month",this.month);
            jsonObj.put("cart_year",this.year);
            jsonObj.put("cart_date",this.date);
            jsonObj.put("cart_timestamp",this.timestamp);
            jsonObj.put("cart_note",this.note);
            jsonObj.put("cart_discount_info",this.discount_info);
            jsonObj.put("cart_change",this.change);
            jsonObj.put("cart_status",this.status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    /**
     * Compact JSON text of toJSON, suitable as input to Cart(String).
     */
    public String getString(){
        return this.toJSON().toString();
    }

}
