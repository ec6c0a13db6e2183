/*
 * Holds one product record and converts it to and from a flat JSON object whose keys all start
 * with "product_". The no-argument constructor generates a uxid and records the current timestamp
 * through TimeFunc. The String constructor instead takes every field, uxid and timestamp included,
 * from the JSON. toJSON writes the same twenty keys the JSON constructor reads, so getString
 * output rebuilds the same fields. Parse and write errors are printed and swallowed, never thrown,
 * so a bad key or string yields an object with default values rather than an exception.
 */
package com.norritec.app.operator.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

/*
	 * Product Class Model
	 * - id
	 * - type
	 * - category_name
	 * - latitude
	 * - longitude
	 * - uxid: generated with prefix PRD
	 * - code
	 * - name
	 * - info: INFORMASI SINGKAT
	 * - detail
	 * - image
	 * - unit
	 * - weight: ISI
	 * - base_price: HARGA DASAR (HARGA BELI)
	 * - sale_price: HARGA JUAL
	 * - stock_in: STOK MASUK
	 * - stock_out: STOK KELUAR
	 * - stock_amount: TOTAL STOK
	 * - value
	 * - timestamp
 */
public class Product {

    /**
     * String fields start as "" and numeric fields as 0. Any key the JSON constructor cannot read
     * keeps this value, so getters never see null from a failed parse.
     */
    private String id = "";
    private String type = "";
    private String category_name = "";
    /**
     * Latitude and longitude are kept as strings exactly as received. They are not parsed or
     * range-checked anywhere in this class.
     */
    private String latitude = "";
    private String longitude = "";
    private String uxid = "";
    private String code = "";
    private String name = "";
    private String info = "";
    private String detail = "";
    private String image = "";
    private String unit = "";
    private double weight = 0;
    private double base_price = 0;
    private double sale_price = 0;
    private double stock_in = 0;
    private double stock_out = 0;
    private double stock_amount = 0;
    private double value = 0;
    /**
     * Stored as an int. The no-argument constructor sets it from TimeFunc.getTimestamp, and the
     * JSON constructor reads it with getInt.
     */
    private int timestamp = 0;

    // Constructor
    public Product() {
        // uxid and timestamp are filled only on this path. A Product rebuilt from JSON without
        // product_uxid or product_timestamp keeps "" and 0.
        this.uxid = TimeFunc.generateId("PRD");
        this.timestamp = TimeFunc.getTimestamp();
    }

    // Constructor
    public Product(String jsonString) {
        try {
            // Invalid JSON throws here and goes to the outer catch after printing. The object is
            // returned with all twenty fields at their initial values, including an empty uxid and
            // a timestamp of 0.
            JSONObject productJson = new JSONObject(jsonString);

            // Each key sits in its own try block, so one missing or mistyped key skips only that
            // field. For example, JSON without product_image still fills every other field.
            try {
                this.id = productJson.getString("product_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.type = productJson.getString("product_type");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.category_name = productJson.getString("product_category_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Read as strings like the other text fields, so coordinates must arrive as JSON
                // strings to be taken as given.
                this.latitude = productJson.getString("product_latitude");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.longitude = productJson.getString("product_longitude");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.uxid = productJson.getString("product_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.code = productJson.getString("product_code");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.name = productJson.getString("product_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.info = productJson.getString("product_info");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.detail = productJson.getString("product_detail");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.image = productJson.getString("product_image");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.unit = productJson.getString("product_unit");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // A missing numeric key leaves 0, which is indistinguishable from a real zero
                // weight or price.
                this.weight = productJson.getDouble("product_weight");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.base_price = productJson.getDouble("product_base_price");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.sale_price = productJson.getDouble("product_sale_price");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.stock_in = productJson.getDouble("product_stock_in");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.stock_out = productJson.getDouble("product_stock_out");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Stock amount is read as its own key and is never computed from stock in and stock
            // out. Input with in 10, out 3 and amount 5 keeps all three values as given.
            try {
                this.stock_amount = productJson.getDouble("product_stock_amount");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.value = productJson.getDouble("product_value");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // A missing product_timestamp leaves 0, which differs from the no-argument
                // constructor, where the timestamp is always set.
                this.timestamp = productJson.getInt("product_timestamp");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setId(String id) { this.id = id; }
    public String getId() { return this.id; }

    public void setType(String type) { this.type = type; }
    public String getType() { return this.type; }

    public void setCategoryName(String category_name) { this.category_name = category_name; }
    public String getCategoryName() { return this.category_name; }

    public void setLatitude(String latitude) { this.latitude = latitude; }
    public String getLatitude() { return this.latitude; }

    public void setLongitude(String longitude) { this.longitude = longitude; }
    public String getLongitude() { return this.longitude; }

    public void setUxid(String uxid) { this.uxid = uxid; }
    public String getUxid() { return this.uxid; }

    public void setCode(String code) { this.code = code; }
    public String getCode() { return this.code; }

    public void setName(String name) { this.name = name; }
    public String getName() { return this.name; }

    public void setInfo(String info) { this.info = info; }
    public String getInfo() { return this.info; }

    public void setDetail(String detail) { this.detail = detail; }
    public String getDetail() { return this.detail; }

    public void setImage(String image) { this.image = image; }
    public String getImage() { return this.image; }

    public void setUnit(String unit) { this.unit = unit; }
    public String getUnit() { return this.unit; }

    public void setWeight(double weight) { this.weight = weight; }
    public double getWeight() { return this.weight; }

    public void setBasePrice(double base_price) { this.base_price = base_price; }
    public double getBasePrice() { return this.base_price; }

    public void setSalePrice(double sale_price) { this.sale_price = sale_price; }
    public double getSalePrice() { return this.sale_price; }

    public void setStockIn(double stock_in) { this.stock_in = stock_in; }
    public double getStockIn() { return this.stock_in; }

    public void setStockOut(double stock_out) { this.stock_out = stock_out; }
    public double getStockOut() { return this.stock_out; }

    public void setStockAmount(double stock_amount) { this.stock_amount = stock_amount; }
    public double getStockAmount() { return this.stock_amount; }

    public void setValue(double value) { this.value = value; }
    public double getValue() { return this.value; }

    public void setTimestamp(int timestamp) { this.timestamp = timestamp; }
    public int getTimestamp() { return this.timestamp; }

    /**
     * org.json omits a key whose value is null, so a String field set to null disappears here and
     * reads back as "". A NaN or infinite double makes put throw, and the catch skips every later
     * key. A NaN weight therefore also drops prices, stock, value and timestamp from the result.
     */
    public JSONObject toJSON() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("product_id", this.id);
            jsonObj.put("product_type", this.type);
            jsonObj.put("product_category_name", this.category_name);
            jsonObj.put("product_latitude", this.latitude);
            jsonObj.put("product_longitude", this.longitude);
            jsonObj.put("product_uxid", this.uxid);
            jsonObj.put("product_code", this.code);
            jsonObj.put("product_name", this.name);
            jsonObj.put("product_info", this.info);
            jsonObj.put("product_detail", this.detail);
            jsonObj.put("product_image", this.image);
            jsonObj.put("product_unit", this.unit);
            jsonObj.put("product_weight", this.weight);
            jsonObj.put("product_base_price", this.base_price);
            jsonObj.put("product_sale_price", this.sale_price);
            jsonObj.put("product_stock_in", this.stock_in);
            jsonObj.put("product_stock_out", this.stock_out);
            jsonObj.put("product_stock_amount", this.stock_amount);
            jsonObj.put("product_value", this.value);
            jsonObj.put("product_timestamp", this.timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Serialises through toJSON on each call, producing the text form the String constructor
     * parses.
     */
    public String getString() {
        return toJSON().toString();
    }
}
