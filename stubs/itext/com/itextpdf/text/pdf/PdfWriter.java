// Stand-in for iText 5's com.itextpdf.text.pdf.PdfWriter.getInstance(Document, OutputStream), the one
// member PdfCreator calls; OpenPDF's com.lowagie.text.pdf.PdfWriter.getInstance attaches the writer.
package com.itextpdf.text.pdf;

import com.itextpdf.text.Document;

import java.io.OutputStream;

public class PdfWriter {

    private final com.lowagie.text.pdf.PdfWriter openPdfWriter;

    private PdfWriter(com.lowagie.text.pdf.PdfWriter openPdfWriter) {
        this.openPdfWriter = openPdfWriter;
    }

    public static PdfWriter getInstance(Document document, OutputStream os) {
        return new PdfWriter(com.lowagie.text.pdf.PdfWriter.getInstance(document, os));
    }
}
