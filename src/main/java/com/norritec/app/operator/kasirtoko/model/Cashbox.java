/*
 * Holds a cash box record, made of an id, a generated uxid, a name and a default flag, and
 * converts it to and from JSON text under cashbox_-prefixed keys.
 */
package com.norritec.app.operator.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Cashbox {

    private String id = "";
    private String uxid = "";
    private String name = "";
    /**
     * A text flag, not a boolean; setDefault and the JSON constructor pass values through
     * unchecked.
     */
    private String isdefault = "0";

    /**
     * Only uxid is generated, with the CBX prefix; no timestamp is kept.
     */
    public Cashbox() {
        this.uxid = TimeFunc.generateId("CBX");
    }

    /**
     * Reads each key separately, so a missing key keeps only that field's default, and unparsable
     * text keeps all defaults with an empty uxid.
     */
    public Cashbox(String jsonString) {

        try {
            JSONObject cashboxJson = new JSONObject(jsonString);
            try {
                this.id = cashboxJson.getString("cashbox_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.uxid = cashboxJson.getString("cashbox_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.name = cashboxJson.getString("cashbox_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.isdefault = cashboxJson.getString("cashbox_default");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setUxid(String uxid) {
        this.uxid = uxid;
    }

    public String getUxid() {
        return this.uxid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setDefault(String isdefault) {
        this.isdefault = isdefault;
    }

    public String getDefault() {
        return this.isdefault;
    }

    /**
     * Saving Cashbox to JSON
     */
    public JSONObject toJSON() {

        // Uses the same keys the string constructor reads, so getString output can be read back.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("cashbox_id",this.id);
            jsonObj.put("cashbox_uxid",this.uxid);
            jsonObj.put("cashbox_name",this.name);
            jsonObj.put("cashbox_default",this.isdefault);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    public String getString(){
        return this.toJSON().toString();
    }

}
