/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * SupplierModule: supplier/supplier_list, _search, _save, _update, _delete (see ContactModule);
 * the saved supplier comes back under "supplier" with the supplier_* keys model.Supplier reads.
 * Other modules reach a supplier with server.module(SupplierModule.class).supplier(uxid).
 */
package cashier;

public class SupplierModule extends ContactModule {

    public SupplierModule(CashierServer server) {
        super(server, "supplier", "Supplier");
    }

    /** The supplier with this uxid (supplier_* keys, a copy), or null. */
    public Json.Obj supplier(String uxid) {
        return find(uxid);
    }
}
