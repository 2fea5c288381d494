/*
 * Holds signing settings for signing without a stamp image, passing NO_STAMPING to
 * PdfSigningConfig and optionally carrying a position.
 */
package in.gov.selteza.gst.config;

public class NoStampingConfig extends PdfSigningConfig {

	/**
	 * Boxed so that null can mean no position was given; the five-argument constructor leaves both
	 * coordinates null.
	 */
	private Integer stampingX;

	private Integer stampingY;

	public NoStampingConfig(String name, String location, String reason,
			String tsaURL, String timeServerURL) {
		super(name, location, reason, tsaURL, timeServerURL,
				StampingMode.NO_STAMPING);
	}

	public NoStampingConfig(String name, String location, String reason,
			String tsaURL, String timeServerURL, Integer stampingX,
			Integer stampingY) {
		super(name, location, reason, tsaURL, timeServerURL,
				StampingMode.NO_STAMPING);
		this.stampingX = stampingX;
		this.stampingY = stampingY;
	}

	public Integer getStampingX() {
		return stampingX;
	}

	public void setStampingX(Integer stampingX) {
		this.stampingX = stampingX;
	}

	public Integer getStampingY() {
		return stampingY;
	}

	public void setStampingY(Integer stampingY) {
		this.stampingY = stampingY;
	}

}
