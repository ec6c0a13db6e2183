/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * Device: what the stand-in keeps for one client address. The app sends no cookie or token, so
 * the logged-in operator and each device's open transactions are found by the caller's address.
 */
package cashier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Device {
    /** The client's address. */
    public final String client;
    /** The logged-in operator's username, or null. */
    public String operator;
    /** Per-device objects kept by the modules under their own keys. */
    public final Map<String, Object> state = new ConcurrentHashMap<>();

    Device(String client) {
        this.client = client;
    }
}
