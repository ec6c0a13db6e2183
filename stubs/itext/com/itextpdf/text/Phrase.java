// Stand-in for iText 5's com.itextpdf.text.Phrase constructors PdfCreator calls ((String, Font) and
// (Chunk)); it is an OpenPDF com.lowagie.text.Phrase.
package com.itextpdf.text;

public class Phrase extends com.lowagie.text.Phrase {

    public Phrase(String string, Font font) {
        super(string, font);
    }

    public Phrase(Chunk chunk) {
        super(chunk);
    }
}
