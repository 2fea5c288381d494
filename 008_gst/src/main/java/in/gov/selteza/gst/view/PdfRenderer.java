/*
 * Renders PDFBox documents like PDFRenderer but draws each page through PdfPageDrawer, built from
 * that page's drawing parameters; only this package can construct it.
 */
package in.gov.selteza.gst.view;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;

public class PdfRenderer extends PDFRenderer {

    PdfRenderer(PDDocument document) {
        super(document);
    }

    @Override
    protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
        return new PdfPageDrawer(parameters);
    }

}
