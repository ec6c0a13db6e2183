/*
 * Builds a PDF receipt for one transaction and its cart lines with iText and writes it to a path
 * the caller gives. The constructor reads the store details from app settings once.
 * transactionSave then fills four six-column tables: a store header with a logo, customer and
 * document info, item lines with summary and payment rows, and a signature footer. It adds them to
 * the document in a fixed order with blank-line spacers and closes the document. Private helpers
 * build the table cells, and two of them embed logo and signature images from a KasirToko folder
 * on external storage, using an empty cell when an image can't be loaded.
 */
package com.norritec.app.operator.kasirtoko.pdf;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.norritec.app.operator.kasirtoko.model.Cart;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;
import com.itextpdf.text.Anchor;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Holds the store details read at construction and reuses them for every call; each
 * transactionSave call creates its own Document and stream, so one instance can write several
 * files one after another.
 */
public class PdfCreator {

    /**
     * Static fonts shared by all instances: catFont is used for the store name and the document
     * title, subFont for the address, and smallBold for the phone and the powered-by link text.
     */
    private static Font catFont = new Font(Font.FontFamily.TIMES_ROMAN, 18, Font.BOLD);
    private static Font redFont = new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.NORMAL, BaseColor.RED);
    private static Font subFont = new Font(Font.FontFamily.TIMES_ROMAN, 16, Font.BOLD);
    private static Font smallBold = new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD);

    public Context mContext;
    /**
     * Used only by the constructor, to read the stored login detail string.
     */
    AppSettings appSettings;

    /**
     * Keeps the no-argument LoginDetail when settings hold no stored detail, so the header and
     * footer getters are always called on a real object.
     */
    LoginDetail loginDetail = new LoginDetail();


    public PdfCreator(Context context) {
        this.mContext = context;
        appSettings   = new AppSettings(mContext);

        // The default "false" marks that nothing is stored; any other string is handed to
        // LoginDetail(String) to build the store details.
        String loginDetailStr = appSettings.getString("login_detail", "false");

        if (!(loginDetailStr.equals("false"))) {
            loginDetail = new LoginDetail(loginDetailStr);

        }
    }


    /**
     * Writes the receipt to filePath and returns true only after document.close() has finished. An
     * exception from opening the file or from any iText call is printed and makes the result
     * false, and the stream is closed in finally in every case. transaction.getType() and each
     * cart's getType() are called with equals on the value, so they must be non-null, and cartList
     * must be non-null.
     */
    public boolean transactionSave(Transaction transaction, LinkedList<Cart> cartList, String filePath){
        boolean success = false;

        // Find the directory for the SD Card using the API
        File sdcard = new File(Environment.getExternalStorageDirectory(),"KasirToko");

        // The mkdir result is ignored; if the folder can't be created, the logo load fails inside
        // its helper and the signature exists() check is false, so the document is still built
        // without images.
        if (!sdcard.exists()) {
            sdcard.mkdir();
        }

        // Both images are looked up by fixed names in that folder. The logo cell is always
        // requested, and its helper handles a missing file, while the signature is used only when
        // its file exists.
        String logoName = "logo.png";
        File mLogoFile = new File(sdcard, logoName);

        String signatureName = "signature.png";
        File mSignatureFile = new File(sdcard, signatureName);


        FileOutputStream fileOutputStream = null;
        try {
            Document document = new Document();
            // Throws FileNotFoundException when the parent directory of filePath is missing or not
            // writable, which lands in the catch and returns false.
            fileOutputStream = new FileOutputStream(filePath);
            // The writer must be bound to the document before open(), or the content added later
            // has no output.
            PdfWriter.getInstance(document, fileOutputStream);
            document.open();
            // The PDF title is the store name and the subject is the transaction number.
            document.addTitle(loginDetail.getStoreName());
            document.addSubject(transaction.getNumber());
            document.addKeywords("KasirToko Portable");
            document.addAuthor("Jane Doe");
            document.addCreator("ExampleSoft");


            // create definition -------------------------------------------------------------------
            Paragraph contentLine = new Paragraph();
            // This one-blank-line paragraph is added several times below as a spacer between
            // tables.
            addEmptyLine(contentLine, 1);

            // The title depends on the transaction type: SELL gives INVOICE, BUY gives PURCHASE
            // ORDER, and RSELL or RBUY gives SURAT RETUR. Any other type leaves the string empty,
            // so the title row prints blank.
            String titleDoc = "";
            if (transaction.getType().equals("SELL")) {
                titleDoc = "INVOICE";
            }

            if (transaction.getType().equals("BUY")) {
                titleDoc = "PURCHASE ORDER";
            }

            if (transaction.getType().equals("RSELL") || transaction.getType().equals("RBUY")) {
                titleDoc = "SURAT RETUR";
            }


            // Each header row must add up to six columns. The first two rows are a 1-wide blank, a
            // 4-wide text cell (store name, then address) and a 1-wide blank.
            PdfPTable contentTableHeader = new PdfPTable(6);
            contentTableHeader.setWidthPercentage(100);
            contentTableHeader.setSpacingBefore(0);
            contentTableHeader.setSpacingAfter(0);

            contentTableHeader.addCell(PdfCreator.this.createCell(" ",1, 1, Element.ALIGN_CENTER , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            contentTableHeader.addCell(PdfCreator.this.createCell(loginDetail.getStoreName(),4, 1, Element.ALIGN_CENTER , PdfPCell.NO_BORDER,  catFont));
            contentTableHeader.addCell(PdfCreator.this.createCell(" ",1, 1, Element.ALIGN_CENTER , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            contentTableHeader.addCell(PdfCreator.this.createCell(" ",1, 1, Element.ALIGN_CENTER , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));

            contentTableHeader.addCell(PdfCreator.this.createCell(loginDetail.getStoreAddress(),4, 1, Element.ALIGN_CENTER , PdfPCell.NO_BORDER,  subFont));
            contentTableHeader.addCell(PdfCreator.this.createCell(" ",1, 1, Element.ALIGN_CENTER , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            // The logo cell spans four rows in the first column, so in the three rows after the
            // phone row only five columns are free: a 5-wide blank, then the title (4) plus a
            // blank (1), then another 5-wide blank.
            contentTableHeader.addCell(PdfCreator.this.createCellLogo(mLogoFile,1, 4, Element.ALIGN_BASELINE , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            contentTableHeader.addCell(PdfCreator.this.createCell(loginDetail.getStorePhone(),4, 1, Element.ALIGN_CENTER , PdfPCell.NO_BORDER,  smallBold));
            contentTableHeader.addCell(PdfCreator.this.createCell(" ",1, 1, Element.ALIGN_CENTER , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            contentTableHeader.addCell(PdfCreator.this.createCell(" ",5, 1, Element.ALIGN_CENTER , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));

            contentTableHeader.addCell(PdfCreator.this.createCell(titleDoc,4, 1, Element.ALIGN_CENTER , PdfPCell.NO_BORDER,  catFont));
            contentTableHeader.addCell(PdfCreator.this.createCell(" ",1, 1, Element.ALIGN_CENTER , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));

            contentTableHeader.addCell(PdfCreator.this.createCell(" ",5, 1, Element.ALIGN_CENTER , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));

            // Info rows are a 4-wide left cell plus a 1-wide label and a 1-wide value on the
            // right, 4+1+1=6; the last three address lines span all six columns.
            PdfPTable contentTableInfo = new PdfPTable(6);
            contentTableInfo.setWidthPercentage(100);
            contentTableInfo.setSpacingBefore(0);
            contentTableInfo.setSpacingAfter(0);

            // SELL, BUY and RBUY get the "Kepada :" label; RSELL and any other type get "Alamat
            // :".
            if (transaction.getType().equals("SELL") || transaction.getType().equals("BUY")
                || transaction.getType().equals("RBUY")) {

                contentTableInfo.addCell(PdfCreator.this.createCell("Kepada :",4, 1, Element.ALIGN_LEFT , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            } else {

                contentTableInfo.addCell(PdfCreator.this.createCell("Alamat :",4, 1, Element.ALIGN_LEFT , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            }

            contentTableInfo.addCell(PdfCreator.this.createCell("ID :",1, 1, Element.ALIGN_RIGHT , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            contentTableInfo.addCell(PdfCreator.this.createCell(transaction.getUxid(),1, 1, Element.ALIGN_RIGHT , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));

            // Recipient name and company are joined with one space in a single bold cell.
            contentTableInfo.addCell(PdfCreator.this.createCell(transaction.getShippingRealname()+" "+transaction.getShippingCompany(),4, 1, Element.ALIGN_LEFT , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            contentTableInfo.addCell(PdfCreator.this.createCell("Nomor :",1, 1, Element.ALIGN_RIGHT , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            contentTableInfo.addCell(PdfCreator.this.createCell(transaction.getNumber(),1, 1, Element.ALIGN_RIGHT , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));

            contentTableInfo.addCell(PdfCreator.this.createCell(transaction.getShippingAddress1(),4, 1, Element.ALIGN_LEFT , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));
            contentTableInfo.addCell(PdfCreator.this.createCell("Tanggal :",1, 1, Element.ALIGN_RIGHT , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            // The date cell shows the text TimeFunc.getDate returns for the transaction timestamp.
            contentTableInfo.addCell(PdfCreator.this.createCell(TimeFunc.getDate(transaction.getTimestamp()),1, 1, Element.ALIGN_RIGHT , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));

            contentTableInfo.addCell(PdfCreator.this.createCell(transaction.getShippingAddress2(),4, 1, Element.ALIGN_LEFT , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));
            contentTableInfo.addCell(PdfCreator.this.createCell("Terms :",1, 1, Element.ALIGN_RIGHT , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            contentTableInfo.addCell(PdfCreator.this.createCell(transaction.getTerms(),1, 1, Element.ALIGN_RIGHT , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));

            contentTableInfo.addCell(PdfCreator.this.createCell(transaction.getShippingAddress3(),6, 1, Element.ALIGN_LEFT , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));

            contentTableInfo.addCell(PdfCreator.this.createCell(transaction.getShippingAddress4(),6, 1, Element.ALIGN_LEFT , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));

            contentTableInfo.addCell(PdfCreator.this.createCell(transaction.getShippingAddress5(),6, 1, Element.ALIGN_LEFT , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));

            // untuk cell label dan value
            float[] columnWidths = new float[]{10,10, 10, 15,15,20};
            // Widths are relative: 10+10+10+15+15+20 = 80, so the first column gets 10/80 = 12.5%
            // of the table and the last gets 25%. iText requires the array length to equal the
            // column count, here 6.
            contentTableInfo.setWidths(columnWidths);


            // ------------------------------------------------------------------------------------
            PdfPTable contentTableCart = new PdfPTable(6);
            contentTableCart.setWidthPercentage(100);
            contentTableCart.setSpacingBefore(0);
            contentTableCart.setSpacingAfter(0);

            contentTableCart.addCell(PdfCreator.this.createCell("NO",1, 1, Element.ALIGN_CENTER , PdfPCell.BOX,  new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
            contentTableCart.addCell(PdfCreator.this.createCell("KODE",1, 1, Element.ALIGN_CENTER , PdfPCell.BOX,  new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
            contentTableCart.addCell(PdfCreator.this.createCell("KETERANGAN",1, 1, Element.ALIGN_CENTER , PdfPCell.BOX,  new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
            contentTableCart.addCell(PdfCreator.this.createCell("JML",1, 1, Element.ALIGN_CENTER , PdfPCell.BOX,  new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
            contentTableCart.addCell(PdfCreator.this.createCell("HARGA",1, 1, Element.ALIGN_CENTER , PdfPCell.BOX,  new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
            contentTableCart.addCell(PdfCreator.this.createCell("TOTAL",1, 1, Element.ALIGN_CENTER , PdfPCell.BOX,  new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));

            // Marks the first row as a header, which iText repeats at the top of each page when
            // the table breaks across pages.
            contentTableCart.setHeaderRows(1);

            // With an empty list, only the heading row and the summary rows appear.
            if (cartList.size() > 0) {
                for(int i = 0; i<cartList.size(); i++){
                    Cart cart = cartList.get(i);

                    // Row numbers are 1-based with a dot: i = 0 prints "1.".
                    contentTableCart.addCell(PdfCreator.this.createCell(String.valueOf(i+1)+".",1, 1, Element.ALIGN_CENTER , PdfPCell.BOX,  new Font(Font.FontFamily.HELVETICA, 10)));
                    contentTableCart.addCell(PdfCreator.this.createCell(cart.getProductCode(),1, 1, Element.ALIGN_LEFT , PdfPCell.BOX,  new Font(Font.FontFamily.HELVETICA, 10)));

                    // Note and discount info are each appended after a space only when non-empty
                    // (TextUtils.isEmpty treats null as empty). A product named A with note B and
                    // no discount info shows "A B".
                    String cartNote = "";
                    if (!TextUtils.isEmpty(cart.getNote())) {
                        cartNote = " "+cart.getNote();
                    }

                    String cartDiscount = "";
                    if (!TextUtils.isEmpty(cart.getDiscountInfo())) {
                        cartDiscount = " "+cart.getDiscountInfo();
                    }

                    contentTableCart.addCell(PdfCreator.this.createCell(cart.getProductName()+cartNote+cartDiscount,1, 1, Element.ALIGN_LEFT , PdfPCell.BOX,  new Font(Font.FontFamily.HELVETICA, 10)));
                    // Quantity is formatted by StringFunc.toStr with 2 as its second argument,
                    // followed by a space and the product unit.
                    contentTableCart.addCell(PdfCreator.this.createCell(StringFunc.toStr(cart.getAmount(),2)+" "+ cart.getProductUnit(),1, 1, Element.ALIGN_CENTER , PdfPCell.BOX,  new Font(Font.FontFamily.HELVETICA, 10)));

                    // Price and line total come from the cart type: SELL and RSELL use the sale
                    // price and sale value, BUY and RBUY use the base price and base value. A cart
                    // must be one of these four types for its row to reach six cells.
                    if (cart.getType().equals("SELL") || cart.getType().equals("RSELL")) {
                        contentTableCart.addCell(PdfCreator.this.createCell(StringFunc.toStrUSD(cart.getProductSalePrice()),1, 1, Element.ALIGN_RIGHT, PdfPCell.BOX, new Font(Font.FontFamily.HELVETICA, 10)));
                    }

                    if (cart.getType().equals("BUY") || cart.getType().equals("RBUY")) {
                        contentTableCart.addCell(PdfCreator.this.createCell(StringFunc.toStrUSD(cart.getProductBasePrice()),1, 1, Element.ALIGN_RIGHT , PdfPCell.BOX,  new Font(Font.FontFamily.HELVETICA, 10)));
                    }

                    if (cart.getType().equals("SELL") || cart.getType().equals("RSELL")) {
                        contentTableCart.addCell(PdfCreator.this.createCell(StringFunc.toStrUSD(cart.getSaleValue()),1, 1, Element.ALIGN_RIGHT , PdfPCell.BOX,  new Font(Font.FontFamily.HELVETICA, 10)));
                    }

                    if (cart.getType().equals("BUY")|| cart.getType().equals("RBUY")) {
                        contentTableCart.addCell(PdfCreator.this.createCell(StringFunc.toStrUSD(cart.getBaseValue()),1, 1, Element.ALIGN_RIGHT , PdfPCell.BOX,  new Font(Font.FontFamily.HELVETICA, 10)));
                    }
                }
            }

            // When tax, shipping or discount is positive, the first summary row is "JUMLAH" with
            // getValue() and the grand total comes later. Otherwise there is a single "JUMLAH
            // TOTAL" row with getTotal(). Every summary row is a 5-wide label plus a 1-wide
            // amount.
            if (transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0) {
                contentTableCart.addCell(PdfCreator.this.createCell("JUMLAH", 5, 1, Element.ALIGN_RIGHT , PdfPCell.BOX,  new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
                contentTableCart.addCell(PdfCreator.this.createCell(StringFunc.toStrUSD(transaction.getValue()),1, 1, Element.ALIGN_RIGHT , PdfPCell.BOX,  new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            } else {
                contentTableCart.addCell(PdfCreator.this.createCell("JUMLAH TOTAL", 5, 1, Element.ALIGN_RIGHT , PdfPCell.BOX,  new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
                contentTableCart.addCell(PdfCreator.this.createCell(StringFunc.toStrUSD(transaction.getTotal()),1, 1, Element.ALIGN_RIGHT , PdfPCell.BOX,  new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            }

            // A discount value below 100 is printed as a percentage in the label: 10 gives "Diskon
            // 10%". A value of 100 or more, such as 5000, gives just "Diskon ". Both rows show
            // getDiscountPrice() as the amount, after a 1-wide blank and a 4-wide label (1+4+1 =
            // 6).
            if (transaction.getDiscountValue() > 0 ) {

                if (transaction.getDiscountValue() < 100 ) {
                    contentTableCart.addCell(PdfCreator.this.createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.BOX, new Font(Font.FontFamily.HELVETICA, 10)));
                    contentTableCart.addCell(PdfCreator.this.createCell("Diskon " + StringFunc.toStr(transaction.getDiscountValue()) + "%", 4, 1, Element.ALIGN_LEFT, PdfPCell.BOX, new Font(Font.FontFamily.HELVETICA, 10)));
                    contentTableCart.addCell(PdfCreator.this.createCell(StringFunc.toStrUSD(transaction.getDiscountPrice()), 1, 1, Element.ALIGN_RIGHT, PdfPCell.BOX, new Font(Font.FontFamily.HELVETICA, 10)));
                } else {
                    contentTableCart.addCell(PdfCreator.this.createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.BOX, new Font(Font.FontFamily.HELVETICA, 10)));
                    contentTableCart.addCell(PdfCreator.this.createCell("Diskon ", 4, 1, Element.ALIGN_LEFT, PdfPCell.BOX, new Font(Font.FontFamily.HELVETICA, 10)));
                    contentTableCart.addCell(PdfCreator.this.createCell(StringFunc.toStrUSD(transaction.getDiscountPrice()), 1, 1, Element.ALIGN_RIGHT, PdfPCell.BOX, new Font(Font.FontFamily.HELVETICA, 10)));
                }
            }

            // The tax row shows the percent in its label and getTaxValue() as the amount, with the
            // same 1+4+1 layout.
            if (transaction.getTaxPercent() > 0) {
                contentTableCart.addCell(PdfCreator.this.createCell(" ",1, 1, Element.ALIGN_LEFT , PdfPCell.BOX,  new Font(Font.FontFamily.HELVETICA, 10)));
                contentTableCart.addCell(PdfCreator.this.createCell("Pajak "+StringFunc.toStr(transaction.getTaxPercent())+"%",4, 1, Element.ALIGN_LEFT , PdfPCell.BOX,  new Font(Font.FontFamily.HELVETICA, 10)));
                contentTableCart.addCell(PdfCreator.this.createCell(StringFunc.toStrUSD(transaction.getTaxValue()),1, 1, Element.ALIGN_RIGHT , PdfPCell.BOX,  new Font(Font.FontFamily.HELVETICA, 10)));
            }


            // The shipping row is added only for a positive cost, with the cost itself as the
            // amount.
            if (transaction.getShippingCost() > 0) {
                contentTableCart.addCell(PdfCreator.this.createCell(" ",1, 1, Element.ALIGN_LEFT , PdfPCell.BOX,  new Font(Font.FontFamily.HELVETICA, 10)));
                contentTableCart.addCell(PdfCreator.this.createCell("Biaya Pengiriman",4, 1, Element.ALIGN_LEFT , PdfPCell.BOX,  new Font(Font.FontFamily.HELVETICA, 10)));
                contentTableCart.addCell(PdfCreator.this.createCell(StringFunc.toStrUSD(transaction.getShippingCost()),1, 1, Element.ALIGN_RIGHT , PdfPCell.BOX,  new Font(Font.FontFamily.HELVETICA, 10)));
            }

            // Uses the same condition as the first summary row, so the grand total appears exactly
            // once: either here after the extras, or at the top when there are no extras.
            if (transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0){
                contentTableCart.addCell(PdfCreator.this.createCell("JUMLAH TOTAL", 5, 1, Element.ALIGN_RIGHT , PdfPCell.BOX,  new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
                contentTableCart.addCell(PdfCreator.this.createCell(StringFunc.toStrUSD(transaction.getTotal()),1, 1, Element.ALIGN_RIGHT , PdfPCell.BOX,  new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            }

            // Payment rows appear only when a cash payment above zero was recorded.
            if (transaction.getCashPay() > 0) {

                contentTableCart.addCell(PdfCreator.this.createCell("Pembayaran", 5, 1, Element.ALIGN_RIGHT, PdfPCell.BOX, new Font(Font.FontFamily.HELVETICA, 10)));
                contentTableCart.addCell(PdfCreator.this.createCell(StringFunc.toStrUSD(transaction.getCashPay()), 1, 1, Element.ALIGN_RIGHT, PdfPCell.BOX, new Font(Font.FontFamily.HELVETICA, 10)));

                // Zero or positive cashBack is shown as change under "Kembali". A negative value
                // is a shortfall and is shown with its sign flipped: -2000 prints as 2000 under
                // "Kekurangan Pembayaran".
                if (transaction.getCashBack() >= 0) {
                    contentTableCart.addCell(PdfCreator.this.createCell("Kembali", 5, 1, Element.ALIGN_RIGHT, PdfPCell.BOX, new Font(Font.FontFamily.HELVETICA, 10)));
                    contentTableCart.addCell(PdfCreator.this.createCell(StringFunc.toStrUSD(transaction.getCashBack()), 1, 1, Element.ALIGN_RIGHT, PdfPCell.BOX, new Font(Font.FontFamily.HELVETICA, 10)));
                } else {
                    contentTableCart.addCell(PdfCreator.this.createCell("Kekurangan Pembayaran", 5, 1, Element.ALIGN_RIGHT, PdfPCell.BOX, new Font(Font.FontFamily.HELVETICA, 10)));
                    contentTableCart.addCell(PdfCreator.this.createCell(StringFunc.toStrUSD(transaction.getCashBack()*-1), 1, 1, Element.ALIGN_RIGHT, PdfPCell.BOX, new Font(Font.FontFamily.HELVETICA, 10)));

                }
            }

            // untuk cell label dan value
            float[] columnWidthsCart = new float[]{10,20,30, 10,15,15};
            // Relative widths 10+20+30+10+15+15 = 100, so the description column gets 30% and the
            // number column 10%.
            contentTableCart.setWidths(columnWidthsCart);

            // ---------------------------------------------------------------------
            PdfPTable contentTableFooter = new PdfPTable(6);
            contentTableFooter.setWidthPercentage(100);
            contentTableFooter.setSpacingBefore(0);
            contentTableFooter.setSpacingAfter(0);

            if (transaction.getType().equals("SELL") || transaction.getType().equals("BUY")
                    || transaction.getType().equals("RBUY")) {


                // Each footer row is a 5-wide blank plus one cell in the last column, so the
                // closing line, signature and owner name line up on the right.
                contentTableFooter.addCell(PdfCreator.this.createCell(" ",5, 1, Element.ALIGN_LEFT , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                contentTableFooter.addCell(PdfCreator.this.createCell("Hormat kami,",1, 1, Element.ALIGN_CENTER , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));

                // Both branches add three rows before the owner name. With a signature file, the
                // first of these rows holds the image; without one, all three are blank. This
                // keeps the owner name at the same row position either way.
                if (mSignatureFile.exists()) {

                    contentTableFooter.addCell(PdfCreator.this.createCell(" ", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    contentTableFooter.addCell(PdfCreator.this.createCellSignature(mSignatureFile, 1, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    contentTableFooter.addCell(PdfCreator.this.createCell(" ", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    contentTableFooter.addCell(PdfCreator.this.createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    contentTableFooter.addCell(PdfCreator.this.createCell(" ", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    contentTableFooter.addCell(PdfCreator.this.createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                } else {

                    contentTableFooter.addCell(PdfCreator.this.createCell(" ", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    contentTableFooter.addCell(PdfCreator.this.createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    contentTableFooter.addCell(PdfCreator.this.createCell(" ", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    contentTableFooter.addCell(PdfCreator.this.createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    contentTableFooter.addCell(PdfCreator.this.createCell(" ", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    contentTableFooter.addCell(PdfCreator.this.createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                }

                contentTableFooter.addCell(PdfCreator.this.createCell(" ",5, 1, Element.ALIGN_LEFT , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                // The store owner name sits under the signature column as the last footer row.
                contentTableFooter.addCell(PdfCreator.this.createCell(loginDetail.getStoreOwner(),1, 1, Element.ALIGN_CENTER , PdfPCell.NO_BORDER,  new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
            }

            // Relative widths sum to 80, so the last column, which holds the signature and name,
            // gets 25/80 = 31.25% of the width.
            float[] columnWidthsFooter = new float[]{10,10,10, 10,15,25};
            contentTableFooter.setWidths(columnWidthsFooter);



            // Two blank lines separate the footer table from the powered-by line.
            Paragraph contentFooter = new Paragraph();
            addEmptyLine(contentFooter, 2);

            Paragraph contentPowered = new Paragraph();
            contentPowered.add(new Paragraph("Powered By : "));
            // An Anchor with a reference becomes a clickable link in the PDF, drawn in smallBold.
            Anchor anchor = new Anchor("KasirToko Portable", smallBold);
            anchor.setReference("https://play.google.com/store/apps/details?id=com.example.kasirtoko.portable");
            contentPowered.add(anchor);

            // add all definition -------------------------------------------------------------------
            document.add(contentLine);
            document.add(contentTableHeader);


            document.add(contentTableInfo);
            document.add(contentLine);

            document.add(contentTableCart);
            document.add(contentLine);
            document.add(contentTableFooter);

            document.add(contentFooter);
            document.add(contentPowered);


            // Closing the document finishes the PDF; success is set only after this returns
            // without an exception.
            document.close();
            success = true;


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This close covers the failure paths, where document.close() was never reached. If
            // the stream is already closed, closing it again has no effect under the Closeable
            // contract.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return success;
    }

    /**
     * Wraps the text in a Phrase with the given font. colspan and rowspan decide how many grid
     * slots the cell takes, which the callers rely on to fill rows of six. Border is
     * PdfPCell.NO_BORDER or PdfPCell.BOX at the call sites.
     */
    private PdfPCell createCell(String content, int colspan, int rowspan, int align, int border, Font font) {

        PdfPCell cell = new PdfPCell(new Phrase(content, font));
        cell.setColspan(colspan);
        cell.setRowspan(rowspan);
        cell.setBorder(border);
        cell.setHorizontalAlignment(align);

        return cell;
    }


    /**
     * Loads the image from the file's absolute path. A load error is printed and leaves logo null,
     * which falls through to an empty cell.
     */
    private PdfPCell createCellLogo(File logoFile, int colspan, int rowspan, int align, int border, Font font) {

        Image logo = null;
        try {
            logo = Image.getInstance(logoFile.getAbsolutePath());
        } catch (BadElementException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        PdfPCell cell = null;

        if (logo != null ) {
            logo.setAlignment(Image.MIDDLE);
            // scalePercent(100) comes before the absolute scaling, so the logo ends at 20x20.
            logo.scalePercent(100);
            logo.scaleAbsoluteHeight(20);
            logo.scaleAbsoluteWidth(20);


            // The chunk places the image with no horizontal offset and 45 points below the text
            // baseline.
            Chunk chunk = new Chunk(logo, 0f, -45f);

            cell = new PdfPCell(new Phrase(chunk));
            cell.setColspan(colspan);
            cell.setRowspan(rowspan);
            cell.setBorder(border);
            cell.setHorizontalAlignment(align);
        } else {
            // The empty fallback keeps the same colspan and rowspan, so the logo's four-row span
            // still reserves the first column and the header rows after it still add up.
            cell = new PdfPCell(new Phrase("", font));
            cell.setColspan(colspan);
            cell.setRowspan(rowspan);
            cell.setBorder(border);
            cell.setHorizontalAlignment(align);
        }

        return cell;
    }

    /**
     * Works like the logo helper, but scales the image to 200 by 200 points and adds text-wrap
     * alignment. A failed load gives an empty cell with the same spans, so the footer row still
     * fills six columns.
     */
    private PdfPCell createCellSignature(File signatureFile, int colspan, int rowspan, int align, int border, Font font) {

        Image sign = null;
        try {
            sign = Image.getInstance(signatureFile.getAbsolutePath());
        } catch (BadElementException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        PdfPCell cell = null;

        if (sign != null ) {
            // The alignment flags are combined with bitwise OR, so both middle alignment and text
            // wrap apply.
            sign.setAlignment(Image.MIDDLE | Image.TEXTWRAP);
            sign.scalePercent(100);
            sign.scaleAbsoluteHeight(200);
            sign.scaleAbsoluteWidth(200);


            // Same offset as the logo: no horizontal shift and 45 points below the baseline.
            Chunk chunk = new Chunk(sign, 0f, -45f);

            cell = new PdfPCell(new Phrase(chunk));
            cell.setColspan(colspan);
            cell.setRowspan(rowspan);
            cell.setBorder(border);
            cell.setHorizontalAlignment(align);
        } else {
            cell = new PdfPCell(new Phrase("", font));
            cell.setColspan(colspan);
            cell.setRowspan(rowspan);
            cell.setBorder(border);
            cell.setHorizontalAlignment(align);
        }

        return cell;
    }


    /**
     * Appends number paragraphs, each holding a single space, so each one takes a line of height;
     * a number of zero or less adds nothing.
     */
    private static void addEmptyLine(Paragraph paragraph, int number) {
        for (int i = 0; i < number; i++) {
            paragraph.add(new Paragraph(" "));
        }
    }
}
