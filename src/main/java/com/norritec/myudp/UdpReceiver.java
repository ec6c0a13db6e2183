/*
 * Forwards in-app broadcasts to a UDP instance: open registers a receiver for the UDP sender
 * action, and each matching intent becomes a call to udp.broadcast or udp.send. On API 33 and
 * later the registration is RECEIVER_NOT_EXPORTED; on older versions, senders must hold a
 * permission named after the package. close unregisters and ignores the error raised when nothing
 * is registered.
 */
package com.norritec.myudp;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public class UdpReceiver {
    Context mContext;
    private UDP udp;

    public UdpReceiver(Context context){
        mContext = context;
    }

    public void open(UDP udp){
        // The receiver's callbacks use this field, so open must run before any intent is
        // delivered.
        this.udp = udp;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_ACTION_UDP_SENDER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(udpReceiverSender, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(udpReceiverSender, intentFilter, mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    public void close(){
        try {
            mContext.unregisterReceiver(udpReceiverSender);
        } catch (IllegalArgumentException e) { }
    }

    public static final String BROADCAST_ACTION_UDP_SENDER = "org.example.library.udp";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_IP_ADDRESS = "ip_address";

    private final UdpReceiverSender udpReceiverSender = new UdpReceiverSender() {
        @Override
        public void onBroadcast(String message) {
            udp.broadcast(message);
        }

        @Override
        public void onSend(String IPAddress, String message) {
            udp.send(IPAddress , message);
        }
    };
}
