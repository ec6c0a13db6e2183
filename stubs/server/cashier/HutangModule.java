/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * HutangModule: the paths hutang/*, the shop's payables to a supplier.
 * A hutang has a value (nilai), its payments (bayar) and the balance (saldo = nilai less the
 * payments); it starts on hutang_date_start and falls due hutang_tempo_day days later. The app
 * shows "LUNAS" itself once hutang_saldo is 0. A hutang entered in the app brings money into the
 * chosen cashbox (cash IN); each payment takes it out again (cash OUT); deleting a payment takes
 * its cash movement back and restores the balance. A hutang made by a purchase on credit
 * (createHutang, type "BUY", reference = the transaction) moves no cash itself. A repeated
 * hutang_token / bayar_token answers again without a second record.
 * The work is done in DebtModule; this class gives it the names and cash directions.
 */
package cashier;

public final class HutangModule extends DebtModule {

    HutangModule(CashierServer server) {
        super(server, "hutang", "supplier", SupplierModule.class, "IN", "OUT", "BUY");
    }

    public String createHutang(String supplierUxid, double nilai, int tempoDays, int dateStart,
            String detail, String cashboxUxid, String operator, String referenceUxid) {
        return create(supplierUxid, nilai, tempoDays, dateStart, detail, cashboxUxid, operator, referenceUxid);
    }
}
