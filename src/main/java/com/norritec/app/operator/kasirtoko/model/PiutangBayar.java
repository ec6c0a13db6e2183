/*
 * Holds one bayar record for a piutang and converts it to and from JSON under keys prefixed
 * "bayar_". The record carries the piutang's uxid, the operator's uxid and username, an amount
 * nilai, and a timestamp with its day, month, year and date text. A new record gets its uxid from
 * TimeFunc.generateId with the prefix "BPIU" and its timestamp from TimeFunc.getTimestamp, then
 * derives the date fields from that timestamp. setTimestamp repeats the derivation, while the JSON
 * constructor and the single date setters store values as given.
 */
package com.norritec.app.operator.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class PiutangBayar {
    private String id = "";
    private String uxid = "";
    /**
     * Stored as given and written as bayar_piutang_uxid; nothing in this class checks that a
     * Piutang with this uxid exists.
     */
    private String piutang_uxid = "";
    private String operator_uxid = "";
    private String operator_username = "";
    /**
     * Only stored and serialised; nothing in this class adds it to a Piutang's bayar or changes
     * that Piutang's saldo.
     */
    private double nilai = 0;
    private String day = "";
    private String month = "";
    private String year = "";
    private String date = "";
    private int timestamp = 0;

    /**
     * A single clock reading feeds all four date fields, so they agree with timestamp.
     */
    public PiutangBayar() {
        this.uxid = TimeFunc.generateId("BPIU");
        this.timestamp = TimeFunc.getTimestamp();
        this.day = TimeFunc.getDay(this.timestamp);
        this.month = TimeFunc.getMonth(this.timestamp);
        this.year = TimeFunc.getYear(this.timestamp);
        this.date = TimeFunc.getDateTime(this.timestamp);
    }

    /**
     * Reads each of the 11 keys in its own try block, so a missing or unreadable key prints a
     * stack trace and keeps that field's default. The date fields are read as stored and not
     * recomputed from bayar_timestamp. If bayar_uxid is missing, uxid stays "" instead of getting
     * a generated id.
     */
    public PiutangBayar(String jsonString) {
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            try {
                this.id = jsonObj.getString("bayar_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.uxid = jsonObj.getString("bayar_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.piutang_uxid = jsonObj.getString("bayar_piutang_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.operator_uxid = jsonObj.getString("bayar_operator_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.operator_username = jsonObj.getString("bayar_operator_username");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.nilai = jsonObj.getDouble("bayar_nilai");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.day = jsonObj.getString("bayar_day");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.month = jsonObj.getString("bayar_month");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.year = jsonObj.getString("bayar_year");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.date = jsonObj.getString("bayar_date");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.timestamp = jsonObj.getInt("bayar_timestamp");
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

    public void setPiutangUxid(String piutangUxid) {
        this.piutang_uxid = piutangUxid;
    }

    public String getPiutangUxid() {
        return this.piutang_uxid;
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

    public void setNilai(double nilai) {
        this.nilai = nilai;
    }

    public double getNilai() {
        return this.nilai;
    }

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

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return this.date;
    }

    /**
     * Unlike Operator.setTimestamp, this also rewrites day, month, year and date. A value given
     * earlier through those setters is therefore lost.
     */
    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
        this.day = TimeFunc.getDay(timestamp);
        this.month = TimeFunc.getMonth(timestamp);
        this.year = TimeFunc.getYear(timestamp);
        this.date = TimeFunc.getDateTime(timestamp);
    }

    public int getTimestamp() {
        return this.timestamp;
    }

    /**
     * The put order here differs from the order of the constructor's reads. That does not affect a
     * round trip, because each key is looked up by name. A NaN or infinite nilai makes put throw,
     * and every key after bayar_uxid is then left out.
     */
    public JSONObject toJSON() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("bayar_id", this.id);
            jsonObj.put("bayar_uxid", this.uxid);
            jsonObj.put("bayar_nilai", this.nilai);
            jsonObj.put("bayar_operator_uxid", this.operator_uxid);
            jsonObj.put("bayar_operator_username", this.operator_username);
            jsonObj.put("bayar_piutang_uxid", this.piutang_uxid);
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
     * Serialises through toJSON, so the text can be passed back to the String constructor.
     */
    public String getString() {
        return this.toJSON().toString();
    }
}
