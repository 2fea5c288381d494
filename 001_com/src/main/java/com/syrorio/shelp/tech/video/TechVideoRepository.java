/*
 * Places recorded .svf videos in per-kind folders under a shared videos folder and walks those
 * folders to find them. Each folder getter creates its folders when they are missing, and
 * getSaveFileFor picks one by session type. The iterator scans the access, presentation and
 * support folders breadth first.
 */
package com.syrorio.shelp.tech.video;

import com.syrorio.shelp.common.video.VideoUtils;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.SupportSession;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import jwrapper.jwutils.JWSystem;

public class TechVideoRepository 
{
	public static class TechVideoIterator implements Iterator<File>
	{
		/**
		 * A FIFO queue, so folders are walked breadth first.
		 */
		Queue<File> stack = new LinkedList<File>();
		
		public TechVideoIterator()
		{
			stack.add(getAccessFolder());
			stack.add(getPresentationFolder());
			stack.add(getSupportFolder());
		}
		
		File next = null;
		
		/**
		 * Does the actual search. It skips files not ending in .svf, expands each folder by
		 * queueing its children and recursing, and stores the match for next(). Each call uses up
		 * a file, so call it exactly once before each next.
		 */
		public boolean hasNext() 
		{
			if(stack.isEmpty())
				return false;
			File pop = stack.poll();
			while(pop.isFile() && !pop.getName().endsWith(".svf"))
			{
				if(stack.isEmpty())
					return false;
				pop = stack.poll();
			}
			if(pop.isFile())
			{
				next = pop;
				return true;
			}
			else
			{
				// listFiles returns null for a folder it cannot read, and that folder is then
				// skipped.
				File[] children = pop.listFiles();
				if(children != null)
				{
					for(File f:children)
					{
						stack.add(f);
					}
				}
				return hasNext();
			}
		}

		public File next() 
		{
			return next;
		}

		public void remove() 
		{
			
		}
	}
	
	public static File getVideoFileFor(AbstractSession session)
	{
		return getSaveFileFor(session, ".svf");
	}
	
	public static File getSupportFolder()
	{
		File saveDirectory = new File(JWSystem.getAllAppVersionsSharedFolder(), "videos");
		if(!saveDirectory.exists())
			saveDirectory.mkdir();
		File file = new File(saveDirectory, "support");
		file.mkdir();
		return file;
	}
	
	public static File getPresentationFolder()
	{
		File saveDirectory = new File(JWSystem.getAllAppVersionsSharedFolder(), "videos");
		if(!saveDirectory.exists())
			saveDirectory.mkdir();
		File file = new File(saveDirectory, "presentation");
		file.mkdir();
		return file;
	}
	
	public static File getAccessFolder()
	{
		File saveDirectory = new File(JWSystem.getAllAppVersionsSharedFolder(), "videos");
		if(!saveDirectory.exists())
			saveDirectory.mkdir();
		File file = new File(saveDirectory, "access");
		file.mkdir();
		return file;
	}
	
	public static File getSaveFileFor(AbstractSession session, String extension)
	{
		File parentFolder = null;
		// Any session that is neither support nor access goes to the presentation folder.
		if(session instanceof SupportSession)
			parentFolder = getSupportFolder();
		else if(session instanceof AccessSession)
			parentFolder = getAccessFolder();
		else
			parentFolder = getPresentationFolder();
		
		return VideoUtils.getVideoFileName(parentFolder, session, extension);
	}
	
	public static TechVideoIterator getVideoIterator() 
	{
		return new TechVideoIterator();
	}
	
	public static File getLockFileFor(File targetFile)
	{
		// The lock file is a sibling with .lock appended, so talk.svf gets talk.svf.lock.
		File lockFile = new File(targetFile.getParentFile(), targetFile.getName()+".lock");
		return lockFile;
	}
}
