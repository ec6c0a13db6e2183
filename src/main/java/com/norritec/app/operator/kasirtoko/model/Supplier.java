/*
 * Keeps one supplier record as eleven plain strings and maps it to and from a flat JSON object. An
 * instance comes either from the no-arg constructor, which assigns a new id, or from parsing JSON
 * text. Callers then edit it through the setters and serialise it with toJSON or getString. No
 * value is validated or trimmed: each field holds exactly what the JSON or a setter gave it and is
 * written back under its key.
 */
package com.norritec.app.operator.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A supplier as the server sends it, with keys prefixed "supplier_". getString() writes the same keys,
 * so its output can be read back by new Supplier(String).
 */
public class Supplier {

    /**
     * All fields begin as "", so each getter yields "" instead of null unless a constructor or
     * setter has stored another value.
     */
    private String uxid = "";
    private String realname = "";
    private String code = "";
    private String email = "";
    private String company = "";
    private String phone = "";
    private String address1 = "";
    private String address2 = "";
    private String address3 = "";
    private String address4 = "";
    private String address5 = "";

    /**
     * Only this constructor generates a uxid, with the "SUP" prefix.
     */
    public Supplier() {
        // The id is assigned once here; toJSON copies it as is, so each JSON form of this supplier
        // keeps the same uxid.
        this.uxid = TimeFunc.generateId("SUP");
    }

    /**
     * Each key is read in its own try block, so a missing key keeps that field's default ("").
     */
    public Supplier(String jsonString) {
        try {
            // Parsing happens before any field is read, so text that is not a JSON object throws
            // at this point and every field keeps "".
            JSONObject supplierJson = new JSONObject(jsonString);
            try {
                // The parsing path never generates an id, so JSON lacking supplier_uxid leaves
                // uxid as "".
                this.uxid = supplierJson.getString("supplier_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.realname = supplierJson.getString("supplier_realname");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.code = supplierJson.getString("supplier_code");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.email = supplierJson.getString("supplier_email");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.company = supplierJson.getString("supplier_company");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.phone = supplierJson.getString("supplier_phone");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.address1 = supplierJson.getString("supplier_address1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.address2 = supplierJson.getString("supplier_address2");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.address3 = supplierJson.getString("supplier_address3");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.address4 = supplierJson.getString("supplier_address4");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.address5 = supplierJson.getString("supplier_address5");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            // Only a text that fails to parse lands here; the constructor still completes, every
            // field stays empty, and the caller sees no exception.
            e.printStackTrace();
        }
    }

    /**
     * Overrides the generated id; whatever is stored here is what toJSON writes.
     */
    public void setUxid(String uxid) { this.uxid = uxid; }
    public String getUxid() { return this.uxid; }

    public void setRealname(String realname) { this.realname = realname; }
    public String getRealname() { return this.realname; }

    public void setCode(String code) { this.code = code; }
    public String getCode() { return this.code; }

    public void setEmail(String email) { this.email = email; }
    public String getEmail() { return this.email; }

    public void setCompany(String company) { this.company = company; }
    public String getCompany() { return this.company; }

    public void setPhone(String phone) { this.phone = phone; }
    public String getPhone() { return this.phone; }

    public void setAddress1(String address1) { this.address1 = address1; }
    public String getAddress1() { return this.address1; }

    public void setAddress2(String address2) { this.address2 = address2; }
    public String getAddress2() { return this.address2; }

    public void setAddress3(String address3) { this.address3 = address3; }
    public String getAddress3() { return this.address3; }

    public void setAddress4(String address4) { this.address4 = address4; }
    public String getAddress4() { return this.address4; }

    public void setAddress5(String address5) { this.address5 = address5; }
    public String getAddress5() { return this.address5; }

    /**
     * Convert object to json
     */
    public JSONObject toJSON() {
        JSONObject jsonObj = new JSONObject();
        try {
            // A null value makes put drop the key rather than write it, so reading the JSON back
            // restores "" for that field.
            jsonObj.put("supplier_uxid", this.uxid);
            jsonObj.put("supplier_realname", this.realname);
            jsonObj.put("supplier_code", this.code);
            jsonObj.put("supplier_email", this.email);
            jsonObj.put("supplier_company", this.company);
            jsonObj.put("supplier_phone", this.phone);
            jsonObj.put("supplier_address1", this.address1);
            jsonObj.put("supplier_address2", this.address2);
            jsonObj.put("supplier_address3", this.address3);
            jsonObj.put("supplier_address4", this.address4);
            jsonObj.put("supplier_address5", this.address5);
        } catch (JSONException e) {
            // put declares a checked JSONException; on one, the keys already put are kept and the
            // object is returned anyway.
            e.printStackTrace();
        }
        return jsonObj;
    }

    public String getString() {
        // A new JSONObject is built on every call, so the compact text always matches the current
        // field values.
        return toJSON().toString();
    }

}
