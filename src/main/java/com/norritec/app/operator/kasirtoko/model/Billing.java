/*
 * Holds one billing record tied to an account email, with profit and value amounts, status, ready,
 * month, year and expiry fields, and converts it to and from a flat JSON object whose keys carry
 * the "billing_" prefix. The no-argument constructor only generates a uxid, while the String
 * constructor reads each field separately and keeps defaults for keys it can't read. toJSON writes
 * the same keys back, so getString output can be parsed again by the String constructor.
 */
package com.norritec.app.operator.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Billing {

    private String id = "", account_email = "", uxid = "";
    private double profit = 0, value = 0;
    private String status = "", ready = "", month = "", year = "";
    private String date_expired = "";
    /**
     * expired is an int while date_expired is text; the two are read and written independently and
     * nothing here keeps them consistent.
     */
    private int expired = 0;


    /**
     * Unlike Account, a new Billing gets no timestamp; only uxid is generated, with the "BIL"
     * prefix passed to TimeFunc.
     */
    public Billing(){

        uxid = TimeFunc.generateId("BIL");

    }

    /**
     * Parses JSON text; malformed text leaves all fields at their defaults, and no uxid is
     * generated here, so it stays "" unless billing_uxid is present. For example
     * {"billing_value":50000} yields value 50000.0 with every other field at its default and one
     * stack trace per other key.
     */
    public Billing(String jsonString){

        try {

            // Each key below has its own try, so a missing key affects only its own field.
            JSONObject billingJson = new JSONObject(jsonString);
            try { id = billingJson.getString("billing_id"); } catch (JSONException e) { e.printStackTrace(); }
            try { account_email = billingJson.getString("billing_account_email"); } catch (JSONException e) { e.printStackTrace(); }
            try { uxid = billingJson.getString("billing_uxid"); } catch (JSONException e) { e.printStackTrace(); }
            try { profit = billingJson.getDouble("billing_profit"); } catch (JSONException e) { e.printStackTrace(); }
            try { value = billingJson.getDouble("billing_value"); } catch (JSONException e) { e.printStackTrace(); }
            try { status = billingJson.getString("billing_status"); } catch (JSONException e) { e.printStackTrace(); }
            try { ready = billingJson.getString("billing_ready"); } catch (JSONException e) { e.printStackTrace(); }
            try { month = billingJson.getString("billing_month"); } catch (JSONException e) { e.printStackTrace(); }
            try { year = billingJson.getString("billing_year"); } catch (JSONException e) { e.printStackTrace(); }
            try { date_expired = billingJson.getString("billing_date_expired"); } catch (JSONException e) { e.printStackTrace(); }
            try { expired = billingJson.getInt("billing_expired"); } catch (JSONException e) { e.printStackTrace(); }

        } catch (JSONException e) { e.printStackTrace(); }

    }

    public void setId(String id){

        this.id = id;

    }

    public String getId() { return id; }

    public void setAccountEmail(String account_email){ this.account_email = account_email; }

    public String getAccountEmail() { return account_email; }

    public void setUxid(String uxid){

        this.uxid = uxid;

    }

    public String getUxid() { return uxid; }

    public void setProfit(double profit){ this.profit = profit; }

    public double getProfit() { return profit; }

    public void setValue(double value){ this.value = value; }

    public double getValue() { return value; }

    public void setStatus(String status){ this.status = status; }

    public String getStatus() { return status; }

    public void setReady(String ready){ this.ready = ready; }

    public String getReady() { return ready; }

    public void setMonth(String month){ this.month = month; }

    public String getMonth() { return month; }

    public void setYear(String year){ this.year = year; }

    public String getYear() { return year; }

    public void setDateExpired(String date_expired){ this.date_expired = date_expired; }

    public String getDateExpired() { return date_expired; }

    public void setExpired(int expired){ this.expired = expired; }

    public int getExpired() { return expired; }

    /**
     * Writes all eleven fields under the keys the String constructor reads; as with Account, a
     * null String field is left out, and a NaN or infinite profit or value throws and ends the
     * puts early.
     */
    public JSONObject toJSON()
    {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("billing_id", id);
            jsonObj.put("billing_account_email", account_email);
            jsonObj.put("billing_uxid", uxid);
            jsonObj.put("billing_profit", profit);
            jsonObj.put("billing_value", value);
            jsonObj.put("billing_status", status);
            jsonObj.put("billing_ready", ready);
            jsonObj.put("billing_month", month);
            jsonObj.put("billing_year", year);
            jsonObj.put("billing_date_expired", date_expired);
            jsonObj.put("billing_expired", expired);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    /**
     * Returns toJSON() as compact text, rebuilt on every call.
     */
    public String getString(){

        return toJSON().toString();

    }

}
