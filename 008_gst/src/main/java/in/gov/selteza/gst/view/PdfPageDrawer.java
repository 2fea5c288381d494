package in.gov.selteza.gst.view;

import java.io.IOException;

import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;

/** Draws the pages shown by PdfViewer with PDFBox's own page drawing. */
public class PdfPageDrawer extends PageDrawer {

	public PdfPageDrawer(PageDrawerParameters parameters) throws IOException {
		super(parameters);
	}

}
