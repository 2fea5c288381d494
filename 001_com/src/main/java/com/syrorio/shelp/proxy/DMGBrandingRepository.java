/*
 * Finds, in each .dmg file under a folder tree, the first place a given byte pattern occurs, and
 * records its offsets under the file's lower-cased name. The first match found anywhere also has
 * its bytes decoded as an image into the static originalSplashImage. Each file is scanned in one
 * streaming pass, with matchedAfterMismatch keeping any partial match that a mismatching byte
 * still allows.
 */
package com.syrorio.shelp.proxy;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

import javax.imageio.ImageIO;

public class DMGBrandingRepository {

	private HashMap<String, DMGBranding> dmgNameToBranding = new HashMap<String, DMGBranding>();
	
	public void createEntryForDMG(File dmgFile, byte[] dataToReplace) throws IOException {
		if(!dmgFile.exists())
			return;

		BufferedInputStream bin = new BufferedInputStream(new FileInputStream(dmgFile));
		int dataToReplaceIndex = 0;
		long start = 0;
		long end = -1;
		try {
			int byteRead = bin.read();
			
			int i = 0;
			
			while (byteRead != -1){
				// read() yields 0 to 255 while Java bytes are signed, so negative pattern bytes
				// get 256 added before comparing.
				int targetByte = dataToReplace[dataToReplaceIndex];
				if (targetByte<0){
					targetByte+=256;
				}
				if(byteRead == targetByte) {
					if(dataToReplaceIndex == 0)
						start = i;
					++dataToReplaceIndex;
					if(dataToReplaceIndex == dataToReplace.length) {
						end = i + 1;
						break;
					}
				} else {
					dataToReplaceIndex = matchedAfterMismatch(dataToReplace, dataToReplaceIndex, byteRead);
					// Moves start back to where the partial match that was kept begins.
					start = i - dataToReplaceIndex + 1;
				}
				
				++i;
				byteRead = bin.read();
			}
		} catch(Throwable t) {
			t.printStackTrace();
		} finally {
			bin.close();
		}
		
		if(end != -1) {
			DMGBranding branding = new DMGBranding(); 
			branding.filename = dmgFile.getName();
			branding.startLocation = start;
			branding.endLocation = end;
			
			branding.totalByteSize = end - start;

			// Only the first DMG with a match loads the image; later ones keep it.
			if (originalSplashImage==null){
				RandomAccessFile raf = new RandomAccessFile(dmgFile, "r");
				try {
					raf.skipBytes((int) start);
					byte[] image = new byte[(int)branding.totalByteSize];
					raf.read(image);
					ByteArrayInputStream imageStream = new ByteArrayInputStream(image);			
					originalSplashImage = ImageIO.read(imageStream);
				}
				finally{
					raf.close();
				}
			}

			// Keyed by lower-cased name alone, so same-named files in different folders replace
			// each other.
			dmgNameToBranding.put(dmgFile.getName().toLowerCase(), branding);
		}
	}
	
	/**
	 * Length of the longest pattern prefix that ends at the current byte, given the pattern bytes
	 * matched before it.
	 */
	private static int matchedAfterMismatch(byte[] pattern, int matched, int byteRead) {
		// Tries each prefix length k from the current count downward: byte k-1 must equal the new
		// byte, and the first k-1 bytes must equal the last k-1 matched ones. E.g. pattern A B A C
		// with A B A matched and new byte B gives 2, since A B ends the input.
		for (int k = matched; k > 0; --k) {
			if ((pattern[k - 1] & 0xFF) != byteRead)
				continue;
			boolean ok = true;
			for (int j = 0; j < k - 1 && ok; ++j)
				ok = pattern[j] == pattern[matched - k + 1 + j];
			if (ok)
				return k;
		}
		return 0;
	}

	public static BufferedImage originalSplashImage = null;

	public DMGBranding getBrandingForDMG(File dmg) {
		return dmgNameToBranding.get(dmg.getName().toLowerCase());
	}
	
	class DMGBranding {
		String filename;
		long startLocation;
		long endLocation;
		long totalByteSize;
	}

	public void loadAllChildDMGs(File parentFolder, byte[] dataToReplace) throws IOException {
		
		File[] files = parentFolder.listFiles();
		if (files == null) return; // no such folder (a server home without installers): nothing to brand
		for(int i = 0; i != files.length; ++i) {
			if(files[i].getName().toLowerCase().endsWith(".dmg")) {
				createEntryForDMG(files[i], dataToReplace);
			} else if(files[i].isDirectory()) {
				loadAllChildDMGs(files[i], dataToReplace);
			}
			
		}
		
	}
	
}
