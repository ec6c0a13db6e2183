// Stand-in for iText 5's com.itextpdf.text.Font as PdfCreator uses it: Font.FontFamily (TIMES_ROMAN,
// HELVETICA), the (family, size[, style[, color]]) constructors and Font.BOLD / Font.NORMAL; it is an
// OpenPDF com.lowagie.text.Font, which does the work.
package com.itextpdf.text;

public class Font extends com.lowagie.text.Font {

    public enum FontFamily {
        TIMES_ROMAN(com.lowagie.text.Font.TIMES_ROMAN),
        HELVETICA(com.lowagie.text.Font.HELVETICA);

        final int openPdfFamily;

        FontFamily(int openPdfFamily) {
            this.openPdfFamily = openPdfFamily;
        }
    }

    public Font(FontFamily family, float size, int style, BaseColor color) {
        super(family.openPdfFamily, size, style, color);
    }

    public Font(FontFamily family, float size, int style) {
        super(family.openPdfFamily, size, style);
    }

    // iText 5 gives this constructor the NORMAL style.
    public Font(FontFamily family, float size) {
        super(family.openPdfFamily, size, NORMAL);
    }
}
