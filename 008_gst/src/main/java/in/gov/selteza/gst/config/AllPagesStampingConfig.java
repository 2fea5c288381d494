/*
 * Carries the signing settings for stamping every page of the source PDF. The shared signer fields
 * and the image bytes go to StampingConfig together with ALL_PAGE_STAMPING. This class keeps one X
 * and Y position and one scale, and the same three values apply to each page. There are no
 * setters, so these values are fixed once the object is built.
 */
package in.gov.selteza.gst.config;

import in.gov.selteza.gst.StampingConfig;

public class AllPagesStampingConfig extends StampingConfig {

	private int stampingX;
	private int stampingY;
	private float scale;

	/**
	 * 
	 * This config tells to stamp all pages of the source pdf
	 * 
	 * Initializes all the parameters, config is immutable
	 * 
	 * @param name
	 *            - name of the signer to be printed on stamp
	 * @param location
	 *            - location to be printed on stamp
	 * @param reason
	 *            - reason to be printed on stamp
	 * @param tsaURL
	 *            - timesamp server URL, to be turned null for not using
	 *            timestamp server
	 * @param timeServerURL
	 *            - URL of time server from which current time has to be fetched
	 * @param stampingImage
	 *            - specifies the image to stamp on page
	 * @param stampingX
	 *            - the X position of the stamp
	 * @param stampingY
	 *            - the Y position of the stamp
	 * @param scale
	 *            - the scale of the stamp image
	 * 
	 */
	public AllPagesStampingConfig(String name, String location, String reason,
			String tsaURL, String timeServerURL, byte stampingImage[],
			int stampingX, int stampingY, float scale) {
		// The mode is supplied here and not taken as an argument, so this constructor always
		// produces an all-pages config.
		super(name, location, reason, tsaURL, timeServerURL,
				StampingMode.ALL_PAGE_STAMPING, stampingImage);
		this.stampingX = stampingX;
		this.stampingY = stampingY;
		this.scale = scale;
	}

	public int getStampingX() {
		return stampingX;
	}

	public int getStampingY() {
		return stampingY;
	}

	public float getScale() {
		return scale;
	}

}
