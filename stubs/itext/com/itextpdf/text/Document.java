// Stand-in for iText 5's com.itextpdf.text.Document, as PdfCreator uses it (new Document(), open(),
// addTitle/addSubject/addKeywords/addAuthor/addCreator, add(...), close()); every call is OpenPDF's
// own com.lowagie.text.Document (iText is AGPL and is not used).
package com.itextpdf.text;

public class Document extends com.lowagie.text.Document {

    public Document() {
        super();
    }
}
