/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * RbuyModule: rbuy/* — purchase returns, see TxEngine: transaction_load/open/close,
 * supplier_set/clear, cart_add_product, cart_add_barcode, cart_update/delete, pay_tunai_save (the
 * money comes back into the chosen cashbox, the goods leave stock).
 */
package cashier;

import java.util.Map;

public class RbuyModule extends TxEngine {

    public RbuyModule(CashierServer server) {
        super(server, "RBUY");
    }

    @Override
    void routes(Map<String, Route> routes) {
        common(routes);
    }
}
