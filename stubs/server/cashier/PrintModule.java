/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * PrintModule: print/struk/, print/invoice/, print/surat_jalan/, print/alamat/ (transaction_uxid).
 * They stand for the server's printer, a device: the stand-in sends nothing anywhere and answers
 * which document of which transaction went to the printer (the app only shows "message").
 */
package cashier;

import java.util.Map;

public class PrintModule extends Module {

    public PrintModule(CashierServer server) {
        super(server);
    }

    @Override
    void routes(Map<String, Route> routes) {
        routes.put("print/struk/", r -> print(r, "Struk"));
        routes.put("print/invoice/", r -> print(r, "Invoice"));
        routes.put("print/surat_jalan/", r -> print(r, "Surat jalan"));
        routes.put("print/alamat/", r -> print(r, "Alamat pengiriman"));
    }

    private String print(Request r, String document) {
        TransactionModule store = server.module(TransactionModule.class);
        TxEngine.Tx t = store == null ? null : store.get(r.param("transaction_uxid"));
        if (t == null) {
            return error("Transaksi tidak ditemukan");
        }
        if (t.lines.isEmpty()) {
            return error("Belum ada daftar belanja");
        }
        String name = t.number.isEmpty() ? (t.draftName.isEmpty() ? t.uxid : t.draftName) : t.number;
        return ok(document + " transaksi " + name + " dikirim ke printer");
    }
}
