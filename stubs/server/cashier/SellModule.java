/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * SellModule: sell/* — the current sale of each device (shared by the Penjualan and Etalase
 * screens), see TxEngine: transaction_load/open/close, customer_set/clear, cart_add_product,
 * cart_add_barcode, cart_add_product_from_etalase (a paid sale still open makes way for a new
 * one), cart_add_piutang (the customer's open receivables as one BAYAR_PIUTANG line),
 * cart_update/delete, discount/tax/shipping _update and _delete, draft_save, pay_tunai_save,
 * pay_kredit_save (the rest becomes a receivable).
 */
package cashier;

import java.util.Map;

public class SellModule extends TxEngine {

    public SellModule(CashierServer server) {
        super(server, "SELL");
    }

    @Override
    void routes(Map<String, Route> routes) {
        common(routes);
        extras(routes);
        routes.put("sell/cart_add_product_from_etalase/", this::addFromEtalase);
        routes.put("sell/cart_add_piutang/", this::addPiutang);
    }
}
