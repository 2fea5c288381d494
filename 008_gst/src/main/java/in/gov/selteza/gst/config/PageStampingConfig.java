/*
 * Holds one page's stamp placement for CustomPageStampingConfig: the page number, the X and Y
 * position, and the image scale. The constructor sets all four values together, and the setters
 * can change each one later.
 */
package in.gov.selteza.gst.config;

public class PageStampingConfig {

	private int pageNo;

	private int stampingX;

	private int stampingY;

	private float scale;

	public PageStampingConfig(int pageNo, int stampingX, int stampingY,
			float scale) {
		this.pageNo = pageNo;
		this.stampingX = stampingX;
		this.stampingY = stampingY;
		this.scale = scale;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getStampingX() {
		return stampingX;
	}

	public void setStampingX(int stampingX) {
		this.stampingX = stampingX;
	}

	public int getStampingY() {
		return stampingY;
	}

	public void setStampingY(int stampingY) {
		this.stampingY = stampingY;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

}
