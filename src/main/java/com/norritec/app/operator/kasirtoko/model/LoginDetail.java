/*
 * Holds the details of one logged-in operator session: the operator's identity, the store's
 * profile and settings, twenty-one permission values, and a login type. An instance is filled
 * either field by field through the setters after the no-argument constructor, or all at once by
 * the string constructor, which parses JSON text and reads each value from a key of the form
 * login_<field>. toJSON writes every field back under exactly those keys and getString renders
 * that object as text, so feeding getString's output to the string constructor rebuilds the same
 * non-null field values. Fields start at fixed defaults, and a default survives whenever the input
 * lacks the matching key.
 */
package com.norritec.app.operator.kasirtoko.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain data holder with no behaviour beyond JSON parsing, JSON output and a bulk setter for the
 * permission values; every field is private and reached only through the paired get/set methods
 * below.
 */
public class LoginDetail {
    /**
     * Operator identity strings default to the empty string rather than null, so callers reading
     * an instance built from incomplete JSON get "" instead of a null reference.
     */
    private String operator_uxid = "";
    private String operator_username = "";
    private String operator_realname = "";

    /**
     * Store profile strings, all defaulting to "". The six address fields are independent values:
     * the constructor, toJSON and the setters treat each one separately and never combine them.
     */
    private String  store_email = "";
    private String  store_category = "";
    private String  store_type = "";
    private String  store_owner = "";
    private String  store_name = "";
    private String  store_company = "";
    private String  store_phone = "";
    private String  store_address = "";
    private String  store_address1 = "";
    private String  store_address2 = "";
    private String  store_address3 = "";
    private String  store_address4 = "";
    private String  store_address5 = "";
    private String  store_info = "";
    private String  store_footnote = "";
    /**
     * Markup is the only double and is read with getDouble. It keeps 0 when the key is absent or
     * its value cannot be read as a number.
     */
    private double store_markup = 0;
    /**
     * Stock alert is the only int and is read with getInt. It stays 0 when the key is missing or
     * its value cannot be read as a number.
     */
    private int    store_stock_alert = 0;

    /**
     * Permission values are held as strings, not booleans, and every one defaults to "0". This
     * class never interprets them: it only stores, copies and serialises them, so any meaning of
     * "0" versus other values belongs to the calling code.
     */
    private String  rights_sell = "0";
    private String  rights_rsell = "0";
    private String  rights_buy = "0";
    private String  rights_rbuy = "0";
    private String  rights_cashin = "0";
    private String  rights_cashout = "0";
    private String  rights_product = "0";
    private String  rights_stock = "0";
    private String  rights_customer = "0";
    private String  rights_supplier = "0";
    private String  rights_operator = "0";
    private String  rights_edit = "0";
    private String  rights_delete = "0";
    private String  rights_hutang = "0";
    private String  rights_piutang = "0";
    private String  rights_cashflow = "0";
    private String  rights_report = "0";
    private String  rights_sell_price_edit = "0";
    private String  rights_date_edit = "0";
    private String  rights_discount = "0";
    private String  rights_price_level = "0";

    /**
     * Read from login_type and written back under the same key. It is separate from the permission
     * fields, so setRightsAll leaves it unchanged.
     */
    private String type = "";

    /**
     * Leaves every field at its declared default; callers then fill the object through the setters
     * or setRightsAll.
     */
    public LoginDetail(){ }

    /**
     * Parses jsonString and copies each recognised key into its field. No exception escapes:
     * failures are printed and the affected field keeps its default. Example: the text
     * {"login_operator_username":"kasir1","login_rights_sell":"1"} gives username "kasir1" and
     * rights_sell "1". Every other string stays "", every other permission stays "0", and markup
     * and stock alert stay 0, with one stack trace printed for each of the forty missing keys.
     */
    public LoginDetail(String jsonString) {
        // The outer try only covers the JSONObject construction. If the text is not a valid JSON
        // object, control jumps straight to the final catch and no field is assigned.
        try {
            // Convert string to json
            JSONObject loginJson = new JSONObject(jsonString);

            // Each key has its own try so that a missing or unreadable key skips only that field.
            // The remaining keys are still read instead of the whole parse being abandoned at the
            // first gap.
            try {
                operator_uxid = loginJson.getString("login_operator_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                operator_username = loginJson.getString("login_operator_username");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                operator_realname = loginJson.getString("login_operator_realname");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                store_email = loginJson.getString("login_store_email");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                store_category = loginJson.getString("login_store_category");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                store_type = loginJson.getString("login_store_type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                store_owner = loginJson.getString("login_store_owner");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                store_name = loginJson.getString("login_store_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                store_category = loginJson.getString("login_store_category");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                store_company = loginJson.getString("login_store_company");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                store_phone = loginJson.getString("login_store_phone");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                store_address = loginJson.getString("login_store_address");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                store_address1 = loginJson.getString("login_store_address1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                store_address2 = loginJson.getString("login_store_address2");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                store_address3 = loginJson.getString("login_store_address3");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                store_address4 = loginJson.getString("login_store_address4");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                store_address5 = loginJson.getString("login_store_address5");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                store_info = loginJson.getString("login_store_info");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                store_footnote = loginJson.getString("login_store_footnote");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // A failure here leaves store_markup at its previous value, which is 0 unless this
                // key is encountered again.
                store_markup = loginJson.getDouble("login_store_markup");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Same pattern as markup: on failure store_stock_alert keeps 0 and parsing
                // continues with the permission keys.
                store_stock_alert = loginJson.getInt("login_store_stock_alert");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // The permission keys follow the same one-try-per-key pattern. A response that
                // omits some of them leaves those permissions at the "0" default.
                rights_sell = loginJson.getString("login_rights_sell");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                rights_rsell = loginJson.getString("login_rights_rsell");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                rights_buy = loginJson.getString("login_rights_buy");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                rights_rbuy = loginJson.getString("login_rights_rbuy");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                rights_cashin = loginJson.getString("login_rights_cashin");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                rights_cashout = loginJson.getString("login_rights_cashout");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                rights_product = loginJson.getString("login_rights_product");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                rights_stock = loginJson.getString("login_rights_stock");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                rights_customer = loginJson.getString("login_rights_customer");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                rights_supplier = loginJson.getString("login_rights_supplier");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                rights_operator = loginJson.getString("login_rights_operator");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                rights_edit = loginJson.getString("login_rights_edit");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                rights_delete = loginJson.getString("login_rights_delete");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                rights_hutang = loginJson.getString("login_rights_hutang");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                rights_piutang = loginJson.getString("login_rights_piutang");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                rights_cashflow = loginJson.getString("login_rights_cashflow");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                rights_report = loginJson.getString("login_rights_report");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                rights_sell_price_edit = loginJson.getString("login_rights_sell_price_edit");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                rights_date_edit = loginJson.getString("login_rights_date_edit");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                rights_discount = loginJson.getString("login_rights_discount");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                rights_price_level = loginJson.getString("login_rights_price_level");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // The last key read. Its failure, like every other single-key failure, does not
                // affect fields already assigned.
                type = loginJson.getString("login_type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            // Reached only when the text itself cannot be parsed. The object then matches one
            // built by the no-argument constructor.
            e.printStackTrace();
        }
    }

    /**
     * Assigns the same value to all twenty-one permission fields in one call, for example
     * setRightsAll("1") makes every getRights… method return "1". Operator, store and type fields
     * are untouched. The value is stored as given, so a null here later makes toJSON drop every
     * login_rights_ key.
     */
    public void setRightsAll(String rights){
        rights_sell                 = rights;
        rights_rsell                = rights;
        rights_buy                  = rights;
        rights_rbuy                 = rights;
        rights_cashin               = rights;
        rights_cashout              = rights;
        rights_product              = rights;
        rights_stock                = rights;
        rights_customer             = rights;
        rights_supplier             = rights;
        rights_operator             = rights;
        rights_edit                 = rights;
        rights_delete               = rights;
        rights_hutang               = rights;
        rights_piutang              = rights;
        rights_cashflow             = rights;
        rights_report               = rights;
        rights_sell_price_edit      = rights;
        rights_date_edit            = rights;
        rights_discount             = rights;
        rights_price_level          = rights;
    }

    /**
     * Like every setter below, this stores the argument without validation, including null or an
     * empty string. A null value is later omitted by toJSON, because org.json's put removes a key
     * whose value is null.
     */
    public void setOperatorUxid(String operator_uxid){
        this.operator_uxid = operator_uxid;
    }
    public String getOperatorUxid(){
        return this.operator_uxid;
    }

    /**
     * Plain replacement of the username; nothing else in the object depends on it.
     */
    public void setOperatorUsername(String operator_username){
        this.operator_username = operator_username;
    }
    public String getOperatorUsername(){
        return this.operator_username;
    }

    public void setOperatorRealname(String operator_realname){
        this.operator_realname = operator_realname;
    }
    public String getOperatorRealname(){
        return this.operator_realname;
    }

    /**
     * Store setters overwrite one field each. None of them cross-check related fields, such as the
     * six address parts.
     */
    public void setStoreEmail(String store_email){
        this.store_email = store_email;
    }
    public String getStoreEmail(){
        return this.store_email;
    }

    public void setStoreCategory(String store_category){
        this.store_category = store_category;
    }
    public String getStoreCategory(){
        return this.store_category;
    }

    public void setStoreType(String store_type){
        this.store_type = store_type;
    }
    public String getStoreType(){
        return this.store_type;
    }

    public void setStoreOwner(String store_owner){
        this.store_owner = store_owner;
    }
    public String getStoreOwner(){
        return this.store_owner;
    }

    public void setStoreName(String store_name){
        this.store_name = store_name;
    }
    public String getStoreName(){
        return this.store_name;
    }

    public void setStoreCompany(String store_company){
        this.store_company = store_company;
    }
    public String getStoreCompany(){
        return this.store_company;
    }

    public void setStorePhone(String store_phone){
        this.store_phone = store_phone;
    }
    public String getStorePhone(){
        return this.store_phone;
    }

    /**
     * This address and address1 through address5 are each written and read under their own key,
     * and none is derived from the others.
     */
    public void setStoreAddress(String store_address){
        this.store_address = store_address;
    }
    public String getStoreAddress(){
        return this.store_address;
    }

    public void setStoreAddress1(String store_address1){
        this.store_address1 = store_address1;
    }
    public String getStoreAddress1(){
        return this.store_address1;
    }

    public void setStoreAddress2(String store_address2){
        this.store_address2 = store_address2;
    }
    public String getStoreAddress2(){
        return this.store_address2;
    }

    public void setStoreAddress3(String store_address3){
        this.store_address3 = store_address3;
    }
    public String getStoreAddress3(){
        return this.store_address3;
    }

    public void setStoreAddress4(String store_address4){
        this.store_address4 = store_address4;
    }
    public String getStoreAddress4(){
        return this.store_address4;
    }

    public void setStoreAddress5(String store_address5){
        this.store_address5 = store_address5;
    }
    public String getStoreAddress5(){
        return this.store_address5;
    }

    public void setStoreInfo(String store_info){
        this.store_info = store_info;
    }
    public String getStoreInfo(){
        return this.store_info;
    }

    public void setStoreFootnote(String store_footnote){
        this.store_footnote = store_footnote;
    }
    public String getStoreFootnote(){
        return this.store_footnote;
    }

    /**
     * Any double is accepted. A NaN or infinite markup makes org.json's put throw inside toJSON,
     * which ends that method's key writing at login_store_markup.
     */
    public void setStoreMarkup(double store_markup){
        this.store_markup = store_markup;
    }
    public double getStoreMarkup(){
        return this.store_markup;
    }

    /**
     * Negative values are accepted and passed through unchanged to toJSON.
     */
    public void setStoreStockAlert(int store_stock_alert){
        this.store_stock_alert = store_stock_alert;
    }
    public int getStoreStockAlert(){
        return this.store_stock_alert;
    }

    /**
     * Permission setters each replace a single value. Call setRightsAll first and then individual
     * setters to grant all but a few: the later calls overwrite the bulk value.
     */
    public void setRightsSell(String rights_sell){
        this.rights_sell = rights_sell;
    }
    public String getRightsSell(){
        return this.rights_sell;
    }

    public void setRightsRsell(String rights_rsell){
        this.rights_rsell = rights_rsell;
    }
    public String getRightsRsell(){
        return this.rights_rsell;
    }

    public void setRightsBuy(String rights_buy){
        this.rights_buy = rights_buy;
    }
    public String getRightsBuy(){
        return this.rights_buy;
    }

    public void setRightsRbuy(String rights_rbuy){
        this.rights_rbuy = rights_rbuy;
    }
    public String getRightsRbuy(){
        return this.rights_rbuy;
    }

    public void setRightsCashin(String rights_cashin){
        this.rights_cashin = rights_cashin;
    }
    public String getRightsCashin(){
        return this.rights_cashin;
    }

    public void setRightsCashout(String rights_cashout){
        this.rights_cashout = rights_cashout;
    }
    public String getRightsCashout(){
        return this.rights_cashout;
    }

    public void setRightsProduct(String rights_product){
        this.rights_product = rights_product;
    }
    public String getRightsProduct(){
        return this.rights_product;
    }

    public void setRightsStock(String rights_stock){
        this.rights_stock = rights_stock;
    }
    public String getRightsStock(){
        return this.rights_stock;
    }

    public void setRightsCustomer(String rights_customer){
        this.rights_customer = rights_customer;
    }
    public String getRightsCustomer(){
        return this.rights_customer;
    }

    public void setRightsSupplier(String rights_supplier){
        this.rights_supplier = rights_supplier;
    }
    public String getRightsSupplier(){
        return this.rights_supplier;
    }

    public void setRightsOperator(String rights_operator){
        this.rights_operator = rights_operator;
    }
    public String getRightsOperator(){
        return this.rights_operator;
    }

    public void setRightsEdit(String rights_edit){
        this.rights_edit = rights_edit;
    }
    public String getRightsEdit(){
        return this.rights_edit;
    }

    public void setRightsDelete(String rights_delete){
        this.rights_delete = rights_delete;
    }
    public String getRightsDelete(){
        return this.rights_delete;
    }

    /**
     * Same single-field replacement as the other permission setters; the value is serialised under
     * login_rights_hutang.
     */
    public void setRightsHutang(String rights_hutang){
        this.rights_hutang = rights_hutang;
    }
    public String getRightsHutang(){
        return this.rights_hutang;
    }

    /**
     * Same single-field replacement; the value is serialised under login_rights_piutang.
     */
    public void setRightsPiutang(String rights_piutang){
        this.rights_piutang = rights_piutang;
    }
    public String getRightsPiutang(){
        return this.rights_piutang;
    }

    public void setRightsCashflow(String rights_cashflow){
        this.rights_cashflow = rights_cashflow;
    }
    public String getRightsCashflow(){
        return this.rights_cashflow;
    }

    public void setRightsReport(String rights_report){
        this.rights_report = rights_report;
    }
    public String getRightsReport(){
        return this.rights_report;
    }

    public void setRightsSellPriceEdit(String rights_sell_price_edit){
        this.rights_sell_price_edit = rights_sell_price_edit;
    }
    public String getRightsSellPriceEdit(){
        return this.rights_sell_price_edit;
    }

    public void setRightsDateEdit(String rights_date_edit){
        this.rights_date_edit = rights_date_edit;
    }
    public String getRightsDateEdit(){
        return this.rights_date_edit;
    }

    public void setRightsDiscount(String rights_discount){
        this.rights_discount = rights_discount;
    }
    public String getRightsDiscount(){
        return this.rights_discount;
    }

    /**
     * The last permission pair; setRightsAll also writes this field.
     */
    public void setRightsPriceLevel(String rights_price_level){
        this.rights_price_level = rights_price_level;
    }
    public String getRightsPriceLevel(){
        return this.rights_price_level;
    }

    /**
     * Replaces the login type only; setRightsAll never alters this value.
     */
    public void setType(String type){
        this.type = type;
    }
    public String getType(){
        return this.type;
    }


    /**
     * Builds a fresh JSONObject on every call, so changing the returned object does not change
     * this instance. The forty-two keys match the constructor's keys one to one, which is what
     * lets getString's output be parsed back into an equal object.
     */
    public JSONObject toJSON(){
        JSONObject jsonObj = new JSONObject();
        try {
            // Keys are written in field order inside a single try. If one put throws, the keys
            // after it are not added, but the partly filled object is still returned.
            jsonObj.put("login_operator_uxid", operator_uxid);
            jsonObj.put("login_operator_username", operator_username);
            jsonObj.put("login_operator_realname", operator_realname);
            jsonObj.put("login_store_email", store_email);
            jsonObj.put("login_store_category", store_category);
            jsonObj.put("login_store_type", store_type);
            jsonObj.put("login_store_owner", store_owner);
            jsonObj.put("login_store_name", store_name);
            jsonObj.put("login_store_company", store_company);
            jsonObj.put("login_store_phone", store_phone);
            jsonObj.put("login_store_address", store_address);
            jsonObj.put("login_store_address1", store_address1);
            jsonObj.put("login_store_address2", store_address2);
            jsonObj.put("login_store_address3", store_address3);
            jsonObj.put("login_store_address4", store_address4);
            jsonObj.put("login_store_address5", store_address5);
            jsonObj.put("login_store_info", store_info);
            jsonObj.put("login_store_footnote", store_footnote);
            // Markup and stock alert go in as numbers, not strings, matching the getDouble and
            // getInt reads in the constructor. A non-finite markup throws here, so stock alert,
            // all permission keys and login_type are then missing from the result.
            jsonObj.put("login_store_markup", store_markup);
            jsonObj.put("login_store_stock_alert", store_stock_alert);
            jsonObj.put("login_rights_sell", rights_sell);
            jsonObj.put("login_rights_rsell", rights_rsell);
            jsonObj.put("login_rights_buy", rights_buy);
            jsonObj.put("login_rights_rbuy", rights_rbuy);
            jsonObj.put("login_rights_cashin", rights_cashin);
            jsonObj.put("login_rights_cashout", rights_cashout);
            jsonObj.put("login_rights_product", rights_product);
            jsonObj.put("login_rights_stock", rights_stock);
            jsonObj.put("login_rights_customer", rights_customer);
            jsonObj.put("login_rights_supplier", rights_supplier);
            jsonObj.put("login_rights_operator", rights_operator);
            jsonObj.put("login_rights_edit", rights_edit);
            jsonObj.put("login_rights_delete", rights_delete);
            jsonObj.put("login_rights_hutang", rights_hutang);
            jsonObj.put("login_rights_piutang", rights_piutang);
            jsonObj.put("login_rights_cashflow", rights_cashflow);
            jsonObj.put("login_rights_report", rights_report);
            jsonObj.put("login_rights_sell_price_edit", rights_sell_price_edit);
            jsonObj.put("login_rights_date_edit", rights_date_edit);
            jsonObj.put("login_rights_discount", rights_discount);
            jsonObj.put("login_rights_price_level", rights_price_level);
            jsonObj.put("login_type", type);
        } catch (JSONException e) {
            // The exception is only printed. The caller cannot tell a complete object from one cut
            // short at a failed put, except by checking for expected keys.
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Serialises the current state via toJSON. The text it returns is what the string constructor
     * expects, so instances can be stored or passed around as a string and rebuilt later.
     */
    public String getString(){
        JSONObject jsonObj = this.toJSON();
        return jsonObj.toString();
    }
}
