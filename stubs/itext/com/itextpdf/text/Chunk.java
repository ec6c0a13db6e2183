// Stand-in for iText 5's com.itextpdf.text.Chunk(Image, float, float) that PdfCreator calls to place
// an image with an offset; it is an OpenPDF com.lowagie.text.Chunk holding OpenPDF's image.
package com.itextpdf.text;

public class Chunk extends com.lowagie.text.Chunk {

    public Chunk(Image image, float offsetX, float offsetY) {
        super(image.openPdfImage, offsetX, offsetY);
    }
}
