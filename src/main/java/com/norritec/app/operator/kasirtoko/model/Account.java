/*
 * Holds one account's profile, contact, store and receipt settings as plain fields, and converts
 * them to and from a flat JSON object whose keys are the field names prefixed with "account_". The
 * no-argument constructor starts a new record with a generated uxid and the current timestamp. The
 * String constructor fills fields from JSON text and leaves any field whose key can't be read at
 * its default. toJSON writes every field back under the same keys the String constructor reads, so
 * feeding getString output to new Account(String) restores the fields, apart from the cases noted
 * at toJSON. The setters and getters only store and return values, with no checks.
 */
package com.norritec.app.operator.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {

    /**
     * Every String field starts as an empty string rather than null, so an Account parsed from
     * JSON that lacks a key still returns "" from that getter.
     */
    private String id = "", uxid = "", email = "", password = "", realname = "", logo = "", about = "";
    private String company = "", phone = "", address1 = "", address2 = "", address3 = "";
    private String address4 = "", address5 = "", store_name = "", store_info = "", store_detail = "";
    private String store_company = "", store_phone = "", store_address = "", store_address1 = "";
    private String store_address2 = "", store_address3 = "", store_address4 = "", store_address5 = "";
    /**
     * store_markup is read and written as a JSON number and stays 0 when its key can't be read.
     */
    private double store_markup = 0;
    private String struk_info = "", struk_footnote = "";
    private String gcmid = "", longitude = "", latitude = "", verified = "", level = "";
    /**
     * timestamp is an int, set from TimeFunc.getTimestamp() for new records and read with getInt
     * from JSON; it stays 0 if neither happens.
     */
    private int timestamp = 0;


    /**
     * Starts a record that has not come from JSON: only uxid and timestamp get values, and id and
     * every other field stay empty or 0 until a setter is called.
     */
    public Account(){

        uxid = TimeFunc.generateId("A");
        timestamp = TimeFunc.getTimestamp();

    }

    /**
     * Builds an Account from JSON text such as a stored getString() result. Unlike the no-argument
     * constructor it generates no uxid or timestamp, so a record parsed without those keys keeps
     * uxid "" and timestamp 0.
     */
    public Account(String jsonString){

        try {

            // If the text is not a JSON object, this line throws and the outer catch ends the
            // constructor, leaving every field at its default.
            JSONObject accountJson = new JSONObject(jsonString);
            try { id = accountJson.getString("account_id"); } catch (JSONException e) { e.printStackTrace(); }
            try { uxid = accountJson.getString("account_uxid"); } catch (JSONException e) { e.printStackTrace(); }
            try { email = accountJson.getString("account_email"); } catch (JSONException e) { e.printStackTrace(); }
            try { password = accountJson.getString("account_password"); } catch (JSONException e) { e.printStackTrace(); }
            try { realname = accountJson.getString("account_realname"); } catch (JSONException e) { e.printStackTrace(); }
            try { logo = accountJson.getString("account_logo"); } catch (JSONException e) { e.printStackTrace(); }
            try { about = accountJson.getString("account_about"); } catch (JSONException e) { e.printStackTrace(); }
            try { company = accountJson.getString("account_company"); } catch (JSONException e) { e.printStackTrace(); }
            try { phone = accountJson.getString("account_phone"); } catch (JSONException e) { e.printStackTrace(); }
            try { address1 = accountJson.getString("account_address1"); } catch (JSONException e) { e.printStackTrace(); }
            try { address2 = accountJson.getString("account_address2"); } catch (JSONException e) { e.printStackTrace(); }
            try { address3 = accountJson.getString("account_address3"); } catch (JSONException e) { e.printStackTrace(); }
            try { address4 = accountJson.getString("account_address4"); } catch (JSONException e) { e.printStackTrace(); }
            try { address5 = accountJson.getString("account_address5"); } catch (JSONException e) { e.printStackTrace(); }
            try { store_name = accountJson.getString("account_store_name"); } catch (JSONException e) { e.printStackTrace(); }
            try { store_info = accountJson.getString("account_store_info"); } catch (JSONException e) { e.printStackTrace(); }
            try { store_detail = accountJson.getString("account_store_detail"); } catch (JSONException e) { e.printStackTrace(); }
            try { store_company = accountJson.getString("account_store_company"); } catch (JSONException e) { e.printStackTrace(); }
            try { store_phone = accountJson.getString("account_store_phone"); } catch (JSONException e) { e.printStackTrace(); }
            try { store_address = accountJson.getString("account_store_address"); } catch (JSONException e) { e.printStackTrace(); }
            try { store_address1 = accountJson.getString("account_store_address1"); } catch (JSONException e) { e.printStackTrace(); }
            try { store_address2 = accountJson.getString("account_store_address2"); } catch (JSONException e) { e.printStackTrace(); }
            try { store_address3 = accountJson.getString("account_store_address3"); } catch (JSONException e) { e.printStackTrace(); }
            try { store_address4 = accountJson.getString("account_store_address4"); } catch (JSONException e) { e.printStackTrace(); }
            try { store_address5 = accountJson.getString("account_store_address5"); } catch (JSONException e) { e.printStackTrace(); }
            // Markup is read as a double, so a JSON integer such as 10 becomes 10.0.
            try { store_markup = accountJson.getDouble("account_store_markup"); } catch (JSONException e) { e.printStackTrace(); }
            try { struk_info = accountJson.getString("account_struk_info"); } catch (JSONException e) { e.printStackTrace(); }
            try { struk_footnote = accountJson.getString("account_struk_footnote"); } catch (JSONException e) { e.printStackTrace(); }
            try { gcmid = accountJson.getString("account_gcmid"); } catch (JSONException e) { e.printStackTrace(); }
            try { longitude = accountJson.getString("account_longitude"); } catch (JSONException e) { e.printStackTrace(); }
            try { latitude = accountJson.getString("account_latitude"); } catch (JSONException e) { e.printStackTrace(); }
            try { verified = accountJson.getString("account_verified"); } catch (JSONException e) { e.printStackTrace(); }
            try { level = accountJson.getString("account_level"); } catch (JSONException e) { e.printStackTrace(); }
            // Read with getInt to match the int that toJSON writes under the same key.
            try { timestamp = accountJson.getInt("account_timestamp"); } catch (JSONException e) { e.printStackTrace(); }

        } catch (JSONException e) { e.printStackTrace(); }

    }

    /**
     * Setters store the value as given without checks; a null stored here changes what toJSON
     * emits, as described there.
     */
    public void setId(String id){
        this.id = id;
    }
    public String getId() { return id; }
    public void setUxid(String uxid){
        this.uxid = uxid;
    }
    public String getUxid() { return uxid; }

    public void setEmail(String email){ this.email = email; }
    public String getEmail() { return email; }

    public void setPassword(String password){ this.password = password; }
    public String getPassword() { return password; }

    public void setRealname(String realname){ this.realname = realname; }
    public String getRealname() { return realname; }

    public void setLogo(String logo){ this.logo = logo; }
    public String getLogo() { return logo; }

    public void setAbout(String about){ this.about = about; }
    public String getAbout() { return about; }

    public void setCompany(String company){ this.company = company; }
    public String getCompany() { return company; }

    public void setPhone(String phone){ this.phone = phone; }
    public String getPhone() { return phone; }

    public void setAddress1(String address1){ this.address1 = address1; }
    public String getAddress1() { return address1; }

    public void setAddress2(String address2){ this.address2 = address2; }
    public String getAddress2() { return address2; }

    public void setAddress3(String address3){ this.address3 = address3; }
    public String getAddress3() { return address3; }

    public void setAddress4(String address4){ this.address4 = address4; }
    public String getAddress4() { return address4; }

    public void setAddress5(String address5){ this.address5 = address5; }
    public String getAddress5() { return address5; }

    public void setStoreName(String store_name){ this.store_name = store_name; }
    public String getStoreName() { return store_name; }

    public void setStoreInfo(String store_info){ this.store_info = store_info; }
    public String getStoreInfo() { return store_info; }

    public void setStoreDetail(String store_detail){ this.store_detail = store_detail; }
    public String getStoreDetail() { return store_detail; }

    public void setStoreCompany(String store_company){ this.store_company = store_company; }
    public String getStoreCompany() { return store_company; }

    public void setStorePhone(String store_phone){ this.store_phone = store_phone; }
    public String getStorePhone() { return store_phone; }

    public void setStoreAddress(String store_address){ this.store_address = store_address; }
    public String getStoreAddress() { return store_address; }

    public void setStoreAddress1(String store_address1){ this.store_address1 = store_address1; }
    public String getStoreAddress1() { return store_address1; }

    public void setStoreAddress2(String store_address2){ this.store_address2 = store_address2; }
    public String getStoreAddress2() { return store_address2; }

    public void setStoreAddress3(String store_address3){ this.store_address3 = store_address3; }
    public String getStoreAddress3() { return store_address3; }

    public void setStoreAddress4(String store_address4){ this.store_address4 = store_address4; }
    public String getStoreAddress4() { return store_address4; }

    public void setStoreAddress5(String store_address5){ this.store_address5 = store_address5; }
    public String getStoreAddress5() { return store_address5; }

    public void setStoreMarkup(double store_markup){ this.store_markup = store_markup; }
    public double getStoreMarkup() { return store_markup; }

    public void setStrukInfo(String struk_info){ this.struk_info = struk_info; }
    public String getStrukInfo() { return struk_info; }

    public void setStrukFootnote(String struk_footnote){ this.struk_footnote = struk_footnote; }
    public String getStrukFootnote() { return struk_footnote; }

    public void setGcmid(String gcmid){ this.gcmid = gcmid; }
    public String getGcmid() { return gcmid; }

    public void setLongitude(String longitude){ this.longitude = longitude; }
    public String getLongitude() { return longitude; }

    public void setLatitude(String latitude){ this.latitude = latitude; }
    public String getLatitude() { return latitude; }

    public void setVerified(String verified){ this.verified = verified; }
    public String getVerified() { return verified; }

    public void setLevel(String level){ this.level = level; }
    public String getLevel() { return level; }

    public void setTimestamp(int timestamp){ this.timestamp = timestamp; }
    public int getTimestamp() { return timestamp; }

    /**
     * Builds a fresh JSONObject with one entry per field under the same keys the String
     * constructor reads. With org.json, put removes the key when the value is null, so a String
     * field set to null is absent from the output and reads back as "" after a round trip.
     */
    public JSONObject toJSON()
    {
        JSONObject jsonObj = new JSONObject();
        // org.json's put throws JSONException for a NaN or infinite double, and that ends this try
        // early: with store_markup set to NaN, the returned object holds only the keys put before
        // account_store_markup.
        try {
            jsonObj.put("account_id", id);
            jsonObj.put("account_uxid", uxid);
            jsonObj.put("account_email", email);
            jsonObj.put("account_password", password);
            jsonObj.put("account_realname", realname);
            jsonObj.put("account_logo", logo);
            jsonObj.put("account_about", about);
            jsonObj.put("account_company", company);
            jsonObj.put("account_phone", phone);
            jsonObj.put("account_address1", address1);
            jsonObj.put("account_address2", address2);
            jsonObj.put("account_address3", address3);
            jsonObj.put("account_address4", address4);
            jsonObj.put("account_address5", address5);
            jsonObj.put("account_store_name", store_name);
            jsonObj.put("account_store_info", store_info);
            jsonObj.put("account_store_detail", store_detail);
            jsonObj.put("account_store_company", store_company);
            jsonObj.put("account_store_phone", store_phone);
            jsonObj.put("account_store_address", store_address);
            jsonObj.put("account_store_address1", store_address1);
            jsonObj.put("account_store_address2", store_address2);
            jsonObj.put("account_store_address3", store_address3);
            jsonObj.put("account_store_address4", store_address4);
            jsonObj.put("account_store_address5", store_address5);
            jsonObj.put("account_store_markup", store_markup);
            jsonObj.put("account_struk_info", struk_info);
            jsonObj.put("account_struk_footnote", struk_footnote);
            jsonObj.put("account_gcmid", gcmid);
            jsonObj.put("account_longitude", longitude);
            jsonObj.put("account_latitude", latitude);
            jsonObj.put("account_verified", verified);
            jsonObj.put("account_level", level);
            jsonObj.put("account_timestamp", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The object is returned even after a failure, possibly missing keys, but never null.
        return jsonObj;
    }

    /**
     * Returns the compact JSON text of toJSON(), rebuilt on each call so it reflects the current
     * field values; this is the form the String constructor accepts.
     */
    public String getString(){

        return toJSON().toString();

    }

}
