/*
 * Turns a stream of bytes into images: each byte sets one green pixel of a 100x100 image, and
 * every 10000 bytes the image is saved as a numbered PNG. Every byte is also appended to a DATA
 * file. Each instance writes into its own new BV-instance-N directory.
 */
package com.syrorio.nodelink.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Random;

import javax.imageio.ImageIO;

public class ByteVisualiser implements HeadlessByteVisualiserInterface {

	/**
	 * Shared counter that gives each new instance the next directory number, starting at 1.
	 */
	static int instanceCount = 1;
	
	DecimalFormat df = new DecimalFormat("00000");
	int x=0;
	int y=0;
	int imageIndex=0;
	static int IMAGE_SIZE = 100;
	BufferedImage image;
	
	File dir;
	
	FileOutputStream data;
	
	/**
	 * If opening DATA fails, the error is swallowed and write's later attempts to use data fail
	 * silently too.
	 */
	public ByteVisualiser(){
		File inst = new File("BV-instance-"+(instanceCount++));
		inst.mkdirs();
		dir = inst;
		try{
			data = new FileOutputStream(new File(dir,"DATA"));
		}catch(Exception x){
			
		}
	}
	
	public void write(byte b){
		int n = (int)b;
		// Negative bytes are mapped above 128, e.g. -1 becomes 129, and -128 becomes 128. The value
		// goes into the green bits of an opaque pixel.
		if(n < 0)
			n = 128 + (-n) % 128;
		
		if(image == null)
			image = new BufferedImage(IMAGE_SIZE,IMAGE_SIZE,BufferedImage.TYPE_INT_ARGB);
		
		// Opaque pixel with the mapped value in the green channel, e.g. 129 gives 0xFF008100.
		image.setRGB(x, y, (0xFF000000 | (n << 8)));
		
		x++;
		if(x==IMAGE_SIZE){
			x=0; y++;
		}
		// A PNG is saved only once all 10000 pixels are filled.
		if(y==IMAGE_SIZE){
			try{
				ImageIO.write(image, "PNG", new File(dir,"bviz"+df.format(imageIndex++)+".png"));
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				// In finally, so a failed save still starts a fresh image at the top-left corner.
				image = null;
				x = 0; y = 0;
			}			
		}
		
		try{
			// Flushed after every byte, so DATA is complete up to the last write.
			data.write(b);
			data.flush();
		}catch(Exception x){}
	}
	
	public static void main(String args[]) throws Exception{
		HeadlessByteVisualiserInterface bv = (HeadlessByteVisualiserInterface)Class.forName("com.syrorio.nodelink.utils.ByteVisualiser").newInstance();
		
		Random r = new Random();
		// 2,001,000 bytes in total fill 200 images, bviz00000 to bviz00199, and leave 1000 pixels
		// unsaved.
		for(int k=0;k<1000000;k++){
			bv.write((byte)r.nextInt());
		}
		for(int k=0;k<1000;k++){
			bv.write((byte)k);
		}
		for(int k=0;k<1000000;k++){
			bv.write((byte)r.nextInt());
		}
	}
	
}
