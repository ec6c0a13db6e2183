package com.norritec.app.operator.kasirtoko.rongta;

/**
 * A Bluetooth printer: its name and MAC address.
 */
public class PrinterItem {

    private String name = "";
    private String address = "";

    public void setName(String name) { this.name = name; }
    public String getName() { return this.name; }

    public void setAddress(String address) { this.address = address; }
    public String getAddress() { return this.address; }
}
