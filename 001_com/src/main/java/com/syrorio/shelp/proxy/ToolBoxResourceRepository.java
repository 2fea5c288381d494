/*
 * Tracks which toolbox item IDs are in use and manages the resource files stored for each item on
 * disk. The IDs live in a static map that serves as a set, and every access to it synchronizes on
 * the map. New IDs are drawn from BCUtil.getNextAbsID until one is unused. Resource files arrive
 * in blocks: filterOutRequiredResources chooses which resources still need sending,
 * appendResourceData appends each block through one shared pooled file cache under a lock on that
 * cache, and the remove methods delete files and folders.
 */
package com.syrorio.shelp.proxy;

import bcutil.BCUtil;

import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResource;
import com.syrorio.shelp.proxy.common.ToolBoxConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import utils.files.FileUtil;
import utils.files.rafcache.PooledRAFile;

public class ToolBoxResourceRepository {
	private static final PooledRAFile RESOURCE_FILE_CACHE = new PooledRAFile(20);
	private static final HashMap<String, Object> TOOL_BOX_ITEM_ID_MAP = new HashMap<>();
	/**
	 * Only the map's keys matter; every value is this one marker object.
	 */
	private static final Object TOOLBOX_EXISTS = new Object();

	public static void registerNewToolBoxItem(String id) {
		synchronized (TOOL_BOX_ITEM_ID_MAP) {
			TOOL_BOX_ITEM_ID_MAP.put(id, TOOLBOX_EXISTS);
		}
	}
	
	public static String getNewUniqueToolBoxItemID() {
		synchronized (TOOL_BOX_ITEM_ID_MAP) {
			// Draws IDs until one is not in the map. The ID is registered before the lock is
			// released, so two concurrent callers cannot receive the same ID.
			String id = String.valueOf(BCUtil.getNextAbsID());
			while (TOOL_BOX_ITEM_ID_MAP.containsKey(id)) {
				id = String.valueOf(BCUtil.getNextAbsID());
			}
			registerNewToolBoxItem(id);
			return id;
		}
	}
	
	public static void removeToolBoxItem(ToolBoxItem item) {
		synchronized (TOOL_BOX_ITEM_ID_MAP) {
			// The ID is removed under the lock. The item's folder is then deleted outside the
			// lock, and only if it exists.
			TOOL_BOX_ITEM_ID_MAP.remove(item.getID());
		}
		File file = ToolBoxConstants.getToolBoxItemFolder(item.getID());
		if (file.exists()) {
			utils.files.FileUtil.deleteDir(file);
		}
	}
	
	public static ToolBoxResource[] filterOutRequiredResources(String itemID, ToolBoxResource[] allResources) {
		ArrayList<ToolBoxResource> result = new ArrayList<>();
		File toolBoxFolder = ToolBoxConstants.getToolBoxItemFolder(itemID);
		for (ToolBoxResource resource : allResources) {
			 File file = ToolBoxConstants.getResourcesFile(toolBoxFolder, resource);	
			 // A resource is requested again if its file is missing or its length differs from the
			 // expected size. For example, an expected size of 1000 against a 600-byte file puts
			 // that resource in the result. Matching sizes count as complete, and the contents are
			 // not compared.
			 if (!file.exists() || (resource.getSize() != file.length())) {
				 result.add(resource);
			 }
		}
		return result.toArray(new ToolBoxResource[0]);
	}
	
	/**
	 * Returns true for each non-final block that is written. On the last block, the file is closed
	 * if its length equals the expected size; otherwise it is closed and deleted, so a later
	 * filter call asks for the whole resource again. Any throwable is printed and gives false.
	 */
	public static boolean appendResourceData(String itemID, ToolBoxResource resource, byte[] data, boolean lastBlock) {
		File toolBoxFolder = ToolBoxConstants.getToolBoxItemFolder(itemID);
		toolBoxFolder.mkdirs();
		File targetFile = ToolBoxConstants.getResourcesFile(toolBoxFolder, resource);
		synchronized (RESOURCE_FILE_CACHE) {
			try
			{
				// Seeks to the file's length on disk, so each block is appended after data already
				// written, including data from an earlier partial transfer. Blocks must therefore
				// arrive in order.
				RESOURCE_FILE_CACHE.seek(targetFile, targetFile.length());
				RESOURCE_FILE_CACHE.write(targetFile, data);
				if (lastBlock) {
					if (RESOURCE_FILE_CACHE.length(targetFile) == resource.getSize()) {
						RESOURCE_FILE_CACHE.close(targetFile);
						return true;
					} else {
						System.out.println("[ToolBoxRespository] For some reason the synchronised toolbox file is not the correct size.");
						System.out.println("[ToolBoxRespository] "+RESOURCE_FILE_CACHE.length(targetFile)+" != "+resource.getSize());
						RESOURCE_FILE_CACHE.close(targetFile);
						targetFile.delete();
						return false;
					}
				} else {
					return true;
				}
			} catch (Throwable t) {
				t.printStackTrace();
				return false;
			}
		}
	}
	
	public static void removeResourceData(String itemID, ToolBoxResource resource) {
		File toolBoxFolder = ToolBoxConstants.getToolBoxItemFolder(itemID);
		File targetFile = ToolBoxConstants.getResourcesFile(toolBoxFolder, resource);
		synchronized (RESOURCE_FILE_CACHE) {
			if (targetFile.exists()) {
				try {
					// Closes any cached handle before deleting the file. If the item folder is
					// then empty, it is deleted too. Nothing happens if the file is absent.
					RESOURCE_FILE_CACHE.close(targetFile);
				} catch (Throwable t) {
					t.printStackTrace();
				}
				FileUtil.deleteDir(targetFile);
				try{
					File[] files = targetFile.getParentFile().listFiles();
					if (files != null) {
						if (files.length == 0) {
							targetFile.getParentFile().delete();
						}
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
}
