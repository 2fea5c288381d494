/*
 * Runs a background thread that converts queued .svf recordings to HTML, one at a time. The list
 * of files is also the lock and the wait/notify monitor. It is saved to the encodingqueue file
 * after each change, so pending work survives a restart. A file stays at the head of the list
 * while it is converted and is removed only afterwards, whether or not the conversion succeeded.
 */
package com.syrorio.shelp.tech.video;

import com.syrorio.shelp.common.video.VideoUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedList;

import utils.files.AtomicFileOutputStream;

public class VideoConverterThread extends Thread
{
	private LinkedList<File> videosToConvert = new LinkedList<File>();
	
	/**
	 * Holds one path per line as File.toString gives it, encoded in UTF-8.
	 */
	private File videoQueueFile = new File(VideoUtils.VIDEOS_FOLDER, "encodingqueue");
	
	private boolean die = false;
	
	/**
	 * Loads the saved queue before starting the thread; a failed load is only logged, leaving the
	 * queue empty or partly filled.
	 */
	public VideoConverterThread()
	{
		super("VideoConverter");
		// create VIDEOS directory if it doesn't exist
		videoQueueFile.getParentFile().mkdir();
		
		try 
		{
			loadQueueFromDisk();
		} 
		catch (Throwable t) 
		{
			System.out.println("[VideoConverterThread] Unable to load queued video repository from disk.");
			t.printStackTrace();
		}
		start();
	}
	
	public void addVideoToQueue(File file) throws IOException
	{
		synchronized (videosToConvert)
		{
			// A file already queued, including the one being converted, is not added again.
			if (videosToConvert.contains(file))
			{
				return;
			}
			videosToConvert.add(file);
			writeQueueToDisk();
			// Wakes the converter if it is waiting on an empty queue.
			videosToConvert.notify();
		}
	}
	
	private void writeQueueToDisk() throws IOException 
	{
		synchronized(videosToConvert)
		{
			// Rewrites the whole file from the current list, in queue order.
			OutputStream fout = new BufferedOutputStream(new AtomicFileOutputStream(videoQueueFile));
			try
			{
				for(File videoHandle:videosToConvert)
				{
					String toWrite = videoHandle+"\n";
					fout.write(toWrite.getBytes("UTF8"));
				}
			}
			finally
			{
				fout.close();
			}
		}
	}
	
	private void loadQueueFromDisk() throws IOException 
	{		
		if(!videoQueueFile.exists())
			return;
		synchronized(videosToConvert)
		{
			AtomicFileOutputStream.prepareForReading(videoQueueFile);
		
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(videoQueueFile), "UTF8"));
			try
			{
				String line = in.readLine();
				while(line!=null)
				{
					try
					{			
						File newFile = new File(line);
						videosToConvert.add(newFile);
					}
					catch (Throwable t) 
					{
						// skip a bad entry and keep loading the rest
						System.out.println("[VideoConverterThread] Unable to load '"+line+"' from disk.");
					}
					line = in.readLine();
				}				
			}			
			finally
			{
				in.close();
			}
		}		
	}
	
	public void run()
	{
		// conversions run at the lowest thread priority
		Thread.currentThread().setPriority(1);
		
		while(!die)
		{
			File inputFile = null;
			// wait for a video to convert
			synchronized (videosToConvert)
			{
				// Loops because wait can return while the list is still empty; an interrupt is
				// only logged.
				while(videosToConvert.size()==0)
				{
					try
					{
						videosToConvert.wait();
					}
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
				// Reads the head without removing it, so it stays in the saved queue while it is
				// converted.
				inputFile = videosToConvert.getFirst();
			}
			
			// attempt to convert that video
			try
			{
				// Every ".svf" in the name becomes ".html", or ".html" is appended to a name without
				// one; the output sits in the same folder.
				String outputName = inputFile.getName().replace(".svf",".html");
				if(outputName.equals(inputFile.getName()))
					outputName += ".html";
				File outputFile = new File(inputFile.getParentFile(), outputName);
				if(outputFile.exists())
					outputFile.delete();
				long start = System.currentTimeMillis();
				System.out.println("[VideoConverterThread] Converting to "+ outputFile);
				VideoConvertorToHTML convertor = new VideoConvertorToHTML(inputFile, outputFile);
				convertor.convertVideo();
				long diff = System.currentTimeMillis()-start;
				System.out.println("[VideoConverterThread] Conversion complete (took "+diff+"ms)");
			}
			catch (Throwable t)
			{
				System.out.println("[VideoConverterThread] Unable to convert video file "+ inputFile);
				t.printStackTrace();
			}
			
			// conversion complete, whether or not it was successful, remove that video from queue
			synchronized (videosToConvert)
			{
				// Only this thread removes entries and additions go to the tail, so the head is
				// still the file just converted.
				videosToConvert.removeFirst();
				try 
				{
					writeQueueToDisk();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The flag is checked only at the top of the loop, so a conversion in progress finishes, and a
	 * thread waiting on an empty queue keeps waiting.
	 */
	public void die()
	{
		die = true;
	}
	
	/**
	 * Queues every entry in the current directory. It then builds a second converter, whose
	 * constructor loads the saved queue and starts another thread, and loads the queue once more.
	 */
	public static void main(String[] args) throws IOException
	{
		File test = new File(".");
		File list[] = test.listFiles();
		VideoConverterThread thread = new VideoConverterThread();
		for(int i = 0; i<list.length; i++)
			thread.addVideoToQueue(list[i]);
		
		thread = new VideoConverterThread();
		thread.loadQueueFromDisk();
	}
}
