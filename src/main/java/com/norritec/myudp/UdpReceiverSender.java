/*
 * Reads intents carrying the UDP sender action. A "BROADCAST" type calls onBroadcast with the
 * message extra. Any other type, including a missing one, calls onSend with the IP address and
 * message extras, and either of those may be null.
 */
package com.norritec.myudp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class UdpReceiverSender extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && UdpReceiver.BROADCAST_ACTION_UDP_SENDER.equals(intent.getAction())) {
            String type = intent.getStringExtra(UdpReceiver.EXTRA_TYPE);
            if("BROADCAST".equals(type)){
                String message = intent.getStringExtra(UdpReceiver.EXTRA_MESSAGE);
                onBroadcast(message);
            }
            else{
                String IPAddress = intent.getStringExtra(UdpReceiver.EXTRA_IP_ADDRESS);
                String message = intent.getStringExtra(UdpReceiver.EXTRA_MESSAGE);
                onSend(IPAddress, message );
            }
        }
    }
    public abstract void onBroadcast(String message);
    public abstract void onSend(String IPAddress ,String message);
}
