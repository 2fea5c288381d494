/*
 * Carries signing settings for stamping only selected pages. The shared signer fields and the
 * image bytes go to StampingConfig with CUSTOM_PAGE_STAMPING. Each PageStampingConfig entry then
 * supplies its own page number, position and scale.
 */
package in.gov.selteza.gst.config;

import in.gov.selteza.gst.StampingConfig;

public class CustomPageStampingConfig extends StampingConfig {

	/**
	 * One entry per page to stamp. It is the same array reference the caller passed in, so the
	 * caller's later changes to its elements are seen here.
	 */
	private PageStampingConfig[] pageStampingConfig;

	/**
	 * 
	 * This config tells to stamp only specific pages of the source pdf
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
	 * @param pageStampingConfig
	 *            - specifies Page No, stamping position and scale for
	 *            positioning stamp image on page
	 */
	public CustomPageStampingConfig(String name, String location,
			String reason, String tsaURL, String timeServerURL,
			byte[] stampingImage, PageStampingConfig[] pageStampingConfig) {
		super(name, location, reason, tsaURL, timeServerURL,
				StampingMode.CUSTOM_PAGE_STAMPING, stampingImage);
		// Stored through the setter without a copy or a check, so a null or empty array is kept as
		// given.
		this.setPageStampingConfig(pageStampingConfig);
	}

	public PageStampingConfig[] getPageStampingConfig() {
		return pageStampingConfig;
	}

	public void setPageStampingConfig(PageStampingConfig[] pageStampingConfig) {
		this.pageStampingConfig = pageStampingConfig;
	}

}
