/*
 * Holds one price entry and converts it to and from a flat JSON object whose keys all start with
 * "price_". A new entry built with no arguments gets a generated uxid, while one rebuilt from a
 * JSON string takes every value, uxid included, from that string. toJSON writes the same ten keys
 * the JSON constructor reads, so getString output can be passed back into the String constructor
 * to recreate the fields. Parsing errors are printed and never thrown, so callers always receive
 * an object, possibly holding only defaults.
 */
package com.norritec.app.operator.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

/*
	 * Price Class Model
	 * - id
	 * - uxid: generated with prefix PRC
	 * - name
	 * - product_uxid: Product UxId
	 * - product_code
	 * - product_name
	 * - product_unit
	 * - product_base_price: HARGA DASAR (HARGA BELI)
	 * - product_sale_price: HARGA JUAL
	 * - value
 */
public class Price {

    /**
     * Every field starts as an empty string or zero. The JSON constructor leaves that initial
     * value in place for any key it cannot read, so getters return "" or 0 rather than null when
     * data is absent.
     */
    private String id = "";
    private String uxid = "";
    private String name = "";
    private String product_uxid = "";
    private String product_code = "";
    private String product_name = "";
    private String product_unit = "";
    private double product_base_price = 0;
    private double product_sale_price = 0;
    private double value = 0;

    // Constructor
    public Price() {
        // Only this constructor generates a uxid. A Price built from JSON keeps "" as its uxid
        // when the price_uxid key is missing.
        this.uxid = TimeFunc.generateId("PRC");
    }

    // Constructor
    public Price(String jsonString) {
        try {
            // If jsonString is not valid JSON, this line throws and control goes to the outer
            // catch. The trace is printed and the object comes back with every field at its
            // initial value, uxid included.
            JSONObject priceJson = new JSONObject(jsonString);

            // Each key is read in its own try block, so a missing or unreadable key skips only
            // that field. For example, JSON without price_name still fills id, uxid and the three
            // numbers.
            try {
                this.id = priceJson.getString("price_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.uxid = priceJson.getString("price_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.name = priceJson.getString("price_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.product_uxid = priceJson.getString("price_product_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.product_code = priceJson.getString("price_product_code");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.product_name = priceJson.getString("price_product_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.product_unit = priceJson.getString("price_product_unit");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // A missing numeric key leaves 0, which cannot be told apart from a stored zero.
                this.product_base_price = priceJson.getDouble("price_product_base_price");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.product_sale_price = priceJson.getDouble("price_product_sale_price");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.value = priceJson.getDouble("price_value");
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

    public void setName(String name) { this.name = name; }
    public String getName() { return this.name; }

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

    public void setProductSalePrice(double product_sale_price) { this.product_sale_price = product_sale_price; }
    public double getProductSalePrice() { return this.product_sale_price; }

    public void setValue(double value) { this.value = value; }
    public double getValue() { return this.value; }

    /**
     * org.json drops a key whose value is null, so a String field set to null is left out here and
     * reads back as "". A NaN or infinite double makes put throw, and the catch then skips every
     * later put. A NaN base price therefore omits sale price and value too.
     */
    public JSONObject toJSON() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("price_id", this.id);
            jsonObj.put("price_uxid", this.uxid);
            jsonObj.put("price_name", this.name);
            jsonObj.put("price_product_uxid", this.product_uxid);
            jsonObj.put("price_product_code", this.product_code);
            jsonObj.put("price_product_name", this.product_name);
            jsonObj.put("price_product_unit", this.product_unit);
            jsonObj.put("price_product_base_price", this.product_base_price);
            jsonObj.put("price_product_sale_price", this.product_sale_price);
            jsonObj.put("price_value", this.value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Builds a fresh JSONObject on each call, so the text always reflects the current field
     * values.
     */
    public String getString() {
        return toJSON().toString();
    }
}
