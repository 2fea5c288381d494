package com.syrorio.shelp.util;

import com.syrorio.utils.LogicalArray;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Debugging aid: writes an area of screen data (RGB pixels) as a PNG file.
 */
public class ScreenDataDump {

	public static void dumpToPng(String file, LogicalArray data, int x, int y, int w, int h) {
		try {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int j = 0; j < h; j++) {
				for (int i = 0; i < w; i++) {
					img.setRGB(i, j, data.getXY(x + i, y + j));
				}
			}
			ImageIO.write(img, "png", new File(file));
			System.out.println("[ScreenDataDump] Wrote " + file);
		} catch (Throwable t) {
			System.out.println("[ScreenDataDump] Unable to write " + file + " (" + t + ")");
		}
	}
}
