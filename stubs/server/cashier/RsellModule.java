/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * RsellModule: rsell/* — sales returns, see TxEngine: transaction_load/open/close,
 * customer_set/clear, cart_add_product, cart_add_barcode, cart_update/delete, pay_tunai_save (the
 * money goes out of the chosen cashbox, the goods come back into stock).
 */
package cashier;

import java.util.Map;

public class RsellModule extends TxEngine {

    public RsellModule(CashierServer server) {
        super(server, "RSELL");
    }

    @Override
    void routes(Map<String, Route> routes) {
        common(routes);
    }
}
