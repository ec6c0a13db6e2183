/*
 * Holds one piutang record and converts it to and from JSON under keys prefixed "piutang_". The
 * record carries the operator and customer it names, a detail text, a type, a reference uxid,
 * three amounts (nilai, bayar and saldo), and start and expiry times with date text. A new record
 * gets its uxid from TimeFunc.generateId with the prefix "PIU" and its start time from
 * TimeFunc.getTimestamp, then derives day, month, year and date_start from that one number.
 * setTimeStart repeats that derivation, while the JSON constructor and the single setters store
 * each value as given. toJSON writes exactly the keys the JSON constructor reads.
 */
package com.norritec.app.operator.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Piutang {
    private String id = "";
    private String uxid = "";
    /**
     * The operator and customer uxid and name fields are copied in as separate strings; nothing in
     * this class looks them up or checks them against each other.
     */
    private String operator_uxid = "";
    private String operator_username = "";
    private String operator_realname = "";
    private String customer_uxid = "";
    private String customer_realname = "";
    private String detail = "";
    private String type = "";
    private String reference_uxid = "";
    /**
     * The three amounts are plain doubles, each set on its own. No method here derives saldo from
     * nilai and bayar, so changing one amount leaves the other two as they were.
     */
    private double nilai = 0;
    private double bayar = 0;
    private double saldo = 0;
    /**
     * day, month and year hold parts of time_start as strings returned by TimeFunc. Only the
     * no-argument constructor and setTimeStart keep them in step with time_start.
     */
    private String day = "";
    private String month = "";
    private String year = "";
    private String date_start = "";
    private int time_start = 0;
    /**
     * Stays empty, and time_expired stays 0, until they are set or read from JSON; the no-argument
     * constructor sets no expiry.
     */
    private String date_expired = "";
    private int time_expired = 0;

    /**
     * Reads the clock once into time_start and derives every start date field from that same
     * value, so the four fields agree even if the clock ticks between the calls.
     */
    public Piutang() {
        this.uxid = TimeFunc.generateId("PIU");
        this.time_start = TimeFunc.getTimestamp();
        this.day = TimeFunc.getDay(this.time_start);
        this.month = TimeFunc.getMonth(this.time_start);
        this.year = TimeFunc.getYear(this.time_start);
        this.date_start = TimeFunc.getDateTime(this.time_start);
    }

    /**
     * Reads each of the 20 keys in its own try block, so a missing or unreadable key prints a
     * stack trace and keeps that field's default. day, month, year and date_start are taken as
     * stored, not recomputed from piutang_time_start. Example: JSON holding only
     * "piutang_time_start":100 gives time_start 100, but day, month, year and date_start are all
     * "", and uxid is "" rather than a generated id.
     */
    public Piutang(String jsonString) {
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            try {
                this.id = jsonObj.getString("piutang_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.uxid = jsonObj.getString("piutang_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.operator_uxid = jsonObj.getString("piutang_operator_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.operator_username = jsonObj.getString("piutang_operator_username");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.operator_realname = jsonObj.getString("piutang_operator_realname");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.customer_uxid = jsonObj.getString("piutang_customer_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.customer_realname = jsonObj.getString("piutang_customer_realname");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.detail = jsonObj.getString("piutang_detail");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.type = jsonObj.getString("piutang_type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.reference_uxid = jsonObj.getString("piutang_reference_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // The three amounts are read with getDouble and the two time fields with getInt; a
                // failed read keeps 0.
                this.nilai = jsonObj.getDouble("piutang_nilai");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.bayar = jsonObj.getDouble("piutang_bayar");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.saldo = jsonObj.getDouble("piutang_saldo");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.day = jsonObj.getString("piutang_day");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.month = jsonObj.getString("piutang_month");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.year = jsonObj.getString("piutang_year");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.date_start = jsonObj.getString("piutang_date_start");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.time_start = jsonObj.getInt("piutang_time_start");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.date_expired = jsonObj.getString("piutang_date_expired");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.time_expired = jsonObj.getInt("piutang_time_expired");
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

    public void setOperatorUxid(String operatorUxid) {
        this.operator_uxid = operatorUxid;
    }

    public String getOperatorUxid() {
        return this.operator_uxid;
    }

    public void setOperatorUsername(String operatorUsername) {
        this.operator_username = operatorUsername;
    }

    public String getOperatorUsername() {
        return this.operator_username;
    }

    public void setOperatorRealname(String operatorRealname) {
        this.operator_realname = operatorRealname;
    }

    public String getOperatorRealname() {
        return this.operator_realname;
    }

    public void setCustomerUxid(String customerUxid) {
        this.customer_uxid = customerUxid;
    }

    public String getCustomerUxid() {
        return this.customer_uxid;
    }

    public void setCustomerRealname(String customerRealname) {
        this.customer_realname = customerRealname;
    }

    public String getCustomerRealname() {
        return this.customer_realname;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getDetail() {
        return this.detail;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public void setReferenceUxid(String referenceUxid) {
        this.reference_uxid = referenceUxid;
    }

    public String getReferenceUxid() {
        return this.reference_uxid;
    }

    public void setNilai(double nilai) {
        this.nilai = nilai;
    }

    public double getNilai() {
        return this.nilai;
    }

    public void setBayar(double bayar) {
        this.bayar = bayar;
    }

    public double getBayar() {
        return this.bayar;
    }

    public void setSaldo(double saldo) {
        this.saldo = saldo;
    }

    public double getSaldo() {
        return this.saldo;
    }

    /**
     * Changes only day; time_start and the other date parts keep their values.
     */
    public void setDay(String day) {
        this.day = day;
    }

    public String getDay() {
        return this.day;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getMonth() {
        return this.month;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getYear() {
        return this.year;
    }

    public void setDateStart(String dateStart) {
        this.date_start = dateStart;
    }

    public String getDateStart() {
        return this.date_start;
    }

    /**
     * Overwrites day, month, year and date_start from timeStart. A value given earlier through
     * setDay, setMonth, setYear or setDateStart is lost here, and one given afterwards no longer
     * matches time_start.
     */
    public void setTimeStart(int timeStart) {
        this.time_start = timeStart;
        this.day = TimeFunc.getDay(timeStart);
        this.month = TimeFunc.getMonth(timeStart);
        this.year = TimeFunc.getYear(timeStart);
        this.date_start = TimeFunc.getDateTime(timeStart);
    }

    public int getTimeStart() {
        return this.time_start;
    }

    public void setDateExpired(String dateExpired) {
        this.date_expired = dateExpired;
    }

    public String getDateExpired() {
        return this.date_expired;
    }

    /**
     * Stores only the number; date_expired is not derived from it and changes only through
     * setDateExpired.
     */
    public void setTimeExpired(int timeExpired) {
        this.time_expired = timeExpired;
    }

    public int getTimeExpired() {
        return this.time_expired;
    }

    /**
     * Writes one key for each field into a new object. In org.json, put with a NaN or infinite
     * double throws JSONException, so such an amount jumps to the catch, and the returned object
     * lacks that key and every key after it. Example: with saldo set to NaN, the object has
     * piutang_bayar but no piutang_saldo or any later key.
     */
    public JSONObject toJSON() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("piutang_id", this.id);
            jsonObj.put("piutang_uxid", this.uxid);
            jsonObj.put("piutang_operator_uxid", this.operator_uxid);
            jsonObj.put("piutang_operator_username", this.operator_username);
            jsonObj.put("piutang_operator_realname", this.operator_realname);
            jsonObj.put("piutang_customer_uxid", this.customer_uxid);
            jsonObj.put("piutang_customer_realname", this.customer_realname);
            jsonObj.put("piutang_detail", this.detail);
            jsonObj.put("piutang_type", this.type);
            jsonObj.put("piutang_reference_uxid", this.reference_uxid);
            jsonObj.put("piutang_nilai", this.nilai);
            jsonObj.put("piutang_bayar", this.bayar);
            jsonObj.put("piutang_saldo", this.saldo);
            jsonObj.put("piutang_day", this.day);
            jsonObj.put("piutang_month", this.month);
            jsonObj.put("piutang_year", this.year);
            jsonObj.put("piutang_date_start", this.date_start);
            jsonObj.put("piutang_time_start", this.time_start);
            jsonObj.put("piutang_date_expired", this.date_expired);
            jsonObj.put("piutang_time_expired", this.time_expired);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    /**
     * Serialises through toJSON, so the text can be passed back to the String constructor.
     */
    public String getString() {
        return this.toJSON().toString();
    }
}
