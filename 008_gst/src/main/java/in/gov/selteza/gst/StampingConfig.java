/*
 * Adds a stamp image to the PDF signing settings inherited from PdfSigningConfig.
 */
package in.gov.selteza.gst;

import in.gov.selteza.gst.config.PdfSigningConfig;
import in.gov.selteza.gst.config.StampingMode;

public class StampingConfig extends PdfSigningConfig {
	/**
	 * Kept by reference as passed, with no copy; both the constructor and the setter accept null.
	 */
	private byte[] stampingImage;

	public StampingConfig(String name, String location, String reason, String tsaURL, String timeServerURL,
			StampingMode stampingMode, byte[] stampingImage) {
		super(name, location, reason, tsaURL, timeServerURL, stampingMode);
		this.stampingImage = stampingImage;
	}

	public byte[] getStampingImage() {
		return stampingImage;
	}

	public void setStampingImage(byte[] stampingImage) {
		this.stampingImage = stampingImage;
	}

}
