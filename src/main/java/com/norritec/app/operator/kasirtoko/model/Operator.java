/*
 * Holds one operator's login data and a set of string flags, and converts that record to and from
 * a JSON object whose keys all start with "operator_". A record made with no arguments gets its
 * uxid from TimeFunc.generateId with the prefix "OP", and every other field keeps its default. A
 * record rebuilt from a JSON string takes each field from its own key and keeps the default for
 * any key it cannot read. toJSON writes the same keys the JSON constructor reads, so passing the
 * text from getString back to the String constructor restores the stored values. The setters and
 * getters read and write the fields directly, with no checks and no derived values.
 */
package com.norritec.app.operator.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain mutable record: every field starts with a non-null default, so a field the JSON does not
 * supply still holds a usable value.
 */
public class Operator {
    /**
     * Stays empty until setId is called or operator_id is read; no constructor here fills it in
     * any other way.
     */
    private String id = "";
    /**
     * Only the no-argument constructor fills this from generateId("OP"); the JSON constructor
     * leaves it empty when operator_uxid is missing.
     */
    private String uxid = "";
    private String username = "";
    private String password = "";
    private String realname = "";
    /**
     * rights_sell is the only flag that defaults to "1", and every other rights_ field defaults to
     * "0". All of them are stored and serialised as strings, not as numbers or booleans.
     */
    private String rights_sell = "1";
    private String rights_rsell = "0";
    private String rights_buy = "0";
    private String rights_rbuy = "0";
    private String rights_cashin = "0";
    private String rights_cashout = "0";
    private String rights_product = "0";
    private String rights_stock = "0";
    private String rights_customer = "0";
    private String rights_supplier = "0";
    private String rights_edit = "0";
    private String rights_delete = "0";
    private String rights_hutang = "0";
    private String rights_piutang = "0";
    private String rights_cashflow = "0";
    private String rights_report = "0";
    private String rights_sell_price_edit = "0";
    private String rights_date_edit = "0";
    private String rights_discount = "0";
    private String rights_price_level = "0";
    /**
     * Stays 0 unless it is set or read from JSON; unlike the timestamp in PiutangBayar, nothing in
     * this class fills it from the clock.
     */
    private int timestamp = 0;

    /**
     * Gives a new record its uxid only; id stays empty and timestamp stays 0 until a caller sets
     * them.
     */
    public Operator() {
        this.uxid = TimeFunc.generateId("OP");
    }

    /**
     * Parses jsonString and copies each key into its field inside its own try block. A missing or
     * unreadable key therefore only prints a stack trace and leaves that field at its default, and
     * the keys after it are still read. Example: {"operator_username":"kasir1"} gives username
     * "kasir1", rights_sell "1", every other flag "0", uxid "" and timestamp 0, and it prints 25
     * stack traces, one for each of the other keys.
     */
    public Operator(String jsonString) {
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            try {
                this.id = jsonObj.getString("operator_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.uxid = jsonObj.getString("operator_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.username = jsonObj.getString("operator_username");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.password = jsonObj.getString("operator_password");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.realname = jsonObj.getString("operator_realname");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.rights_sell = jsonObj.getString("operator_rights_sell");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.rights_rsell = jsonObj.getString("operator_rights_rsell");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.rights_buy = jsonObj.getString("operator_rights_buy");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.rights_rbuy = jsonObj.getString("operator_rights_rbuy");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.rights_cashin = jsonObj.getString("operator_rights_cashin");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.rights_cashout = jsonObj.getString("operator_rights_cashout");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.rights_product = jsonObj.getString("operator_rights_product");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.rights_stock = jsonObj.getString("operator_rights_stock");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.rights_customer = jsonObj.getString("operator_rights_customer");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.rights_supplier = jsonObj.getString("operator_rights_supplier");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.rights_edit = jsonObj.getString("operator_rights_edit");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.rights_delete = jsonObj.getString("operator_rights_delete");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.rights_hutang = jsonObj.getString("operator_rights_hutang");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.rights_piutang = jsonObj.getString("operator_rights_piutang");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.rights_cashflow = jsonObj.getString("operator_rights_cashflow");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.rights_report = jsonObj.getString("operator_rights_report");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.rights_sell_price_edit = jsonObj.getString("operator_rights_sell_price_edit");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.rights_date_edit = jsonObj.getString("operator_rights_date_edit");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.rights_discount = jsonObj.getString("operator_rights_discount");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.rights_price_level = jsonObj.getString("operator_rights_price_level");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // This is the only key read with getInt rather than getString; if the read fails,
                // timestamp keeps 0.
                this.timestamp = jsonObj.getInt("operator_timestamp");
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

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return this.username;
    }

    /**
     * Stored exactly as given; toJSON writes this same value under operator_password.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return this.password;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getRealname() {
        return this.realname;
    }

    /**
     * The rights setters and getters pass values through unchanged, so nothing in this class
     * limits a flag to "0" or "1".
     */
    public void setRightsSell(String rightsSell) {
        this.rights_sell = rightsSell;
    }

    public String getRightsSell() {
        return this.rights_sell;
    }

    public void setRightsRsell(String rightsRsell) {
        this.rights_rsell = rightsRsell;
    }

    public String getRightsRsell() {
        return this.rights_rsell;
    }

    public void setRightsBuy(String rightsBuy) {
        this.rights_buy = rightsBuy;
    }

    public String getRightsBuy() {
        return this.rights_buy;
    }

    public void setRightsRbuy(String rightsRbuy) {
        this.rights_rbuy = rightsRbuy;
    }

    public String getRightsRbuy() {
        return this.rights_rbuy;
    }

    public void setRightsCashin(String rightsCashin) {
        this.rights_cashin = rightsCashin;
    }

    public String getRightsCashin() {
        return this.rights_cashin;
    }

    public void setRightsCashout(String rightsCashout) {
        this.rights_cashout = rightsCashout;
    }

    public String getRightsCashout() {
        return this.rights_cashout;
    }

    public void setRightsProduct(String rightsProduct) {
        this.rights_product = rightsProduct;
    }

    public String getRightsProduct() {
        return this.rights_product;
    }

    public void setRightsStock(String rightsStock) {
        this.rights_stock = rightsStock;
    }

    public String getRightsStock() {
        return this.rights_stock;
    }

    public void setRightsCustomer(String rightsCustomer) {
        this.rights_customer = rightsCustomer;
    }

    public String getRightsCustomer() {
        return this.rights_customer;
    }

    public void setRightsSupplier(String rightsSupplier) {
        this.rights_supplier = rightsSupplier;
    }

    public String getRightsSupplier() {
        return this.rights_supplier;
    }

    public void setRightsEdit(String rightsEdit) {
        this.rights_edit = rightsEdit;
    }

    public String getRightsEdit() {
        return this.rights_edit;
    }

    public void setRightsDelete(String rightsDelete) {
        this.rights_delete = rightsDelete;
    }

    public String getRightsDelete() {
        return this.rights_delete;
    }

    public void setRightsHutang(String rightsHutang) {
        this.rights_hutang = rightsHutang;
    }

    public String getRightsHutang() {
        return this.rights_hutang;
    }

    public void setRightsPiutang(String rightsPiutang) {
        this.rights_piutang = rightsPiutang;
    }

    public String getRightsPiutang() {
        return this.rights_piutang;
    }

    public void setRightsCashflow(String rightsCashflow) {
        this.rights_cashflow = rightsCashflow;
    }

    public String getRightsCashflow() {
        return this.rights_cashflow;
    }

    public void setRightsReport(String rightsReport) {
        this.rights_report = rightsReport;
    }

    public String getRightsReport() {
        return this.rights_report;
    }

    public void setRightsSellPriceEdit(String rightsSellPriceEdit) {
        this.rights_sell_price_edit = rightsSellPriceEdit;
    }

    public String getRightsSellPriceEdit() {
        return this.rights_sell_price_edit;
    }

    public void setRightsDateEdit(String rightsDateEdit) {
        this.rights_date_edit = rightsDateEdit;
    }

    public String getRightsDateEdit() {
        return this.rights_date_edit;
    }

    public void setRightsDiscount(String rightsDiscount) {
        this.rights_discount = rightsDiscount;
    }

    public String getRightsDiscount() {
        return this.rights_discount;
    }

    public void setRightsPriceLevel(String rightsPriceLevel) {
        this.rights_price_level = rightsPriceLevel;
    }

    public String getRightsPriceLevel() {
        return this.rights_price_level;
    }

    /**
     * Setting timestamp changes no other field; there are no date parts here to keep in step with
     * it.
     */
    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getTimestamp() {
        return this.timestamp;
    }

    /**
     * Builds a new JSONObject on every call, with one key for each field: the same 26 keys the
     * JSON constructor reads. org.json's put with a null value removes the key, so a field set to
     * null through its setter is left out; reading that text back then leaves the field at its
     * default. If a put throws, the catch prints the error and returns only the keys written
     * before it.
     */
    public JSONObject toJSON() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("operator_id", this.id);
            jsonObj.put("operator_uxid", this.uxid);
            jsonObj.put("operator_username", this.username);
            jsonObj.put("operator_password", this.password);
            jsonObj.put("operator_realname", this.realname);
            jsonObj.put("operator_rights_sell", this.rights_sell);
            jsonObj.put("operator_rights_rsell", this.rights_rsell);
            jsonObj.put("operator_rights_buy", this.rights_buy);
            jsonObj.put("operator_rights_rbuy",this. rights_rbuy);
            jsonObj.put("operator_rights_cashin", this.rights_cashin);
            jsonObj.put("operator_rights_cashout", this.rights_cashout);
            jsonObj.put("operator_rights_product", this.rights_product);
            jsonObj.put("operator_rights_stock", this.rights_stock);
            jsonObj.put("operator_rights_customer", this.rights_customer);
            jsonObj.put("operator_rights_supplier", this.rights_supplier);
            jsonObj.put("operator_rights_edit", this.rights_edit);
            jsonObj.put("operator_rights_delete", this.rights_delete);
            jsonObj.put("operator_rights_hutang", this.rights_hutang);
            jsonObj.put("operator_rights_piutang", this.rights_piutang);
            jsonObj.put("operator_rights_cashflow", this.rights_cashflow);
            jsonObj.put("operator_rights_report", this.rights_report);
            jsonObj.put("operator_rights_sell_price_edit", this.rights_sell_price_edit);
            jsonObj.put("operator_rights_date_edit", this.rights_date_edit);
            jsonObj.put("operator_rights_discount", this.rights_discount);
            jsonObj.put("operator_rights_price_level", this.rights_price_level);
            // timestamp goes in as a number, the only non-string value in this object, which
            // matches the getInt read in the JSON constructor.
            jsonObj.put("operator_timestamp", this.timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    /**
     * Serialises through toJSON, so the text has the shape the String constructor parses.
     */
    public String getString() {
        return this.toJSON().toString();
    }
}
