// Stand-in for the alignment constants of iText 5's com.itextpdf.text.Element that PdfCreator uses;
// the values are OpenPDF's (com.lowagie.text.Element), which does the layout.
package com.itextpdf.text;

public interface Element {

    int ALIGN_LEFT = com.lowagie.text.Element.ALIGN_LEFT;
    int ALIGN_CENTER = com.lowagie.text.Element.ALIGN_CENTER;
    int ALIGN_RIGHT = com.lowagie.text.Element.ALIGN_RIGHT;
    int ALIGN_BASELINE = com.lowagie.text.Element.ALIGN_BASELINE;
}
