/*
 * Writes a screen recording as lines of JavaScript into one file. A frames[n] line holds the
 * number of chunks written before it and the time since start. A chunks[n] line holds a kind and
 * its data: 0 is a screen area as a PNG data URI, 1 a cursor position, 2 a cursor image. All three
 * kinds share one chunk counter, so frame lines index a single sequence. The first write failure
 * is kept, later writes are dropped, and close rethrows it.
 */
package com.syrorio.shelp.tech.video;

import com.syrorio.nodelink.tcp.Base64;
import com.syrorio.utils.CursorInfo;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import utils.swing.png.PngEncoder;

public class PngExtractor 
{
	private PngEncoder encoder = new PngEncoder();
	/**
	 * Number of chunks lines written so far, which is also the next chunks index.
	 */
	private int count = 0;
	private int frameCount = 0;
	private BufferedOutputStream fout = null;
	/**
	 * First IOException from write; once it is set, every later write is skipped.
	 */
	private IOException writeError = null;
	
	public PngExtractor(File targetFile) throws FileNotFoundException
	{
		fout = new BufferedOutputStream(new FileOutputStream(targetFile));
	}
	
	/**
	 * Because count is the number of chunks so far, each frame line marks where that frame's
	 * chunks end.
	 */
	public void incrementFrame(long timeSinceStart)
	{
		StringBuffer result = new StringBuffer();
		result.append("frames[").append(frameCount++).append("] = new Array(").append(count).append(",").append(timeSinceStart).append(");\n");
		write(result);
	}
	
	private void write(StringBuffer result)
	{
		if (writeError != null)
			return;
		try
		{
			fout.write(result.toString().getBytes("ASCII"));
		}
		catch (IOException ex)
		{
			writeError = ex;
			ex.printStackTrace();
		}
	}
	
	/**
	 * Pixel sum and PNG bytes of the previous area, used to write an unchanged image as an empty
	 * string.
	 */
	long previousTotal = 0;
	byte[] previousPNG = null;
	public void extractFromBufferedImage(BufferedImage image, Rectangle area)
	{
		// Needs an image backed by an int raster, such as TYPE_INT_RGB. Rows are read using the
		// image width as the stride, and each pixel is packed as 3 bytes, R, G, B.
		int[] imageData = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
		
		byte[] newData = new byte[area.width*area.height*3];
		int newCount = 0;
		long total = 0;
		for(int yy = area.y; yy<area.y+area.height; yy++)
		{
			for(int xx = area.x; xx<area.x+area.width; xx++)
			{
				int rgb = imageData[yy*image.getWidth()+xx];
				// The sum is a cheap first check; the PNG bytes are compared only when the sums
				// match.
				total += rgb;
				newData[newCount++] = (byte) (rgb >>> 16);
				newData[newCount++] = (byte) (rgb >>> 8);
				newData[newCount++] = (byte) (rgb);
			}

		}

		StringBuffer result = new StringBuffer();
		byte[] imagePNG = encoder.encode(area.width, area.height, newData);
		
		boolean sameAsPrevious = false;
		// Compares with the previous call's PNG whatever its position, so an area identical to the
		// last one is written with an empty image string but its own x and y.
		if(previousPNG != null && total == previousTotal && Arrays.equals(imagePNG, previousPNG))
			sameAsPrevious = true;
		previousTotal = total;
		previousPNG = imagePNG;
		if(!sameAsPrevious)
			result.append("chunks[").append(count++).append("] = new Array(").append(0).append(", \"data:image/png;base64,").append(Base64.byteArrayToBase64(imagePNG)).append("\",").append(area.x).append(",").append(area.y).append(");\n");
		else
			result.append("chunks[").append(count++).append("] = new Array(").append(0).append(", \"\",").append(area.x).append(",").append(area.y).append(");\n");
		
		write(result);
	}
	
	/**
	 * Closes the stream before rethrowing a stored write error, so the file is released either
	 * way.
	 */
	public void close() throws IOException
	{
		fout.close();
		if (writeError != null)
			throw writeError;
	}
	
	public void setCursorPosition(int cursorX, int cursorY)
	{
		StringBuffer result = new StringBuffer();
		result.append("chunks[").append(count++).append("] = new Array(").append(1).append(", \"\",").append(cursorX).append(",").append(cursorY).append(");\n");
		write(result);
	}
	
	public void setCursorImage(CursorInfo currentCursor)
	{
		BufferedImage image = currentCursor.getImage();
		int[] imageData = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
		
		// Four bytes per pixel in R, G, B, A order, with alpha taken from the top byte of each
		// int.
		byte[] newData = new byte[imageData.length*4];
		int newCount = 0;
		for(int yy = 0; yy<image.getHeight(); yy++)
		{
			for(int xx = 0; xx<image.getWidth(); xx++)
			{
				int rgb = imageData[yy*image.getWidth()+xx];
				newData[newCount++] = (byte) (rgb >>> 16);
				newData[newCount++] = (byte) (rgb >>> 8);
				newData[newCount++] = (byte) (rgb);
				newData[newCount++] = (byte) (rgb >>> 24);
			}

		}

		StringBuffer result = new StringBuffer();
		byte[] imagePNG = encoder.encode(image.getWidth(), image.getHeight(), newData, true);
		result.append("chunks[").append(count++).append("] = new Array(").append(2).append(", \"data:image/png;base64,").append(Base64.byteArrayToBase64(imagePNG)).append("\");\n");
		
		write(result);
	}
}
