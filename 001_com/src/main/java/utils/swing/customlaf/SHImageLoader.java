/*
 * Loads skin images from the classpath under utils/swing/customlaf/ and, when the dark theme
 * switch is on, recolors every pixel before returning. After recoloring, the image is registered
 * with a MediaTracker and waited on. Any failure prints a message and returns a shared 1x1 image.
 * Static helpers convert a color to a shifted gray, which is used for dark-theme pixels and for
 * grayscaling an ImageIcon in place.
 */
package utils.swing.customlaf;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import utils.swing.images.ColorUtils;
import utils.swing.images.ImageHelper;
import utils.switches.oem.OEMSwitches;

public class SHImageLoader
{

	
	/**
	 * A shared placeholder that every failed load returns.
	 */
	static final BufferedImage image = new BufferedImage(1,1,BufferedImage.TYPE_INT_RGB);
	static Component component = new Label();
	static Image loadImage(String fileName)
	{
		try
		{
			// Class.getResourceAsStream resolves a name without a leading slash relative to this
			// class's package, so the second attempt with a leading slash is the one that looks
			// from the classpath root.
			InputStream fis = SHImageLoader.class.getResourceAsStream("utils/swing/customlaf/" + fileName);
			
			if (fis == null)
			{
				// Just in case
				fis = SHImageLoader.class.getResourceAsStream("/utils/swing/customlaf/" + fileName);
			}
			
			BufferedImage img;
			try
			{
				// A missing resource gives a null stream, and ImageIO.read rejects it with an
				// exception. A stream with no matching reader makes read return null, which fails
				// at the pixel loop. Both end in the outer catch.
				img = ImageIO.read(fis);
			}
			finally
			{
				if (fis != null)
				{
					fis.close();
				}
			}
			
			// Converting to ARGB first lets the setRGB calls below keep each pixel's alpha.
			if( OEMSwitches.DARK_THEME )
			{
				//start by making sure the image has alpha channel by default:
				img = ImageHelper.toBufferedImageARGB(img);
			}
			
			// Without the dark theme, the loop writes nothing and the image is returned as read.
			for( int y=0; y<img.getHeight(); y++ )
			{
				for( int x=0; x<img.getWidth(); x++ )
				{
					int rgb = img.getRGB(x, y);
					int r = ColorUtils.getRed(rgb);
					int b = ColorUtils.getBlue(rgb);
					int g = ColorUtils.getGreen(rgb);
					int a = ColorUtils.getAlpha(rgb);
					
					if( OEMSwitches.DARK_THEME )
					{
						if( fileName.contains("tabborderh.png") )
						{
							// Every pixel of this image, including transparent ones, becomes the
							// theme's tab border color.
							img.setRGB(x, y, SHStyle.DARK_THEME_TAB_BORDER_H.getRGB());
						}
						else
						if( fileName.contains("slimtabtop.png") )
						{
							//Take borders and fill part
							
							if( b > r )
							{
								//Border color
								if( r < 200 )
								{
									r = 0x91;
									g = 0x93;
									b = 0x96;
								}
								else
								{
									r = SHStyle.DARK_THEME_TAB_BORDER_H.getRed();
									g = SHStyle.DARK_THEME_TAB_BORDER_H.getGreen();
									b = SHStyle.DARK_THEME_TAB_BORDER_H.getBlue();
								}
								
								rgb = ColorUtils.getColorInt(a,r,g,b);
								img.setRGB(x, y, rgb);
							}
							else
							{
								//Middle color:
								if( r < 200 )
								{
									r = 0x91;
									g = 0x93;
									b = 0x96;
								}
								else
								{
									r = 0x58;
									g = 0x5d;
									b = 0x64;
								}
								
								rgb = ColorUtils.getColorInt(a,r,g,b);
								img.setRGB(x, y, rgb);
							}
						}
						else
						{
							// Any other image is mapped through getGrayScaleColorFor pixel by
							// pixel.
							rgb = getGrayScaleColorFor(a, r, g, b);
							img.setRGB(x, y, rgb);
						}
					}
				}
			}
			
			//Make image fully exist:
			MediaTracker tracker = new MediaTracker(component);
	        tracker.addImage(img, 0);
	        try
	        {
	            // An interrupted or failed wait still returns the image.
	            tracker.waitForID(0);
	            return img;
	        }
	        catch (Throwable e)
	        {
	            return img;
	        }
		} 
		catch (Throwable t)
		{
			t.printStackTrace();
			System.out.println("Unable to load SH Image " + fileName + ".");
		}

		return image;
	}

	public static int getGrayScaleColorFor(int a, int r, int g, int b)
	{
		// The three channels are averaged, lowered by 10 and floored at 0, and red gets 2 extra.
		// For example, r=200, g=100, b=60 gives 120, then 110, then (a, 112, 110, 110); r=g=b=5
		// gives (a, 2, 0, 0).
		int gray = ((r + g + b) / 3);
		gray = Math.max(0, gray - 10);
		return ColorUtils.getColorInt(a, gray + 2, gray, gray);
	}
	
	public static void main(String args[])
	{
		loadImage("images/menuradio.png");
	}
	
	/**
	 * The icon is changed in place by setImage, so every holder of this ImageIcon sees the gray
	 * version.
	 */
	public static void getGrayScaleImage(ImageIcon track)
	{
		Image i = track.getImage();
		//need to convert to buffered image:
		BufferedImage bi = toBufferedImage(i);
		
		for( int y=0; y<bi.getHeight(); y++ )
		{
			for( int x=0; x<bi.getWidth(); x++ )
			{
				int rgb = bi.getRGB(x, y);
				int r = ColorUtils.getRed(rgb);
				int b = ColorUtils.getBlue(rgb);
				int g = ColorUtils.getGreen(rgb);
				int a = ColorUtils.getAlpha(rgb);
				
				rgb = getGrayScaleColorFor(a, r, g, b);
				bi.setRGB(x, y, rgb);
			}
		}
		track.setImage(bi);
	}

	public static BufferedImage toBufferedImage(Image img)
	{
	    if (img instanceof BufferedImage)
	    {
	        return (BufferedImage) img;
	    }

	    // Create a buffered image with transparency
	    BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);

	    // Draw the image on to the buffered image
	    Graphics2D bGr = bimage.createGraphics();
	    // The image is drawn at its natural size into a new ARGB buffer, so transparency survives
	    // the copy.
	    bGr.drawImage(img, 0, 0, null);
	    bGr.dispose();

	    // Return the buffered image
	    return bimage;
	}

}
