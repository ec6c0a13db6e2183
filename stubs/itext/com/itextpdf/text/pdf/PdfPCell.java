// Stand-in for iText 5's com.itextpdf.text.pdf.PdfPCell as PdfCreator uses it (new PdfPCell(Phrase),
// setColspan, setRowspan, setBorder, setHorizontalAlignment, BOX, NO_BORDER); it is an OpenPDF
// com.lowagie.text.pdf.PdfPCell.
package com.itextpdf.text.pdf;

import com.itextpdf.text.Phrase;

public class PdfPCell extends com.lowagie.text.pdf.PdfPCell {

    public PdfPCell(Phrase phrase) {
        super(phrase);
    }
}
