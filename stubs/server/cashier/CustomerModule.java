/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * CustomerModule: customer/customer_list, _search, _save, _update, _delete (see ContactModule);
 * the saved customer comes back under "customer" with the customer_* keys model.Customer reads.
 * Other modules reach a customer with server.module(CustomerModule.class).customer(uxid).
 */
package cashier;

public class CustomerModule extends ContactModule {

    public CustomerModule(CashierServer server) {
        super(server, "customer", "Customer");
    }

    /** The customer with this uxid (customer_* keys, a copy), or null. */
    public Json.Obj customer(String uxid) {
        return find(uxid);
    }
}
