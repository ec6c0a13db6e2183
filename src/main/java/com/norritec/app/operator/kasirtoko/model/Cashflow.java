/*
 * Holds one cash movement: the cash box and operator it belongs to, a type, a flow label, a detail
 * text, a reference id, in, out and value amounts, and a timestamp with day, month, year and date
 * strings derived from it. A new record gets a CFL-prefixed id and the current time. The string
 * constructor reads cashflow_-prefixed keys, the same ones toJSON writes, so getString output can
 * be read back. No setter derives one amount from another, so in, out and value stay consistent
 * only if the caller sets them that way.
 */
package com.norritec.app.operator.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Cashflow {

    private String id = "";
    private String uxid = "";
    private String type = "";
    private String flow = "";
    private String cashbox_uxid = "";
    private String cashbox_name = "";
    private String operator_uxid = "";
    private String operator_username = "";
    private String operator_realname = "";
    private String detail = "";
    /**
     * Holds an id of another record; it is stored and serialized without any check.
     */
    private String reference_uxid = "";
    /**
     * Three independent amounts: setIn and setOut leave value untouched, and setValue leaves in
     * and out untouched.
     */
    private double in = 0;
    private double out = 0;
    private double value = 0;
    private String day = "";
    private String month = "";
    private String year = "";
    private String date = "";
    /**
     * Kept as an int, written and read as an int under cashflow_timestamp.
     */
    private int timestamp = 0;

    /**
     * Derives day, month, year and date from the single timestamp taken here, so they agree when
     * the record is created.
     */
    public Cashflow() {
        this.uxid = TimeFunc.generateId("CFL");
        this.timestamp = TimeFunc.getTimestamp();
        this.day = TimeFunc.getDay(this.timestamp);
        this.month = TimeFunc.getMonth(this.timestamp);
        this.year = TimeFunc.getYear(this.timestamp);
        this.date = TimeFunc.getDateTime(this.timestamp);
    }

    /**
     * Each key is read in its own try. A missing or mistyped key prints a trace and keeps that
     * field's default while the rest still load; text that does not parse keeps all defaults and
     * an empty uxid.
     */
    public Cashflow(String jsonString) {

        try {
            JSONObject cashflowJson = new JSONObject(jsonString);
            try {
                this.id = cashflowJson.getString("cashflow_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.uxid = cashflowJson.getString("cashflow_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.type = cashflowJson.getString("cashflow_type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.flow = cashflowJson.getString("cashflow_flow");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.cashbox_uxid = cashflowJson.getString("cashflow_cashbox_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.cashbox_name = cashflowJson.getString("cashflow_cashbox_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.operator_uxid = cashflowJson.getString("cashflow_operator_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.operator_username = cashflowJson.getString("cashflow_operator_username");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.operator_realname = cashflowJson.getString("cashflow_operator_realname");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.detail = cashflowJson.getString("cashflow_detail");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.reference_uxid = cashflowJson.getString("cashflow_reference_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Amounts are taken as stored; nothing here checks them against each other.
                this.in = cashflowJson.getDouble("cashflow_in");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.out = cashflowJson.getDouble("cashflow_out");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.value = cashflowJson.getDouble("cashflow_value");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Date parts come from their own keys and are not recomputed from
                // cashflow_timestamp, so edited input can make them disagree.
                this.day = cashflowJson.getString("cashflow_day");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.month = cashflowJson.getString("cashflow_month");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.year = cashflowJson.getString("cashflow_year");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.date = cashflowJson.getString("cashflow_date");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.timestamp = cashflowJson.getInt("cashflow_timestamp");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            // Only a parse failure of the whole text reaches here.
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

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public String getFlow() {
        return this.flow;
    }

    public void setCashboxUxid(String cashbox_uxid) {
        this.cashbox_uxid = cashbox_uxid;
    }

    public String getCashboxUxid() {
        return this.cashbox_uxid;
    }

    public void setCashboxName(String cashbox_name) {
        this.cashbox_name = cashbox_name;
    }

    public String getCashboxName() {
        return this.cashbox_name;
    }

    public void setOperatorUxid(String operator_uxid) {
        this.operator_uxid = operator_uxid;
    }

    public String getOperatorUxid() {
        return this.operator_uxid;
    }

    public void setOperatorUsername(String operator_username) {
        this.operator_username = operator_username;
    }

    public String getOperatorUsername() {
        return this.operator_username;
    }

    public void setOperatorRealname(String operator_realname) {
        this.operator_realname = operator_realname;
    }

    public String getOperatorRealname() {
        return this.operator_realname;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getDetail() {
        return this.detail;
    }

    public void setReferenceUxid(String reference_uxid) {
        this.reference_uxid = reference_uxid;
    }

    public String getReferenceUxid() {
        return this.reference_uxid;
    }

    public void setIn(double in) {
        this.in = in;
    }

    public double getIn() {
        return this.in;
    }

    public void setOut(double out) {
        this.out = out;
    }

    public double getOut() {
        return this.out;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getValue() {
        return this.value;
    }

    /**
     * Sets only the day; timestamp and the other parts stay as they were.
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

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return this.date;
    }

    /**
     * Recomputes all four date parts from the new timestamp, which is how to move a record in time
     * while keeping them consistent.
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
     * Saving Cashflow to JSON
     */
    public JSONObject toJSON() {

        // Mirrors the keys read by the string constructor; a put failure prints a trace and
        // returns the partly filled object.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("cashflow_id",this.id);
            jsonObj.put("cashflow_uxid",this.uxid);
            jsonObj.put("cashflow_type",this.type);
            jsonObj.put("cashflow_flow",this.flow);
            jsonObj.put("cashflow_cashbox_uxid",this.cashbox_uxid);
            jsonObj.put("cashflow_cashbox_name",this.cashbox_name);
            jsonObj.put("cashflow_operator_uxid",this.operator_uxid);
            jsonObj.put("cashflow_operator_username",this.operator_username);
            jsonObj.put("cashflow_operator_realname",this.operator_realname);
            jsonObj.put("cashflow_detail",this.detail);
            jsonObj.put("cashflow_reference_uxid",this.reference_uxid);
            jsonObj.put("cashflow_in",this.in);
            jsonObj.put("cashflow_out",this.out);
            jsonObj.put("cashflow_value",this.value);
            jsonObj.put("cashflow_day",this.day);
            jsonObj.put("cashflow_month",this.month);
            jsonObj.put("cashflow_year",this.year);
            jsonObj.put("cashflow_date",this.date);
            jsonObj.put("cashflow_timestamp",this.timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    /**
     * Compact text form of toJSON, accepted by Cashflow(String).
     */
    public String getString(){
        return this.toJSON().toString();
    }

}
