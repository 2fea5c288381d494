package utils.swing;

import java.awt.image.ImageFilter;

import javax.swing.GrayFilter;

/**
 * Filters the icons of the user interface share.
 */
public class IconLoader {

	/** Turns an image into a light grey copy, as for a disabled control. */
	public static final ImageFilter LIGHT_GRAY_FILTER = new GrayFilter(true, 50);
}
