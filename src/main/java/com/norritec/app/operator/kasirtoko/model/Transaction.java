/*
 * Holds a transaction record as a flat set of string and numeric fields (identifiers, operator,
 * reseller, customer, supplier and shipping details, money amounts, date parts and status) and
 * converts it to and from a JSON object whose keys are the field names prefixed with
 * "transaction_". A record comes either from the no-argument constructor, which stamps a fresh
 * uxid and the current time, or from the string constructor, which copies whatever keys it can
 * read from JSON text. Setters and getters only store and return values, except setTimestamp,
 * which also rebuilds the day, month, year and date strings. toJSON and getString write the same
 * keys the string constructor reads, so text from getString can be fed back into that constructor.
 */
package com.norritec.app.operator.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * No method here derives one amount from another: total, tax_value, profit, cash_back and the
 * discount fields hold whatever the caller or the JSON supplied. Any rule linking them, such as a
 * total that includes tax or shipping, has to be kept by the code that sets them.
 */
public class Transaction {
    /**
     * Stays empty on a record built with the no-argument constructor. Only the JSON constructor or
     * setId fill it, unlike uxid, which that constructor generates.
     */
    private String id = "";
    private String type = "";
    /**
     * Replaced by a generated value in the no-argument constructor. A record parsed from JSON that
     * lacks transaction_uxid keeps this empty string instead, because the JSON constructor never
     * generates one.
     */
    private String uxid = "";
    private String number = "";
    private String draft_name = "";
    private String operator_uxid = "";
    private String operator_username = "";
    private String operator_realname = "";
    private String reseller_uxid = "";
    private String reseller_realname = "";
    /**
     * The customer, supplier and shipping groups each carry their own name, code, phone, company,
     * email and five address lines, and nothing copies one group into another. Only customer and
     * supplier have a uxid; the shipping group has none.
     */
    private String customer_uxid = "";
    private String customer_realname = "";
    private String customer_code = "";
    private String customer_phone = "";
    private String customer_company = "";
    private String customer_email = "";
    private String customer_address1 = "";
    private String customer_address2 = "";
    private String customer_address3 = "";
    private String customer_address4 = "";
    private String customer_address5 = "";
    private String supplier_uxid = "";
    private String supplier_realname = "";
    private String supplier_code = "";
    private String supplier_phone = "";
    private String supplier_company = "";
    private String supplier_email = "";
    private String supplier_address1 = "";
    private String supplier_address2 = "";
    private String supplier_address3 = "";
    private String supplier_address4 = "";
    private String supplier_address5 = "";
    private String shipping_realname = "";
    private String shipping_code = "";
    private String shipping_phone = "";
    private String shipping_company = "";
    private String shipping_email = "";
    private String shipping_address1 = "";
    private String shipping_address2 = "";
    private String shipping_address3 = "";
    private String shipping_address4 = "";
    private String shipping_address5 = "";
    /**
     * Amounts start at zero and go into JSON as numbers. A NaN or infinite value in any of these
     * makes the org.json put throw, which cuts toJSON short at that key.
     */
    private double shipping_cost = 0;
    private double weight = 0;
    private double value = 0;
    private double tax_percent = 0;
    private double tax_value = 0;
    private double total = 0;
    private double profit = 0;
    private double cash_pay = 0;
    private double cash_back = 0;
    /**
     * These four strings are derived from timestamp by the no-argument constructor and by
     * setTimestamp. The JSON constructor and their own setters store them independently, so they
     * can disagree with timestamp.
     */
    private String day = "";
    private String month = "";
    private String year = "";
    private String date = "";
    /**
     * Held as an int both here and in JSON; it is read with getInt and written back as an int.
     */
    private int timestamp = 0;
    private String terms = "";
    private String note = "";
    /**
     * Kept as a string, and it starts as "0" rather than empty. That default survives when parsed
     * JSON lacks transaction_date_fixed.
     */
    private String date_fixed = "0";
    /**
     * A freshly built record, and one parsed from JSON without transaction_status, reports "TEMP".
     * setStatus accepts any other string without checking it.
     */
    private String status = "TEMP";
    private double discount_value = 0;
    private double discount_price = 0;

    /**
     * Builds a new record stamped with the current time. All other fields keep their initializer
     * values, so id is "", status is "TEMP" and every amount is 0.
     */
    public Transaction() {
        // The generated id carries the "TRS" prefix passed here. setUxid can still replace it
        // afterwards.
        uxid = TimeFunc.generateId("TRS");
        // The clock is read once, and the four date strings below are all derived from this single
        // value. Reading the time again for each of them could give parts that disagree, for
        // example a day and a month taken on either side of midnight.
        timestamp = TimeFunc.getTimestamp();
        day = TimeFunc.getDay(timestamp);
        month = TimeFunc.getMonth(timestamp);
        year = TimeFunc.getYear(timestamp);
        date = TimeFunc.getDateTime(timestamp);
    }

    /**
     * Fills the record from JSON text such as the output of getString. Field initializers run
     * before this body, so every key that cannot be read leaves its field at the default. Unlike
     * the no-argument constructor, it never generates a uxid or reads the clock.
     */
    public Transaction(String jsonString) {
        try {
            // If jsonString is not a well-formed JSON object, this throws and control jumps to the
            // outer catch. No field is then set, so the record keeps uxid "", timestamp 0 and
            // status "TEMP".
            JSONObject transactionJson = new JSONObject(jsonString);
            // Each key is read in its own try block. A missing key or an unreadable value then
            // only prints a stack trace and leaves that one field at its default, while the reads
            // after it still run. Example: the text {"transaction_total":5000} gives total 5000.0,
            // status "TEMP", date_fixed "0" and empty strings elsewhere, with one stack trace
            // printed for each of the other keys.
            try {
                this.id = transactionJson.getString("transaction_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.type = transactionJson.getString("transaction_type");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.uxid = transactionJson.getString("transaction_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.number = transactionJson.getString("transaction_number");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.draft_name = transactionJson.getString("transaction_draft_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.operator_uxid = transactionJson.getString("transaction_operator_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.operator_username = transactionJson.getString("transaction_operator_username");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.operator_realname = transactionJson.getString("transaction_operator_realname");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.reseller_uxid = transactionJson.getString("transaction_reseller_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.reseller_realname = transactionJson.getString("transaction_reseller_realname");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.customer_uxid = transactionJson.getString("transaction_customer_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.customer_realname = transactionJson.getString("transaction_customer_realname");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.customer_code = transactionJson.getString("transaction_customer_code");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.customer_phone = transactionJson.getString("transaction_customer_phone");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.customer_company = transactionJson.getString("transaction_customer_company");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.customer_email = transactionJson.getString("transaction_customer_email");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.customer_address1 = transactionJson.getString("transaction_customer_address1");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.customer_address2 = transactionJson.getString("transaction_customer_address2");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.customer_address3 = transactionJson.getString("transaction_customer_address3");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.customer_address4 = transactionJson.getString("transaction_customer_address4");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.customer_address5 = transactionJson.getString("transaction_customer_address5");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.supplier_uxid = transactionJson.getString("transaction_supplier_uxid");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.supplier_realname = transactionJson.getString("transaction_supplier_realname");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.supplier_code = transactionJson.getString("transaction_supplier_code");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.supplier_phone = transactionJson.getString("transaction_supplier_phone");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.supplier_company = transactionJson.getString("transaction_supplier_company");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.supplier_email = transactionJson.getString("transaction_supplier_email");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.supplier_address1 = transactionJson.getString("transaction_supplier_address1");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.supplier_address2 = transactionJson.getString("transaction_supplier_address2");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.supplier_address3 = transactionJson.getString("transaction_supplier_address3");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.supplier_address4 = transactionJson.getString("transaction_supplier_address4");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.supplier_address5 = transactionJson.getString("transaction_supplier_address5");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.shipping_realname = transactionJson.getString("transaction_shipping_realname");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.shipping_code = transactionJson.getString("transaction_shipping_code");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.shipping_phone = transactionJson.getString("transaction_shipping_phone");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.shipping_company = transactionJson.getString("transaction_shipping_company");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.shipping_email = transactionJson.getString("transaction_shipping_email");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.shipping_address1 = transactionJson.getString("transaction_shipping_address1");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.shipping_address2 = transactionJson.getString("transaction_shipping_address2");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.shipping_address3 = transactionJson.getString("transaction_shipping_address3");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.shipping_address4 = transactionJson.getString("transaction_shipping_address4");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.shipping_address5 = transactionJson.getString("transaction_shipping_address5");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Numeric keys are read with getDouble, so a value that cannot be turned into a number
            // throws here and leaves the field at 0 rather than stopping the parse.
            try {
                this.shipping_cost = transactionJson.getDouble("transaction_shipping_cost");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.weight = transactionJson.getDouble("transaction_weight");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.value = transactionJson.getDouble("transaction_value");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.tax_percent = transactionJson.getDouble("transaction_tax_percent");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.tax_value = transactionJson.getDouble("transaction_tax_value");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.total = transactionJson.getDouble("transaction_total");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.profit = transactionJson.getDouble("transaction_profit");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.cash_pay = transactionJson.getDouble("transaction_cash_pay");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.cash_back = transactionJson.getDouble("transaction_cash_back");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The date parts are copied as stored, not recomputed from transaction_timestamp. Text
            // whose parts disagree with its timestamp keeps that disagreement.
            try {
                this.day = transactionJson.getString("transaction_day");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.month = transactionJson.getString("transaction_month");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.year = transactionJson.getString("transaction_year");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.date = transactionJson.getString("transaction_date");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Read with getInt to match the int field. A missing or unreadable value leaves
            // timestamp at 0 while the date strings may still have been filled from their own
            // keys.
            try {
                this.timestamp = transactionJson.getInt("transaction_timestamp");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.terms = transactionJson.getString("transaction_terms");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.note = transactionJson.getString("transaction_note");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Read as a string, matching how toJSON writes it. If the key is absent, the "0"
            // default from the field initializer remains.
            try {
                this.date_fixed = transactionJson.getString("transaction_date_fixed");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.status = transactionJson.getString("transaction_status");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The two discount amounts are read last. A failure here touches nothing that was
            // already read above.
            try {
                this.discount_value = transactionJson.getDouble("transaction_discount_value");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.discount_price = transactionJson.getDouble("transaction_discount_price");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like every setter in this class except setTimestamp, this only assigns, with no validation.
     * A null passed in is kept, and toJSON then leaves this key out, because org.json removes a
     * key that is put with a null value. Parsing that text back leaves the field at its default.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Overwrites the id that the no-argument constructor generated. Nothing checks the new value
     * for uniqueness or format.
     */
    public void setUxid(String uxid) {
        this.uxid = uxid;
    }

    public String getUxid() {
        return this.uxid;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return this.number;
    }

    /**
     * Stores the label as given. Nothing in this class reads it besides the getter and toJSON.
     */
    public void setDraftName(String draft_name) {
        this.draft_name = draft_name;
    }

    public String getDraftName() {
        return this.draft_name;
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

    public void setResellerUxid(String reseller_uxid) {
        this.reseller_uxid = reseller_uxid;
    }

    public String getResellerUxid() {
        return this.reseller_uxid;
    }

    public void setResellerRealname(String reseller_realname) {
        this.reseller_realname = reseller_realname;
    }

    public String getResellerRealname() {
        return this.reseller_realname;
    }

    /**
     * The customer setters below change one field each. They neither clear nor update the rest of
     * the customer group, so switching customers means calling each setter that applies.
     */
    public void setCustomerUxid(String customer_uxid) {
        this.customer_uxid = customer_uxid;
    }

    public String getCustomerUxid() {
        return this.customer_uxid;
    }

    public void setCustomerRealname(String customer_realname) {
        this.customer_realname = customer_realname;
    }

    public String getCustomerRealname() {
        return this.customer_realname;
    }

    public void setCustomerCode(String customer_code) {
        this.customer_code = customer_code;
    }

    public String getCustomerCode() {
        return this.customer_code;
    }

    public void setCustomerPhone(String customer_phone) {
        this.customer_phone = customer_phone;
    }

    public String getCustomerPhone() {
        return this.customer_phone;
    }

    public void setCustomerCompany(String customer_company) {
        this.customer_company = customer_company;
    }

    public String getCustomerCompany() {
        return this.customer_company;
    }

    public void setCustomerEmail(String customer_email) {
        this.customer_email = customer_email;
    }

    public String getCustomerEmail() {
        return this.customer_email;
    }

    public void setCustomerAddress1(String customer_address1) {
        this.customer_address1 = customer_address1;
    }

    public String getCustomerAddress1() {
        return this.customer_address1;
    }

    public void setCustomerAddress2(String customer_address2) {
        this.customer_address2 = customer_address2;
    }

    public String getCustomerAddress2() {
        return this.customer_address2;
    }

    public void setCustomerAddress3(String customer_address3) {
        this.customer_address3 = customer_address3;
    }

    public String getCustomerAddress3() {
        return this.customer_address3;
    }

    public void setCustomerAddress4(String customer_address4) {
        this.customer_address4 = customer_address4;
    }

    public String getCustomerAddress4() {
        return this.customer_address4;
    }

    public void setCustomerAddress5(String customer_address5) {
        this.customer_address5 = customer_address5;
    }

    public String getCustomerAddress5() {
        return this.customer_address5;
    }

    /**
     * The supplier setters follow the same one-field pattern as the customer ones. A record can
     * hold customer and supplier details at the same time.
     */
    public void setSupplierUxid(String supplier_uxid) {
        this.supplier_uxid = supplier_uxid;
    }

    public String getSupplierUxid() {
        return this.supplier_uxid;
    }

    public void setSupplierRealname(String supplier_realname) {
        this.supplier_realname = supplier_realname;
    }

    public String getSupplierRealname() {
        return this.supplier_realname;
    }

    public void setSupplierCode(String supplier_code) {
        this.supplier_code = supplier_code;
    }

    public String getSupplierCode() {
        return this.supplier_code;
    }

    public void setSupplierPhone(String supplier_phone) {
        this.supplier_phone = supplier_phone;
    }

    public String getSupplierPhone() {
        return this.supplier_phone;
    }

    public void setSupplierCompany(String supplier_company) {
        this.supplier_company = supplier_company;
    }

    public String getSupplierCompany() {
        return this.supplier_company;
    }

    public void setSupplierEmail(String supplier_email) {
        this.supplier_email = supplier_email;
    }

    public String getSupplierEmail() {
        return this.supplier_email;
    }

    public void setSupplierAddress1(String supplier_address1) {
        this.supplier_address1 = supplier_address1;
    }

    public String getSupplierAddress1() {
        return this.supplier_address1;
    }

    public void setSupplierAddress2(String supplier_address2) {
        this.supplier_address2 = supplier_address2;
    }

    public String getSupplierAddress2() {
        return this.supplier_address2;
    }

    public void setSupplierAddress3(String supplier_address3) {
        this.supplier_address3 = supplier_address3;
    }

    public String getSupplierAddress3() {
        return this.supplier_address3;
    }

    public void setSupplierAddress4(String supplier_address4) {
        this.supplier_address4 = supplier_address4;
    }

    public String getSupplierAddress4() {
        return this.supplier_address4;
    }

    public void setSupplierAddress5(String supplier_address5) {
        this.supplier_address5 = supplier_address5;
    }

    public String getSupplierAddress5() {
        return this.supplier_address5;
    }

    /**
     * The shipping group is filled independently. Nothing copies customer details into it by
     * default.
     */
    public void setShippingRealname(String shipping_realname) {
        this.shipping_realname = shipping_realname;
    }

    public String getShippingRealname() {
        return this.shipping_realname;
    }

    public void setShippingCode(String shipping_code) {
        this.shipping_code = shipping_code;
    }

    public String getShippingCode() {
        return this.shipping_code;
    }

    public void setShippingPhone(String shipping_phone) {
        this.shipping_phone = shipping_phone;
    }

    public String getShippingPhone() {
        return this.shipping_phone;
    }

    public void setShippingCompany(String shipping_company) {
        this.shipping_company = shipping_company;
    }

    public String getShippingCompany() {
        return this.shipping_company;
    }

    public void setShippingEmail(String shipping_email) {
        this.shipping_email = shipping_email;
    }

    public String getShippingEmail() {
        return this.shipping_email;
    }

    public void setShippingAddress1(String shipping_address1) {
        this.shipping_address1 = shipping_address1;
    }

    public String getShippingAddress1() {
        return this.shipping_address1;
    }

    public void setShippingAddress2(String shipping_address2) {
        this.shipping_address2 = shipping_address2;
    }

    public String getShippingAddress2() {
        return this.shipping_address2;
    }

    public void setShippingAddress3(String shipping_address3) {
        this.shipping_address3 = shipping_address3;
    }

    public String getShippingAddress3() {
        return this.shipping_address3;
    }

    public void setShippingAddress4(String shipping_address4) {
        this.shipping_address4 = shipping_address4;
    }

    public String getShippingAddress4() {
        return this.shipping_address4;
    }

    public void setShippingAddress5(String shipping_address5) {
        this.shipping_address5 = shipping_address5;
    }

    public String getShippingAddress5() {
        return this.shipping_address5;
    }

    /**
     * The amount setters accept any double, including negatives, and recompute nothing. For
     * example, setting value to 100 and tax_percent to 10 leaves tax_value and total unchanged
     * until they are set too.
     */
    public void setShippingCost(double shipping_cost) {
        this.shipping_cost = shipping_cost;
    }

    public double getShippingCost() {
        return this.shipping_cost;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getWeight() {
        return this.weight;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getValue() {
        return this.value;
    }

    public void setTaxPercent(double tax_percent) {
        this.tax_percent = tax_percent;
    }

    public double getTaxPercent() {
        return this.tax_percent;
    }

    public void setTaxValue(double tax_value) {
        this.tax_value = tax_value;
    }

    public double getTaxValue() {
        return this.tax_value;
    }

    /**
     * Stores the total as given. It is not summed from value, tax_value, shipping_cost or the
     * discounts.
     */
    public void setTotal(double total) {
        this.total = total;
    }

    public double getTotal() {
        return this.total;
    }

    public void setProfit(double profit) {
        this.profit = profit;
    }

    public double getProfit() {
        return this.profit;
    }

    public void setCashPay(double cash_pay) {
        this.cash_pay = cash_pay;
    }

    public double getCashPay() {
        return this.cash_pay;
    }

    /**
     * Not derived from cash_pay and total; the caller supplies the change amount directly.
     */
    public void setCashBack(double cash_back) {
        this.cash_back = cash_back;
    }

    public double getCashBack() {
        return this.cash_back;
    }

    /**
     * Changes only day. timestamp and the other date strings stay as they are, and a later
     * setTimestamp overwrites this value.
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

    /**
     * Changes only the display date. timestamp and the day, month and year strings are left as
     * they were.
     */
    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return this.date;
    }

    /**
     * The only setter with side effects: it rebuilds all four date strings from the new timestamp,
     * so they agree with it again.
     */
    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
        // All four strings come from the argument. A setDay, setMonth, setYear or setDate called
        // afterwards therefore overrides part of them, while a setTimestamp called later
        // overwrites any such manual edits.
        this.day = TimeFunc.getDay(timestamp);
        this.month = TimeFunc.getMonth(timestamp);
        this.year = TimeFunc.getYear(timestamp);
        this.date = TimeFunc.getDateTime(timestamp);
    }

    public int getTimestamp() {
        return this.timestamp;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public String getTerms() {
        return this.terms;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return this.note;
    }

    /**
     * Takes any string. The class gives "0" no special meaning beyond using it as the starting
     * value.
     */
    public void setDateFixed(String date_fixed) {
        this.date_fixed = date_fixed;
    }

    public String getDateFixed() {
        return this.date_fixed;
    }

    /**
     * Any string is accepted. Nothing in this class reads status or changes it besides this setter
     * and the JSON constructor.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return this.status;
    }

    /**
     * The two discount fields are independent of each other and of total; setting one does not
     * adjust the other.
     */
    public void setDiscountValue(double discount_value) {
        this.discount_value = discount_value;
    }

    public double getDiscountValue() {
        return this.discount_value;
    }

    public void setDiscountPrice(double discount_price) {
        this.discount_price = discount_price;
    }

    public double getDiscountPrice() {
        return this.discount_price;
    }

    /**
     * Writes every field under the same "transaction_" key that the JSON constructor reads, so new
     * JSONObject text built from this object can be parsed back by that constructor.
     */
    public JSONObject toJSON() {
        JSONObject jsonObj = new JSONObject();
        // All puts share one try block. If one put throws, for example on a NaN amount, the keys
        // after it are skipped and the partly filled object is still returned.
        try {
            // A field holding null is left out of the result rather than written as JSON null,
            // because org.json removes a key put with a null value.
            jsonObj.put("transaction_id", this.id);
            jsonObj.put("transaction_type", this.type);
            jsonObj.put("transaction_uxid", this.uxid);
            jsonObj.put("transaction_number", this.number);
            jsonObj.put("transaction_draft_name", this.draft_name);
            jsonObj.put("transaction_operator_uxid", this.operator_uxid);
            jsonObj.put("transaction_operator_username", this.operator_username);
            jsonObj.put("transaction_operator_realname", this.operator_realname);
            jsonObj.put("transaction_reseller_uxid", this.reseller_uxid);
            jsonObj.put("transaction_reseller_realname", this.reseller_realname);
            jsonObj.put("transaction_customer_uxid", this.customer_uxid);
            jsonObj.put("transaction_customer_realname", this.customer_realname);
            jsonObj.put("transaction_customer_code", this.customer_code);
            jsonObj.put("transaction_customer_phone", this.customer_phone);
            jsonObj.put("transaction_customer_company", this.customer_company);
            jsonObj.put("transaction_customer_email", this.customer_email);
            jsonObj.put("transaction_customer_address1", this.customer_address1);
            jsonObj.put("transaction_customer_address2", this.customer_address2);
            jsonObj.put("transaction_customer_address3", this.customer_address3);
            jsonObj.put("transaction_customer_address4", this.customer_address4);
            jsonObj.put("transaction_customer_address5", this.customer_address5);
            jsonObj.put("transaction_supplier_uxid", this.supplier_uxid);
            jsonObj.put("transaction_supplier_realname", this.supplier_realname);
            jsonObj.put("transaction_supplier_code", this.supplier_code);
            jsonObj.put("transaction_supplier_phone", this.supplier_phone);
            jsonObj.put("transaction_supplier_company", this.supplier_company);
            jsonObj.put("transaction_supplier_email", this.supplier_email);
            jsonObj.put("transaction_supplier_address1", this.supplier_address1);
            jsonObj.put("transaction_supplier_address2", this.supplier_address2);
            jsonObj.put("transaction_supplier_address3", this.supplier_address3);
            jsonObj.put("transaction_supplier_address4", this.supplier_address4);
            jsonObj.put("transaction_supplier_address5", this.supplier_address5);
            jsonObj.put("transaction_shipping_realname", this.shipping_realname);
            jsonObj.put("transaction_shipping_code", this.shipping_code);
            jsonObj.put("transaction_shipping_phone", this.shipping_phone);
            jsonObj.put("transaction_shipping_company", this.shipping_company);
            jsonObj.put("transaction_shipping_email", this.shipping_email);
            jsonObj.put("transaction_shipping_address1", this.shipping_address1);
            jsonObj.put("transaction_shipping_address2", this.shipping_address2);
            jsonObj.put("transaction_shipping_address3", this.shipping_address3);
            jsonObj.put("transaction_shipping_address4", this.shipping_address4);
            jsonObj.put("transaction_shipping_address5", this.shipping_address5);
            jsonObj.put("transaction_shipping_cost", this.shipping_cost);
            jsonObj.put("transaction_weight", this.weight);
            jsonObj.put("transaction_value", this.value);
            jsonObj.put("transaction_tax_percent", this.tax_percent);
            jsonObj.put("transaction_tax_value", this.tax_value);
            jsonObj.put("transaction_total", this.total);
            jsonObj.put("transaction_profit", this.profit);
            jsonObj.put("transaction_cash_pay", this.cash_pay);
            jsonObj.put("transaction_cash_back", this.cash_back);
            jsonObj.put("transaction_day", this.day);
            jsonObj.put("transaction_month", this.month);
            jsonObj.put("transaction_year", this.year);
            jsonObj.put("transaction_date", this.date);
            // Written as an int, so the JSON constructor's getInt reads it back without loss.
            jsonObj.put("transaction_timestamp", this.timestamp);
            jsonObj.put("transaction_terms", this.terms);
            jsonObj.put("transaction_note", this.note);
            jsonObj.put("transaction_date_fixed", this.date_fixed);
            jsonObj.put("transaction_status", this.status);
            jsonObj.put("transaction_discount_value", this.discount_value);
            jsonObj.put("transaction_discount_price", this.discount_price);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Never returns null: on failure the caller gets whatever keys were added before the
        // exception.
        return jsonObj;
    }

    /**
     * Returns the compact JSON text of toJSON, which is the input format of the string
     * constructor. A new call builds a fresh JSONObject each time, so it reflects any setter calls
     * made since the last one.
     */
    public String getString() {
        return toJSON().toString();
    }
}
