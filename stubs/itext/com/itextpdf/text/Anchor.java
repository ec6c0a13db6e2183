// Stand-in for iText 5's com.itextpdf.text.Anchor as PdfCreator uses it (new Anchor(String, Font),
// setReference(String)); it is an OpenPDF com.lowagie.text.Anchor, which writes the link.
package com.itextpdf.text;

public class Anchor extends com.lowagie.text.Anchor {

    public Anchor(String string, Font font) {
        super(string, font);
    }
}
