/*
 * Puts a message into an intent with the action and extras that UdpReceiverSender reads, and sends
 * it as a broadcast through the Context. broadcast marks the type as "BROADCAST"; send marks it
 * "PEER_TO_PEER" and adds the target address.
 */
package com.norritec.myudp;

import android.content.Context;
import android.content.Intent;

public class UdpSender {

    Context mContext;

    public UdpSender(Context context){
        mContext = context;
    }

    public void broadcast(String message){
        Intent intent = new Intent(UdpReceiver.BROADCAST_ACTION_UDP_SENDER );
        intent.putExtra(UdpReceiver.EXTRA_TYPE, "BROADCAST");
        intent.putExtra(UdpReceiver.EXTRA_MESSAGE, message);
        mContext.sendBroadcast(intent);
    }

    public void send(String IPAddress, String message){
        Intent intent = new Intent(UdpReceiver.BROADCAST_ACTION_UDP_SENDER );
        // The receiving side treats any type other than "BROADCAST" as peer-to-peer, so this exact
        // string is not checked.
        intent.putExtra(UdpReceiver.EXTRA_TYPE, "PEER_TO_PEER");
        intent.putExtra(UdpReceiver.EXTRA_IP_ADDRESS, IPAddress);
        intent.putExtra(UdpReceiver.EXTRA_MESSAGE, message);
        mContext.sendBroadcast(intent);
    }
}
