/*
 * Declares a single callback that receives one AppMessage.
 */
package com.norritec.mybroadcast;

public interface OnMessage {
    void OnMessage(AppMessage appMessage);
}
