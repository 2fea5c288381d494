package in.gov.selteza.gst.view;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * "See what you sign" window: shows every page of the document, one under the other. The frame is
 * shown once the caller's event has run, so that the controls it adds appear with the pages.
 */
public class PdfViewer {

	private static final float DPI = 72f;

	public JFrame frame;

	public PdfViewer(PDDocument document) throws IOException {
		frame = new JFrame("Document to sign (" + document.getNumberOfPages() + " pages)");
		JPanel pages = new JPanel();
		pages.setLayout(new BoxLayout(pages, BoxLayout.Y_AXIS));
		PdfRenderer renderer = new PdfRenderer(document);
		for (int i = 0; i < document.getNumberOfPages(); i++) {
			BufferedImage image = renderer.renderImageWithDPI(i, DPI);
			pages.add(new JLabel(new ImageIcon(image)));
		}
		JScrollPane scroll = new JScrollPane(pages);
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		frame.getContentPane().add(scroll, BorderLayout.CENTER);
		frame.setPreferredSize(new Dimension(700, 800));
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setAlwaysOnTop(true);
		EventQueue.invokeLater(() -> {
			frame.validate();
			frame.setVisible(true);
		});
	}

}
