// Stand-in for iText 5's com.itextpdf.text.Paragraph as PdfCreator uses it (new Paragraph(),
// new Paragraph(String), add(...)); it is an OpenPDF com.lowagie.text.Paragraph.
package com.itextpdf.text;

public class Paragraph extends com.lowagie.text.Paragraph {

    public Paragraph() {
        super();
    }

    public Paragraph(String string) {
        super(string);
    }
}
