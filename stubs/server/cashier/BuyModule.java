/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * BuyModule: buy/* — purchases at base price, see TxEngine: transaction_load/open/close,
 * supplier_set/clear, cart_add_product, cart_add_barcode, cart_update/delete, discount/tax/
 * shipping _update and _delete, draft_save, pay_tunai_save, pay_kredit_save (the rest becomes a
 * payable).
 */
package cashier;

import java.util.Map;

public class BuyModule extends TxEngine {

    public BuyModule(CashierServer server) {
        super(server, "BUY");
    }

    @Override
    void routes(Map<String, Route> routes) {
        common(routes);
        extras(routes);
    }
}
