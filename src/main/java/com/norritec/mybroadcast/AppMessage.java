package com.norritec.mybroadcast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message between parts of the app: a type (for example "PDF") and a name (for example
 * "TRANSACTION"). getString gives the JSON text that the String constructor reads back.
 */
public class AppMessage {

    private String type = "";
    private String name = "";

    public AppMessage() {
    }

    public AppMessage(String jsonString) {
        try {
            JSONObject messageJson = new JSONObject(jsonString);
            try {
                this.type = messageJson.getString("message_type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.name = messageJson.getString("message_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setType(String type) { this.type = type; }
    public String getType() { return this.type; }

    public void setName(String name) { this.name = name; }
    public String getName() { return this.name; }

    public String getString() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("message_type", this.type);
            jsonObj.put("message_name", this.name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }
}
