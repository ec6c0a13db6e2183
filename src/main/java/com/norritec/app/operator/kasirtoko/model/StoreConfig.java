/*
 * Holds store settings and converts them to and from a flat JSON object whose keys all start with
 * "store_". Unlike the other models, several fields have non-empty defaults (name, category,
 * coordinates, phone, footnote). Both the empty constructor and any key missing from the JSON
 * leave these defaults in place. toJSON writes the same eleven keys the JSON constructor reads, so
 * getString output can be passed back to the String constructor. Parse and write errors are
 * printed and swallowed, so construction never fails on bad input.
 */
package com.norritec.app.operator.kasirtoko.model;

import org.json.JSONException;
import org.json.JSONObject;

/*
	 * Store Config / Setting Class Model
	 * 1. email
	 * 2. owner
	 * 3. name
	 * 4. category
	 * 5. longitude
	 * 6. latitude
	 * 7. company
	 * 8. phone
	 * 9. address
	 * 10. footnote
	 * 11. markup: DEFAULT MARKUP
 */
public class StoreConfig {

    /**
     * These initial values act as fallbacks: a key absent from the JSON keeps them. For example,
     * JSON lacking store_footnote still yields "TERIMA KASIH".
     */
    private String store_email = "";
    private String store_owner = "";
    private String store_name = "NAMA TOKO";
    private String store_category = "TOKO";
    /**
     * Coordinates are strings defaulting to "0". They are not parsed as numbers anywhere in this
     * class.
     */
    private String store_longitude = "0";
    private String store_latitude = "0";
    private String store_company = "";
    private String store_phone = "0000-0000-0000";
    private String store_address = "";
    private String store_footnote = "TERIMA KASIH";
    /**
     * Default markup is 0. Like the other fields, it is only stored here and is not applied to any
     * price in this class.
     */
    private double store_markup = 0;

    /**
     * Leaves every field at its initial value. Nothing is generated here, unlike the Price and
     * Product constructors.
     */
    public StoreConfig() {

    }

    // Constructor
    public StoreConfig(String jsonString) {
        try {
            // Invalid JSON throws here and goes to the outer catch after printing. The object then
            // keeps all eleven initial values, including the non-empty ones.
            JSONObject storeJson = new JSONObject(jsonString);

            // Each key is read in its own try block, so a missing or unreadable key changes only
            // that field. For example, JSON with only store_email sets the email and keeps every
            // other default.
            try {
                this.store_email = storeJson.getString("store_email");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.store_owner = storeJson.getString("store_owner");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A missing store_name keeps "NAMA TOKO", not "". Callers therefore cannot tell a
            // stored default from an unset name.
            try {
                this.store_name = storeJson.getString("store_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.store_category = storeJson.getString("store_category");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.store_longitude = storeJson.getString("store_longitude");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.store_latitude = storeJson.getString("store_latitude");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.store_company = storeJson.getString("store_company");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.store_phone = storeJson.getString("store_phone");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.store_address = storeJson.getString("store_address");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.store_footnote = storeJson.getString("store_footnote");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // A missing or non-numeric store_markup leaves 0.
                this.store_markup = storeJson.getDouble("store_markup");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setStoreEmail(String store_email) { this.store_email = store_email; }
    public String getStoreEmail() { return this.store_email; }

    public void setStoreOwner(String store_owner) { this.store_owner = store_owner; }
    public String getStoreOwner() { return this.store_owner; }

    public void setStoreName(String store_name) { this.store_name = store_name; }
    public String getStoreName() { return this.store_name; }

    public void setStoreCategory(String store_category) { this.store_category = store_category; }
    public String getStoreCategory() { return this.store_category; }

    public void setStoreLongitude(String store_longitude) { this.store_longitude = store_longitude; }
    public String getStoreLongitude() { return this.store_longitude; }

    public void setStoreLatitude(String store_latitude) { this.store_latitude = store_latitude; }
    public String getStoreLatitude() { return this.store_latitude; }

    public void setStoreCompany(String store_company) { this.store_company = store_company; }
    public String getStoreCompany() { return this.store_company; }

    public void setStorePhone(String store_phone) { this.store_phone = store_phone; }
    public String getStorePhone() { return this.store_phone; }

    public void setStoreAddress(String store_address) { this.store_address = store_address; }
    public String getStoreAddress() { return this.store_address; }

    public void setStoreFootnote(String store_footnote) { this.store_footnote = store_footnote; }
    public String getStoreFootnote() { return this.store_footnote; }

    public void setStoreMarkup(double store_markup) { this.store_markup = store_markup; }
    public double getStoreMarkup() { return this.store_markup; }

    /**
     * org.json omits a key whose value is null, so a setting set to null is absent here. On
     * re-read it falls back to the non-empty default, not "". A NaN or infinite markup makes put
     * throw, but it is the last key, so the other ten are still written.
     */
    public JSONObject toJSON() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("store_email", this.store_email);
            jsonObj.put("store_owner", this.store_owner);
            jsonObj.put("store_name", this.store_name);
            jsonObj.put("store_category", this.store_category);
            jsonObj.put("store_longitude", this.store_longitude);
            jsonObj.put("store_latitude", this.store_latitude);
            jsonObj.put("store_company", this.store_company);
            jsonObj.put("store_phone", this.store_phone);
            jsonObj.put("store_address", this.store_address);
            jsonObj.put("store_footnote", this.store_footnote);
            jsonObj.put("store_markup", this.store_markup);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Serialises through toJSON on each call, giving the text form the String constructor reads.
     */
    public String getString() {
        return toJSON().toString();
    }
}
