/*
 * Picks a 24-pixel icon resource for an operating system base type and variant, optionally in
 * disabled form, and loads it through ImageLoader.
 */
package com.syrorio.shelp.tech.customer;

import javax.swing.ImageIcon;

import utils.ostools.OS;
import utils.swing.images.ImageLoader;

public class OSIconLoader
	{

	private static ImageIcon getImage(String resource,boolean disabled)
		{
		if(disabled==true)
			{
			return ImageLoader.getImageIconDisabled(resource);
			}
		else
			{
			return ImageLoader.getImageIcon(resource);
			}
		}
	
	public static ImageIcon getOSIcon(int osBaseType,int osVariant)
		{
		return getOSIcon(osBaseType,osVariant,false);
		}

	public static ImageIcon getOSIcon(int osBaseType,int osVariant,boolean disabled)
		{
		// 0 = Windows, 1 = Mac, 2 = Linux
		switch(osBaseType)
			{
			case OS.WINDOWS:
				// Windows variants are tested from the newest threshold down, and the first "or
				// above" check that passes wins; for example, a variant that passes the Windows 7
				// check but fails the Windows 8 check gets the win7 icon.
				if(OS.isVariantWindows8OrAbove(osVariant) == true)
					{
					return getImage("images/24/os/win8_24.png",disabled);
					}
				else if(OS.isVariantWindows7OrAbove(osVariant) == true)
					{
					return getImage("images/24/os/win7_24.png",disabled);
					}
				else if(OS.isVariantVistaOrAbove(osVariant) == true)
					{
					return getImage("images/24/os/vista_24.png",disabled);
					}
				else if(OS.isVariantWindowsXPOrAbove(osVariant) == true)
					{
					return getImage("images/24/os/winxp_24.png",disabled);
					}
				else
					{
					// A variant that passes none of the checks falls back to the Windows 8 icon.
					return getImage("images/24/os/win8_24.png",disabled);
					}
			case OS.MACOS:
				return getImage("images/24/os/mac_24.png",disabled);
			case OS.LINUX:
				return getImage("images/24/os/linux_24.png",disabled);
			default:
				// Unknown base types yield null, so callers must handle a missing icon.
				return null;
			}
		}

	public static ImageIcon getOSIconDisabled(int osBaseType,int osVariant)
		{
		return getOSIcon(osBaseType,osVariant,true);
		}

	}
