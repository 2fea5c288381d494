/*
 * Maps toolbox item and resource IDs to files under configuration/toolbox-resources and copies an
 * item's resources from local disk to a server file system. syncResources first totals the
 * resource sizes for the progress listener. It then mirrors each existing source into the item's
 * folder on the server. For folder resources it also writes, uploads and deletes a tab-separated
 * catalogue of the files inside. The UI is told when syncing starts and, through finally, when it
 * ends; errors are printed and not rethrown.
 */
package com.syrorio.shelp.proxy.common;

import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResource;
import com.syrorio.shelp.mdupload.fs.AbstractTechFS;
import com.syrorio.shelp.mdupload.fs.FSMirror;
import com.syrorio.shelp.mdupload.fs.FSUtils;
import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.mdupload.fs.LocalFS;
import com.syrorio.shelp.mdupload.fs.TechClientFS;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.toolbox.ToolBoxUI;

import java.io.File;
import java.util.ArrayList;

import utils.files.FileUtil;

public class ToolBoxConstants
{
	private static final File RESOURCES_FOLDER = new File("configuration/toolbox-resources");
	
	public static File getToolBoxItemFolder(String itemID)
	{
		return new File(RESOURCES_FOLDER, itemID);
	}
	
	public static File getResourceFile(String itemID, String resourceID)
	{
		File itemFolder = getToolBoxItemFolder(itemID);
		File resourceFile = new File(itemFolder, resourceID);
		return resourceFile;
	}
	
	/**
	 * Unlike getResourceFile, this resolves the resource ID against whatever folder is given
	 * rather than the fixed resources folder.
	 */
	public static File getResourcesFile(File toolboxFolder, ToolBoxResource resource)
	{
		return new File(toolboxFolder, resource.getID());
	}
	
	/**
	 * Runs without a UI or a progress listener.
	 */
	public static void syncResourcesHeadless(AbstractTechFS serverFS, ToolBoxItem item)
	{
		syncResources(serverFS, null, item, null);
	}
	
	public static void syncResources(TechClient techClient, ToolBoxUI toolBoxUI, ToolBoxItem item, FSMirror.ProgressListener listener)
	{
		// Wraps the tech client in a server file system view so that the general overload can
		// mirror to it.
		TechClientFS techFS = new TechClientFS(techClient, "SG_Server");
		syncResources(techFS, toolBoxUI, item, listener);
	}
	
	public static void syncResources(AbstractTechFS serverFS, ToolBoxUI toolBoxUI, ToolBoxItem item, FSMirror.ProgressListener listener)
	{
		if(toolBoxUI != null)
			toolBoxUI.startSynchronisation(item);
		
		try
		{
			ArrayList<ToolBoxResource> requiredResources = item.getResources();
			// Sizes are summed before any copying so the listener knows the total up front.
			long totalFileSizeForAllResources = 0;
			for(ToolBoxResource requiredResource : requiredResources)
			{
				File sourceFile = requiredResource.getSourceFile();
				totalFileSizeForAllResources += FileUtil.recursiveSize(sourceFile);
			}
			
			if(listener != null)
			{
				listener.totalSize(totalFileSizeForAllResources);
			}
			
			LocalFS localFS = new LocalFS();
			
			FSMirror mirrorer = new FSMirror(FSMirror.IGNORE_HIDDEN_FILES, listener);

			for(ToolBoxResource requiredResource : requiredResources)
			{
				File sourceFile = requiredResource.getSourceFile();				
				GFile sourceGFile = LocalFS.getFile(sourceFile);
				if(!sourceFile.exists())
					continue;
				
				File targetFile = getResourceFile(item.getID(), requiredResource.getID());
				// The target entry takes its timestamp, directory flag and hidden flag from the
				// source, but its size from the target path as it currently stands locally.
				GFile targetGFile = new GFile(targetFile.getPath(), targetFile.getName(), sourceFile.lastModified(), targetFile.length(), sourceFile.isDirectory(), sourceFile.isHidden());
				
				mirrorer.mirror(localFS, sourceGFile, serverFS, targetGFile);
				
				if(sourceFile.isDirectory())
				{
					// The catalogue is written into the source folder itself. The folder is listed
					// before the catalogue is written, so the catalogue does not list itself, and
					// it is deleted in finally after the upload.
					File catalogueFile = new File(sourceFile, requiredResource.getID() + ".catalogue");

					try
					{
						/*
						 * Generate catalogue for ToolBox item
						 */
						
						StringBuffer buffer = new StringBuffer();
						
						for(File f : sourceFile.listFiles())
						{
							addFilesToList(f, "", buffer);
						}
						try
						{
							FileUtil.writeFileAsStringUTF8(catalogueFile, buffer.toString());

							GFile catalogueGFile;
							// The path separator follows the server file system, because the
							// catalogue's target path is built as a plain string.
							if (serverFS.isWindowsFS())
								catalogueGFile = new GFile(targetGFile.path() + "\\" + catalogueFile.getName(), catalogueFile.getName(), catalogueFile.lastModified(), catalogueFile.length(), catalogueFile.isDirectory(), catalogueFile.isHidden());
							else
								catalogueGFile = new GFile(targetGFile.path() + "/" + catalogueFile.getName(), catalogueFile.getName(), catalogueFile.lastModified(), catalogueFile.length(), catalogueFile.isDirectory(), catalogueFile.isHidden());

							FSUtils.upload(serverFS, catalogueFile, catalogueGFile);	
						}
						finally
						{
							catalogueFile.delete();
						}
						
					}
					catch(Throwable t)
					{
						// A catalogue failure is only printed, so the remaining resources still
						// sync.
						t.printStackTrace();
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(toolBoxUI != null)
				toolBoxUI.endSynchronisation(item);
		}
	}

	private static void addFilesToList(File currentFileOrFolder, String pathToFolder, StringBuffer buffer)
	{
		// Emits one line per non-hidden file as relative path, tab, size, e.g.
		// "docs/readme.txt\t120". Hidden folders are still descended into, and the top-level call
		// passes "" so paths start below the resource folder.
		if(currentFileOrFolder.isDirectory())
		{
			for(File f : currentFileOrFolder.listFiles())
			{
				addFilesToList(f, pathToFolder + currentFileOrFolder.getName() + "/", buffer);
			}
		}
		else
		{
			if(currentFileOrFolder.isHidden() == false)
				buffer.append(pathToFolder + currentFileOrFolder.getName() + "\t" + currentFileOrFolder.length() + "\n");	
		}		
	}
}
