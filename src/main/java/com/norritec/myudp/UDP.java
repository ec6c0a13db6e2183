/*
 * Sends and receives text datagrams on one UDP port, 4444 by default. send and broadcast each
 * start a thread that opens a short-lived socket with broadcast enabled; broadcast targets the
 * Wi-Fi subnet's .255 address. onDataReceived starts a listener thread only when isWifiConnected
 * is true. That thread loops on a socket bound to udpPort with 15-second timeouts until close
 * clears the listening flag, and posts each non-empty datagram to the callback on the thread that
 * created the Handler. The private helpers look for a local IPv4 address by trying network
 * interfaces and WifiManager in turn.
 */
package com.norritec.myudp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class UDP {
    Context mContext;
    private static final String LOG_TAG = "UDP";
    private static final int BROADCAST_BUF_SIZE = 1024;
    private int udpPort = 4444;
    /**
     * Set by onDataReceived and cleared by close; the listener loop reads it between receives, so
     * a stop takes effect within one receive timeout.
     */
    private boolean listening = false;

    public interface OnDataReceived {
        public void OnMessage(String IPAddress, String Message);
    }

    public UDP(Context context){
        mContext = context;
    }

    public UDP(Context context, int udpPort){
        mContext = context;
        this.udpPort = udpPort;
    }

    public void broadcast(final String message) {
        String ipAddress = getBroadcastIp();
        send(ipAddress, message);
    }

    public void send(final String ipAddress, final String message) {
        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket sock = null;
                try {
                    InetAddress broadcastAddr = InetAddress.getByName(ipAddress);
                    // Encodes with the platform default charset, which matches the decoding in
                    // listen.
                    byte[] messageByte = message.getBytes();
                    sock = new DatagramSocket();
                    // Broadcast permission is needed for .255 targets; it is set for unicast sends
                    // as well, since both share this path.
                    sock.setBroadcast(true);
                    DatagramPacket sendPacket = new DatagramPacket(messageByte,
                            messageByte.length, broadcastAddr, udpPort);
                    sock.send(sendPacket);
                    sock.disconnect();
                    sock.close();
                } catch (SocketException e) {
                    Log.e(LOG_TAG, "SocketException during BYE notification: " + e);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "IOException during BYE notification: " + e);
                } finally {
                    // Covers the exception paths too; closing a socket that is already closed has
                    // no effect.
                    if (sock != null) sock.close();
                }
            }
        });
        sendThread.start();
    }

    public void onDataReceived(final OnDataReceived onDataReceived) {
        // When this is false, no thread starts and listening is left unchanged.
        boolean ok = isWifiConnected();
        if(ok){
            listening = true;
            // The no-argument Handler binds to the calling thread's Looper, so this method must be
            // called from a thread that has one, and OnMessage runs there.
            final Handler myHandler = new Handler();
            Thread listenThread = new Thread(new Runnable(){
                @Override
                public void run(){
                    DatagramSocket sock = null;
                    try {
                        sock = new DatagramSocket(udpPort);
                    } catch (SocketException e) {
                        Log.e(LOG_TAG, "SocketExcepion in listener: " + e);
                        // If binding the port fails, the thread logs the error and ends without
                        // receiving anything.
                        return;
                    }

                    // One buffer is reused for every datagram; datagrams longer than 1024 bytes
                    // are cut to that length.
                    byte[] buf = new byte[BROADCAST_BUF_SIZE];

                    while(listening) listen(sock, buf);

                    sock.disconnect();
                    sock.close();
                }

                public void listen(DatagramSocket sock, byte[] buf){
                    try {
                        final DatagramPacket packet = new DatagramPacket(buf, BROADCAST_BUF_SIZE);

                        // The timeout makes receive return at regular intervals, so the while loop
                        // can notice that listening was cleared.
                        sock.setSoTimeout(15000);
                        sock.receive(packet);

                        String messageText = "";
                        try {
                            // Only packet.getLength() bytes are decoded, because the buffer still
                            // holds bytes from earlier, longer packets.
                            messageText = new String(buf, 0, packet.getLength());
                        } catch (Exception e) {}
                        if (TextUtils.isEmpty(messageText) == false) {
                            final InetAddress inetAddress = packet.getAddress();
                            final String IPAddress = inetAddress.getHostAddress();
                            // The String is built on the listener thread before the next receive
                            // overwrites buf, so the posted message is not affected by reuse of
                            // the buffer.
                            final String Message = messageText ;
                            myHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onDataReceived.OnMessage(IPAddress , Message);
                                }
                            });
                        }
                    }
                    catch(SocketTimeoutException e){
                        // timed out; the loop in run() calls listen again while listening is set
                    } catch (SocketException e) {
                        Log.e(LOG_TAG, "SocketException in listen: " + e);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "IOException in listen: " + e);
                    }
                }
            });
            listenThread.start();
        }
    }

    public boolean isActive(){
        return listening;
    }

    public void close() {
        // Only clears the flag; the listener thread closes its socket after the current receive
        // returns or times out.
        listening = false;
    }

    // Connected if the active network is Wi-Fi, otherwise if a local address can be found
    public boolean isWifiConnected(){
        boolean ok = false;

        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI) ok = true;
        }

        if(ok == false){
            String apIpAddress = getLocalIPAddress(mContext);
            if(apIpAddress != null) ok = true;
        }
        return ok;
    }

    private String getBroadcastIp() {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifi.getConnectionInfo();
        int ipAddress = connectionInfo.getIpAddress();
        String s = toBroadcastIp(ipAddress);
        if(s.equals("0.0.0.255")) s = "192.168.1.255";
        return s;
    }

    private String toBroadcastIp(int ip) {
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                "255";
    }

    public String getWifiIpAddress() {
        String myApIp = getLocalIPAddress(mContext);
        if(myApIp == null) myApIp = "192.168.43.1";
        return myApIp;
    }

    // First non-loopback IPv4 address of a "wlan" interface
    private String getWlanIPv4Address(){
        try {
            for (Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces(); enumeration.hasMoreElements(); ) {
                NetworkInterface intf = enumeration.nextElement();
                String name = intf.getName();
                // Matches any interface name containing "wlan", such as wlan0, in the order the
                // system lists them.
                if(name.contains("wlan")){
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        // A raw address of 4 bytes is IPv4, so IPv6 addresses on the same
                        // interface are skipped.
                        if (!inetAddress.isLoopbackAddress() && inetAddress.getAddress().length == 4) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) { }
        return null;
    }

    private String getIPv4Address() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface
                    .getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf
                        .getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        // toUpperCase changes only the hex letters of IPv6 text; IPv4 strings pass
                        // through unchanged.
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = isValidIp4Address(sAddr);
                        if (isIPv4)
                            return sAddr;
                    }
                }
            }
        } catch (Exception ex) {
        } // for now eat exceptions
        return null;
    }

    private String getWifiIPAddress(Context context){
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        return String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));
    }

    private boolean isValidIp4Address(String hostName) {
        boolean ok = false;

        // Sets a permit-all policy on the calling thread so that the getByName call below is not
        // flagged by StrictMode.
        StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(tp);
        try {
            InetAddress address = Inet4Address.getByName(hostName);
            // An IPv6 literal resolves to an Inet6Address, so ok stays false for it.
            if (address instanceof Inet4Address) ok = true;
        } catch (UnknownHostException ex) { }
        return ok;
    }

    // Prefers an address containing "192", falling back to the hotspot default
    private String getLocalIPAddress(Context context)
    {
        String localIp = getWlanIPv4Address();
        if(localIp == null) localIp = getIPv4Address();
        if(localIp == null) localIp = getWifiIPAddress(context);

        if(localIp != null){
            if(!localIp.contains("192")) localIp = getIPv4Address();
            if(localIp != null && !localIp.contains("192")) localIp = getWifiIPAddress(context);
            if(localIp != null && !localIp.contains("192")) localIp = "192.168.43.1";
        }
        return localIp;
    }
}
