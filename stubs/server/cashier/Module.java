/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * Module: one group of paths. routes() registers each path without the leading slash and with
 * the trailing slash the app appends, e.g. "customer/customer_list/".
 */
package cashier;

import java.util.Map;

public abstract class Module {
    protected final CashierServer server;

    protected Module(CashierServer server) {
        this.server = server;
    }

    abstract void routes(Map<String, Route> routes);

    /** {"status":"OK","message":...} */
    static String ok(String message) {
        return status("OK", message).toString();
    }

    /** {"status":"ERROR","message":...} */
    static String error(String message) {
        return status("ERROR", message).toString();
    }

    static Json.Obj status(String st, String msg) {
        return Json.obj().put("status", st).put("message", msg);
    }
}
