/*
 * Snaps an image's colours to coarser steps by rounding each RGB channel down to a multiple of a
 * step value; main scales an image, applies a step of 16 and writes it as JPEG.
 */
package utils.swing.images;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.RGBImageFilter;
import java.io.File;

import javax.imageio.ImageIO;

public class ColorSnapFilter extends RGBImageFilter {
	
	/**
	 * Step size; it must not be zero, because filterRGB takes each channel modulo it.
	 */
	int levels;
	
	public ColorSnapFilter(int mod) {
		this.levels = mod;
	}
	
	@Override
	public int filterRGB(int x, int y, int rgb) {
		
		int red = (rgb & 0xFF0000) >> 16;
		int green = (rgb &0xFF00) >> 8;
		int blue = (rgb & 0xFF);
		
		// round each channel down to a multiple of levels, keeping alpha
		red = red - red%levels;
		green = green - green%levels;
		blue = blue - blue%levels;
		
		// Example with levels 16: red 171 (0xAB) becomes 171 - 11 = 160 (0xA0), and the alpha byte
		// passes through unchanged.
		rgb = rgb & 0xFF000000 | red << 16 | green << 8 | blue;
		return rgb;
	}
	
	public static void main(String[] args) throws Exception {
		BufferedImage msplash = ImageIO.read(new File("mushroom.png"));
		msplash = ImageHelper.scaleDownToFitInside(msplash, 300, 200);
		msplash.getWidth();
		
		ImageHelper.applyReplacingFilter(msplash, new Rectangle(0,0,msplash.getWidth(),msplash.getHeight()), new ColorSnapFilter(16));
		msplash = ImageHelper.toBufferedImageType(msplash, BufferedImage.TYPE_INT_BGR);
		ImageIO.write(msplash, "JPEG", new File("mushroom-colorsnapped.jpg"));
		
		System.out.println(new File("mushroom-colorsnapped.jpg").length());
	}
	
}
