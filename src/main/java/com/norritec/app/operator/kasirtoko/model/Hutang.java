/*
 * Holds one hutang record: operator and supplier details, a detail text, a type, a reference uxid,
 * the amounts nilai, bayar and saldo, and start and expiry times, converted to and from a
 * JSONObject keyed with the hutang_ prefix. The day, month, year and date_start fields are derived
 * from time_start through TimeFunc, both in the no-argument constructor and in setTimeStart, so
 * changing the time through that setter keeps them in step. A new instance takes its uxid from
 * TimeFunc.generateId with the prefix HTG; the string constructor instead reads every field,
 * derived ones included, from JSON as stored.
 */
package com.norritec.app.operator.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Hutang {

    private String id = "";
    private String uxid = "";
    private String operator_uxid = "";
    private String operator_username = "";
    private String operator_realname = "";
    private String supplier_uxid = "";
    private String supplier_realname = "";
    private String detail = "";
    private String type = "";
    private String reference_uxid = "";
    /**
     * nilai, bayar and saldo are stored independently; no code here computes saldo from the other
     * two, so callers set each one.
     */
    private double nilai = 0;
    private double bayar = 0;
    private double saldo = 0;
    /**
     * day, month and year are strings produced by TimeFunc from time_start, not parsed from
     * date_start.
     */
    private String day = "";
    private String month = "";
    private String year = "";
    private String date_start = "";
    private int time_start = 0;
    /**
     * The expiry pair is not linked: setTimeExpired does not update date_expired, and the
     * no-argument constructor sets neither, so a new record has an empty expiry date and time 0
     * until both are set.
     */
    private String date_expired = "";
    private int time_expired = 0;

    /**
     * Reads the timestamp once and derives every date field from that single value, so all four
     * come from the same instant.
     */
    public Hutang() {
        uxid = TimeFunc.generateId("HTG");
        time_start = TimeFunc.getTimestamp();
        day = TimeFunc.getDay(time_start);
        month = TimeFunc.getMonth(time_start);
        year = TimeFunc.getYear(time_start);
        date_start = TimeFunc.getDateTime(time_start);
    }

    /**
     * Each key has its own try block, so one absent or unreadable key only leaves that field at
     * its initial value; text that is not a JSON object leaves everything at the initial values,
     * with an empty uxid and time_start 0 because nothing is generated on this path. Derived date
     * fields are read as stored and are not checked against hutang_time_start.
     */
    public Hutang(String jsonString) {
        try {
            JSONObject hutangJson = new JSONObject(jsonString);
            try {
                this.id = hutangJson.getString("hutang_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.uxid = hutangJson.getString("hutang_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.operator_uxid = hutangJson.getString("hutang_operator_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.operator_username = hutangJson.getString("hutang_operator_username");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.operator_realname = hutangJson.getString("hutang_operator_realname");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.supplier_uxid = hutangJson.getString("hutang_supplier_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.supplier_realname = hutangJson.getString("hutang_supplier_realname");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.detail = hutangJson.getString("hutang_detail");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.type = hutangJson.getString("hutang_type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.reference_uxid = hutangJson.getString("hutang_reference_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.nilai = hutangJson.getDouble("hutang_nilai");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.bayar = hutangJson.getDouble("hutang_bayar");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.saldo = hutangJson.getDouble("hutang_saldo");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.day = hutangJson.getString("hutang_day");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.month = hutangJson.getString("hutang_month");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.year = hutangJson.getString("hutang_year");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.date_start = hutangJson.getString("hutang_date_start");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.time_start = hutangJson.getInt("hutang_time_start");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.date_expired = hutangJson.getString("hutang_date_expired");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.time_expired = hutangJson.getInt("hutang_time_expired");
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

    public void setOperatorUxid(String operator_uxid) { this.operator_uxid = operator_uxid; }
    public String getOperatorUxid() { return this.operator_uxid; }

    public void setOperatorUsername(String operator_username) { this.operator_username = operator_username; }
    public String getOperatorUsername() { return this.operator_username; }

    public void setOperatorRealname(String operator_realname) { this.operator_realname = operator_realname; }
    public String getOperatorRealname() { return this.operator_realname; }

    public void setSupplierUxid(String supplier_uxid) { this.supplier_uxid = supplier_uxid; }
    public String getSupplierUxid() { return this.supplier_uxid; }

    public void setSupplierRealname(String supplier_realname) { this.supplier_realname = supplier_realname; }
    public String getSupplierRealname() { return this.supplier_realname; }

    public void setDetail(String detail) { this.detail = detail; }
    public String getDetail() { return this.detail; }

    public void setType(String type) { this.type = type; }
    public String getType() { return this.type; }

    public void setReferenceUxid(String reference_uxid) { this.reference_uxid = reference_uxid; }
    public String getReferenceUxid() { return this.reference_uxid; }

    public void setNilai(double nilai) { this.nilai = nilai; }
    public double getNilai() { return this.nilai; }

    public void setBayar(double bayar) { this.bayar = bayar; }
    public double getBayar() { return this.bayar; }

    public void setSaldo(double saldo) { this.saldo = saldo; }
    public double getSaldo() { return this.saldo; }

    /**
     * setDay, setMonth, setYear and setDateStart each write one field only, so using them after
     * setTimeStart can leave those fields disagreeing with time_start.
     */
    public void setDay(String day) { this.day = day; }
    public String getDay() { return this.day; }

    public void setMonth(String month) { this.month = month; }
    public String getMonth() { return this.month; }

    public void setYear(String year) { this.year = year; }
    public String getYear() { return this.year; }

    public void setDateStart(String date_start) { this.date_start = date_start; }
    public String getDateStart() { return this.date_start; }

    /**
     * Rewrites all four derived date fields from the new time so they match it; calling this after
     * the individual date setters replaces whatever they stored.
     */
    public void setTimeStart(int time_start) { this.time_start = time_start;
        this.day = TimeFunc.getDay(time_start);
        this.month = TimeFunc.getMonth(time_start);
        this.year = TimeFunc.getYear(time_start);
        this.date_start = TimeFunc.getDateTime(time_start);
    }
    public int getTimeStart() { return this.time_start; }

    public void setDateExpired(String date_expired) { this.date_expired = date_expired; }
    public String getDateExpired() { return this.date_expired; }

    public void setTimeExpired(int time_expired) { this.time_expired = time_expired; }
    public int getTimeExpired() { return this.time_expired; }

    /**
     * Convert object to json
     */
    public JSONObject toJSON() {
        // Every put is in one try, so a JSONException from one of them (org.json refuses NaN or
        // infinite doubles, such as a NaN saldo) leaves the later keys out of the returned object.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("hutang_id", this.id);
            jsonObj.put("hutang_uxid", this.uxid);
            jsonObj.put("hutang_operator_uxid", this.operator_uxid);
            jsonObj.put("hutang_operator_username", this.operator_username);
            jsonObj.put("hutang_operator_realname", this.operator_realname);
            jsonObj.put("hutang_supplier_uxid", this.supplier_uxid);
            jsonObj.put("hutang_supplier_realname", this.supplier_realname);
            jsonObj.put("hutang_detail", this.detail);
            jsonObj.put("hutang_type", this.type);
            jsonObj.put("hutang_reference_uxid", this.reference_uxid);
            jsonObj.put("hutang_nilai", this.nilai);
            jsonObj.put("hutang_bayar", this.bayar);
            jsonObj.put("hutang_saldo", this.saldo);
            jsonObj.put("hutang_day", this.day);
            jsonObj.put("hutang_month", this.month);
            jsonObj.put("hutang_year", this.year);
            jsonObj.put("hutang_date_start", this.date_start);
            jsonObj.put("hutang_time_start", this.time_start);
            jsonObj.put("hutang_date_expired", this.date_expired);
            jsonObj.put("hutang_time_expired", this.time_expired);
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
