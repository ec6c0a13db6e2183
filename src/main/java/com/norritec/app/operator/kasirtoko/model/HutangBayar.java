/*
 * Holds one record under the bayar_ keys: the hutang uxid it refers to, the operator who recorded
 * it, the amount nilai and its date, converted to and from a JSONObject. As in Hutang, day, month,
 * year and date are derived from timestamp through TimeFunc, both in the no-argument constructor
 * and in setTimestamp. A new instance takes its uxid from TimeFunc.generateId with the prefix
 * BHTG; the string constructor takes every field, derived ones included, from JSON.
 */
package com.norritec.app.operator.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class HutangBayar {

    private String id = "";
    private String uxid = "";
    /**
     * Kept as a plain string; nothing in this class looks up or checks the hutang record it names.
     */
    private String hutang_uxid = "";
    private String operator_uxid = "";
    private String operator_username = "";
    private double nilai = 0;
    private String day = "";
    private String month = "";
    private String year = "";
    private String date = "";
    private int timestamp = 0;

    /**
     * All four date fields come from the one timestamp read here, so they agree with each other
     * and with timestamp.
     */
    public HutangBayar() {
        uxid = TimeFunc.generateId("BHTG");
        timestamp = TimeFunc.getTimestamp();
        day = TimeFunc.getDay(timestamp);
        month = TimeFunc.getMonth(timestamp);
        year = TimeFunc.getYear(timestamp);
        date = TimeFunc.getDateTime(timestamp);
    }

    /**
     * One try per key: a missing or unreadable key leaves just that field at its initial value,
     * and text that is not a JSON object leaves all of them there, with uxid empty and timestamp 0
     * since no id or time is generated on this path.
     */
    public HutangBayar(String jsonString) {
        try {
            JSONObject bayarJson = new JSONObject(jsonString);
            try {
                this.id = bayarJson.getString("bayar_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.uxid = bayarJson.getString("bayar_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.hutang_uxid = bayarJson.getString("bayar_hutang_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.operator_uxid = bayarJson.getString("bayar_operator_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.operator_username = bayarJson.getString("bayar_operator_username");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.nilai = bayarJson.getDouble("bayar_nilai");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.day = bayarJson.getString("bayar_day");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.month = bayarJson.getString("bayar_month");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.year = bayarJson.getString("bayar_year");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.date = bayarJson.getString("bayar_date");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.timestamp = bayarJson.getInt("bayar_timestamp");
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

    public void setHutangUxid(String hutang_uxid) { this.hutang_uxid = hutang_uxid; }
    public String getHutangUxid() { return this.hutang_uxid; }

    public void setOperatorUxid(String operator_uxid) { this.operator_uxid = operator_uxid; }
    public String getOperatorUxid() { return this.operator_uxid; }

    public void setOperatorUsername(String operator_username) { this.operator_username = operator_username; }
    public String getOperatorUsername() { return this.operator_username; }

    public void setNilai(double nilai) { this.nilai = nilai; }
    public double getNilai() { return this.nilai; }

    /**
     * The individual date setters change one field only; a later setTimestamp call overwrites all
     * four from the timestamp.
     */
    public void setDay(String day) { this.day = day; }
    public String getDay() { return this.day; }

    public void setMonth(String month) { this.month = month; }
    public String getMonth() { return this.month; }

    public void setYear(String year) { this.year = year; }
    public String getYear() { return this.year; }

    public void setDate(String date) { this.date = date; }
    public String getDate() { return this.date; }

    /**
     * Keeps the four date fields consistent with timestamp by recomputing them from it; setting a
     * new timestamp after construction replaces the constructor's day, month, year and date.
     */
    public void setTimestamp(int timestamp) { this.timestamp = timestamp;
        this.day = TimeFunc.getDay(timestamp);
        this.month = TimeFunc.getMonth(timestamp);
        this.year = TimeFunc.getYear(timestamp);
        this.date = TimeFunc.getDateTime(timestamp);
    }
    public int getTimestamp() { return this.timestamp; }

    /**
     * Convert object to json
     */
    public JSONObject toJSON() {
        // The puts run in a different order from the constructor's reads, which is harmless
        // because keys are matched by name; a JSONException from any put (such as a NaN nilai)
        // skips the keys after it and the partial object is returned.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("bayar_id", this.id);
            jsonObj.put("bayar_uxid", this.uxid);
            jsonObj.put("bayar_nilai", this.nilai);
            jsonObj.put("bayar_operator_uxid", this.operator_uxid);
            jsonObj.put("bayar_operator_username", this.operator_username);
            jsonObj.put("bayar_hutang_uxid", this.hutang_uxid);
            jsonObj.put("bayar_day", this.day);
            jsonObj.put("bayar_month", this.month);
            jsonObj.put("bayar_year", this.year);
            jsonObj.put("bayar_date", this.date);
            jsonObj.put("bayar_timestamp", this.timestamp);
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
