/*
 * Holds the signer details shared by every signing config. These are the name, location and reason
 * printed on the stamp, the timestamp and time server URLs, and the StampingMode that selects
 * which pages get stamped. Subclasses pass a fixed mode to the constructor, but setStampingMode
 * can still change it afterwards.
 */
package in.gov.selteza.gst.config;

public abstract class PdfSigningConfig {

	private String name;

	private String location;

	private String reason;

	private String tsaURL;

	private String timeServerURL;

	private StampingMode stampingMode;

	public PdfSigningConfig(String name, String location, String reason, String tsaURL,
			String timeServerURL, StampingMode stampingMode) {
		this.name = name;
		this.location = location;
		this.reason = reason;
		this.tsaURL = tsaURL;
		this.timeServerURL = timeServerURL;
		this.stampingMode = stampingMode;
	}


	public String gettsaURL() {
		return tsaURL;
	}

	public void settsaURL(String tsaURL) {
		this.tsaURL = tsaURL;
	}

	public StampingMode getStampingMode() {
		return stampingMode;
	}

	public void setStampingMode(StampingMode stampingMode) {
		this.stampingMode = stampingMode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getTimeServerURL() {
		return timeServerURL;
	}

	public void setTimeServerURL(String timeServerURL) {
		this.timeServerURL = timeServerURL;
	}

}
