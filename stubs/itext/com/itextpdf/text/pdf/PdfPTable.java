// Stand-in for iText 5's com.itextpdf.text.pdf.PdfPTable as PdfCreator uses it (new PdfPTable(int),
// setWidthPercentage, setSpacingBefore/After, addCell, setHeaderRows, setWidths(float[])); it is an
// OpenPDF com.lowagie.text.pdf.PdfPTable.
package com.itextpdf.text.pdf;

public class PdfPTable extends com.lowagie.text.pdf.PdfPTable {

    public PdfPTable(int numColumns) {
        super(numColumns);
    }
}
