package com.norritec.mypopup;

/**
 * One entry of a MyPopup: the id handed back as actionId, the value callers act on and the title
 * shown.
 */
public class MyPopupItem {

    int actionId;
    String value;
    String title;

    public MyPopupItem(int actionId, String value, String title) {
        this.actionId = actionId;
        this.value = value;
        this.title = title;
    }

    public String getValue() {
        return value;
    }
}
