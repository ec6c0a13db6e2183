/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * PiutangModule: the paths piutang/*, the receivables of a customer.
 * A piutang has a value (nilai), its payments (bayar) and the balance (saldo = nilai less the
 * payments); it starts on piutang_date_start and falls due piutang_tempo_day days later. The app
 * shows "LUNAS" itself once piutang_saldo is 0. A piutang entered in the app takes money out of the
 * chosen cashbox (cash OUT: lent to the customer); each payment brings it back (cash IN); deleting
 * a payment takes its cash movement back and restores the balance. A piutang made by a sale on
 * credit (createPiutang, type "SELL", reference = the transaction) moves no cash itself. A repeated
 * piutang_token / bayar_token answers again without a second record. open/saldo give
 * a customer's open receivables to the sale (total_piutang, sell/cart_add_piutang/).
 * The work is done in DebtModule; this class gives it the names and cash directions.
 */
package cashier;

public final class PiutangModule extends DebtModule {

    PiutangModule(CashierServer server) {
        super(server, "piutang", "customer", CustomerModule.class, "OUT", "IN", "SELL");
    }

    public String createPiutang(String customerUxid, double nilai, int tempoDays, int dateStart,
            String detail, String cashboxUxid, String operator, String referenceUxid) {
        return create(customerUxid, nilai, tempoDays, dateStart, detail, cashboxUxid, operator, referenceUxid);
    }
}
