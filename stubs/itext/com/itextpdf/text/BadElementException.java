// Stand-in for iText 5's checked com.itextpdf.text.BadElementException, which Image.getInstance
// declares and PdfCreator catches; it carries OpenPDF's BadElementException as its cause.
package com.itextpdf.text;

public class BadElementException extends Exception {

    BadElementException(Exception cause) {
        super(cause);
    }
}
