/*
 * Holds a discount on one product: copied product details, prices, a discount value, amount,
 * expiry and a timestamp, converted to and from a JSONObject keyed with the discount_ prefix. The
 * final product_price is derived inside setProductSalePrice and setValue, each of which recomputes
 * it from the current pair of sale price and value, so both should be set before the price is
 * read; setProductPrice can still overwrite the result directly. A new instance takes its uxid
 * from TimeFunc.generateId with the prefix DSC and its timestamp from TimeFunc.getTimestamp, while
 * the string constructor takes both from JSON.
 */
package com.norritec.app.operator.kasirtoko.model;

import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Discount {

    private String id = "";
    private String uxid = "";
    private String product_uxid = "";
    private String product_code = "";
    private String product_name = "";
    private String product_unit = "";
    private double product_base_price = 0;
    private double product_sale_price = 0;
    /**
     * Derived price: the sale-price and value setters overwrite it, and the string constructor
     * takes it as stored without recomputing.
     */
    private double product_price = 0;
    private double amount = 0;
    /**
     * The threshold of 100 in the two price setters decides how this number is applied to the sale
     * price.
     */
    private double value = 0;
    private int expired = 0;
    private int timestamp = 0;

    public Discount() {
        uxid = TimeFunc.generateId("DSC");
        timestamp = TimeFunc.getTimestamp();
    }

    /**
     * Reads each key in a separate try, so one absent or mistyped key leaves only that field at
     * its initial empty string or zero; invalid JSON text leaves every field at its initial value,
     * with uxid empty and timestamp 0 since nothing is generated here.
     */
    public Discount(String jsonString) {
        try {
            JSONObject discountJson = new JSONObject(jsonString);
            try {
                this.id = discountJson.getString("discount_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.uxid = discountJson.getString("discount_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.product_uxid = discountJson.getString("discount_product_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.product_code = discountJson.getString("discount_product_code");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.product_name = discountJson.getString("discount_product_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.product_unit = discountJson.getString("discount_product_unit");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.product_base_price = discountJson.getDouble("discount_product_base_price");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.product_sale_price = discountJson.getDouble("discount_product_sale_price");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.product_price = discountJson.getDouble("discount_product_price");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.amount = discountJson.getDouble("discount_amount");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.value = discountJson.getDouble("discount_value");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.expired = discountJson.getInt("discount_expired");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.timestamp = discountJson.getInt("discount_timestamp");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setId(String id) { this.id = id; }
    public String getId() { return this.id; }

    public void setUxid(String uxid) { this.uxid = uxid; }
    public String getUxid() { return this.uxid; }

    public void setProductUxid(String product_uxid) { this.product_uxid = product_uxid; }
    public String getProductUxid() { return this.product_uxid; }

    public void setProductCode(String product_code) { this.product_code = product_code; }
    public String getProductCode() { return this.product_code; }

    public void setProductName(String product_name) { this.product_name = product_name; }
    public String getProductName() { return this.product_name; }

    public void setProductUnit(String product_unit) { this.product_unit = product_unit; }
    public String getProductUnit() { return this.product_unit; }

    public void setProductBasePrice(double product_base_price) { this.product_base_price = product_base_price; }
    public double getProductBasePrice() { return this.product_base_price; }

    /**
     * Stores the sale price and then recomputes product_price from it and the current value, so a
     * value set earlier is applied to the new price.
     */
    public void setProductSalePrice(double product_sale_price) { this.product_sale_price = product_sale_price;

        // The branch depends only on value: below 100 (for example 10, 99.5 or a negative number)
        // it goes through diBagi(value, 100), diKali with the sale price and diKurangi from the
        // sale price; exactly 100 or more (for example 2500) is passed whole to diKurangi against
        // the sale price.
        if(this.value < 100) {
            double discount_percent = StringFunc.diBagi(this.value, 100);
            double discount_price = StringFunc.diKali(discount_percent, this.product_sale_price);
            this.product_price = StringFunc.diKurangi(this.product_sale_price, discount_price);
        } else {
            this.product_price = StringFunc.diKurangi(this.product_sale_price, this.value);
        }

    }
    public double getProductSalePrice() { return this.product_sale_price; }

    public void setProductPrice(double product_price) { this.product_price = product_price; }
    public double getProductPrice() { return this.product_price; }

    public void setAmount(double amount) { this.amount = amount; }
    public double getAmount() { return this.amount; }

    /**
     * Same recomputation as setProductSalePrice, so whichever of the two is called last fixes
     * product_price from the final pair; setting value before any sale price computes against the
     * initial sale price of 0.
     */
    public void setValue(double value) { this.value = value;

        if(this.value < 100) {
            double discount_percent = StringFunc.diBagi(this.value, 100);
            double discount_price = StringFunc.diKali(discount_percent, this.product_sale_price);
            this.product_price = StringFunc.diKurangi(this.product_sale_price, discount_price);
        } else {
            this.product_price = StringFunc.diKurangi(this.product_sale_price, this.value);
        }

    }
    public double getValue() { return this.value; }

    public void setExpired(int expired) { this.expired = expired; }
    public int getExpired() { return this.expired; }

    public void setTimestamp(int timestamp) { this.timestamp = timestamp; }
    public int getTimestamp() { return this.timestamp; }

    /**
     * Convert object to json
     */
    public JSONObject toJSON() {
        // All puts share one try, so a JSONException from any of them (org.json rejects NaN or
        // infinite doubles) stops the later keys from being added and the partial object is still
        // returned.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("discount_id", this.id);
            jsonObj.put("discount_uxid", this.uxid);
            jsonObj.put("discount_product_uxid", this.product_uxid);
            jsonObj.put("discount_product_code", this.product_code);
            jsonObj.put("discount_product_name", this.product_name);
            jsonObj.put("discount_product_unit", this.product_unit);
            jsonObj.put("discount_product_base_price", this.product_base_price);
            jsonObj.put("discount_product_sale_price", this.product_sale_price);
            jsonObj.put("discount_product_price", this.product_price);
            jsonObj.put("discount_amount", this.amount);
            jsonObj.put("discount_value", this.value);
            jsonObj.put("discount_expired", this.expired);
            jsonObj.put("discount_timestamp", this.timestamp);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * converserd object to string
     */
    public String getString() {
        return toJSON().toString();
    }

}
