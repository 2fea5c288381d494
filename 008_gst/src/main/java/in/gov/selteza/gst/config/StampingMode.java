/*
 * Selects which pages of the source PDF receive the stamp image.
 */
package in.gov.selteza.gst.config;

public enum StampingMode {
	NO_STAMPING, LAST_PAGE_STAMPING, ALL_PAGE_STAMPING, CUSTOM_PAGE_STAMPING
}
