/*
 * An image cache that takes the place of the library's shared SkinImageCache instance and fills
 * the map it inherits. The constructor obtains the library's private loadImage method and the
 * inherited map by reflection, and installAsDefaultCache writes the shared instance.
 * getAutomaticImage serves images from the map and loads them on a miss, trying the library loader
 * first and then SHImageLoader.
 */
package utils.swing.customlaf;

import com.birosoft.liquid.skin.SecretLoader;
import com.birosoft.liquid.skin.SkinImageCache;

import java.awt.Image;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class SHImageCache extends SkinImageCache
{

	/**
	 * Created during class initialisation, so its reflective setup has already run when
	 * installAsDefaultCache publishes it.
	 */
	public static SHImageCache newInstance = new SHImageCache();
	private Map mapReference;
	private Method loadImageMethod;
	
	public static void installAsDefaultCache()
	{
		try
		{
			Field field = SkinImageCache.class.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, newInstance);
		}
		catch( Throwable t )
		{
			t.printStackTrace();
		}
	}
	
	public SHImageCache()
	{
		try
		{
			loadImageMethod = SecretLoader.class.getDeclaredMethod("loadImage", new Class[] {String.class});
			loadImageMethod.setAccessible(true);
			
			Field mapField = SkinImageCache.class.getDeclaredField("map");
			mapField.setAccessible(true);
			mapReference = (Map) mapField.get(this);
		}
		catch( Throwable t )
		{
			t.printStackTrace();
		}
	}
	
	public Image loadImage(String filename) throws Exception
	{
		return (Image) loadImageMethod.invoke(null, filename);
	}
	
	public Image getAutomaticImage(String fileName)
	{
		// Five bare names are redirected to paths under images/, so these images come from this
		// package's resources. For example, "checkbox.png" becomes "images/checkbox.png", which
		// matches no bare name, so the recursion stops after one level.
		if (fileName.equals("checkbox.png"))
		{
			return getAutomaticImage("images/checkbox.png");
		}
		else if (fileName.equals("comboboxarrow.png"))
		{
			return getAutomaticImage("images/comboboxarrow.png");
		}
		
		else if (fileName.equals("combobox.png"))
		{
			return getAutomaticImage("images/combobox.png");
		}
		else if( fileName.equals("vertsplitter.png") )
		{
			return getAutomaticImage("images/vertsplitter.png");
		}
		else if( fileName.equals("horizsplitter.png") )
		{
			return getAutomaticImage("images/horizsplitter.png");
		}
		
		Image ret = (Image) mapReference.get(fileName);

		if (ret == null)
		{
			Image img;
			try
			{
				// If the reflective lookup failed, loadImageMethod is null and the
				// NullPointerException is caught here like any load failure, sending the request
				// to SHImageLoader.
				img = loadImage(fileName);
			}
			catch (Exception e)
			{
				img = SHImageLoader.loadImage(fileName);
			}
			// Whatever the fallback returns, including its 1x1 placeholder on failure, is cached,
			// so a name is loaded at most once per cache.
			mapReference.put(fileName, img);
			return img;
		}
		
		return ret;
	}
}
