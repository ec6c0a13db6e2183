/*
 * Models a product category as four strings (id, uxid, name and a default flag) and moves them to
 * and from a JSONObject keyed with the category_ prefix. A new instance takes its uxid from
 * TimeFunc.generateId with the prefix CAT, while the string constructor reads every field from
 * JSON instead; toJSON writes the same four keys that constructor reads, so getString output fed
 * back in restores the same values.
 */
package com.norritec.app.operator.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Category {

    private String id = "";
    private String uxid = "";
    private String name = "";
    /**
     * Kept as a string starting at "0"; any value read from JSON or passed to setDefault is stored
     * without checking.
     */
    private String isdefault = "0";

    public Category() {
        uxid = TimeFunc.generateId("CAT");
    }

    /**
     * Each key is read in its own try block, so a missing or unreadable key leaves only that field
     * at its initial value while the rest still load; text that is not a JSON object leaves all
     * four at their initial values, including an empty uxid, because no id is generated on this
     * path.
     */
    public Category(String jsonString) {
        try {
            JSONObject categoryJson = new JSONObject(jsonString);
            try {
                this.id = categoryJson.getString("category_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.uxid = categoryJson.getString("category_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.name = categoryJson.getString("category_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.isdefault = categoryJson.getString("category_default");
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

    public void setDefault(String isdefault) { this.isdefault = isdefault; }
    public String getDefault() { return this.isdefault; }

    /**
     * Convert object to json
     */
    public JSONObject toJSON() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("category_id", this.id);
            jsonObj.put("category_uxid", this.uxid);
            jsonObj.put("category_name", this.name);
            jsonObj.put("category_default", this.isdefault);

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
