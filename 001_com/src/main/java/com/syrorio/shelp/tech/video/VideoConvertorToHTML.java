/*
 * Converts one recorded video into the JavaScript file that PngExtractor writes. convertVideo
 * opens the recording as a message list, and an inner AbstractMessageProcessor replays its
 * messages from index 0. Each updated screen area, cursor image, cursor position and frame end is
 * passed to a single PngExtractor. The processor keeps the current screen in an RGB image, which
 * it resizes on screen-size messages.
 */
package com.syrorio.shelp.tech.video;

import com.syrorio.utils.CursorInfo;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import utils.dataservice.gziplist.ChunkHeader;
import utils.dataservice.local.datalist.split.SplitByteArrayList;

public class VideoConvertorToHTML
{
	private File video;
	private SplitByteArrayList messageList;
	
	private double videoFirstTime;
	private double videoLengthMS;
	private File targetFile;
	
	private BufferedImage image;
	
	private ChunkHeader header = null;
	
	public VideoConvertorToHTML(File video, File targetFile)
	{
		System.out.println("[VideoConvertorToHTML] Converting "+video);
		this.video = video;
		this.targetFile = targetFile;
		header = new ChunkHeader();
	}
	
	public void convertVideo() throws IOException
	{
		messageList = new SplitByteArrayList(video, header, 40L*1024*1024);
		messageList.setReadCacheMaximumSizeBytes(20L*1024*1024);
		// The time of message 1 is taken as the start, and the length is the last message time
		// minus it.
		videoFirstTime = messageList.getTime(1L);
		videoLengthMS = messageList.getLastTime()-videoFirstTime;	
		
		try
		{
			// The extractor is closed before the message list, and each close runs even when the
			// replay throws.
			VideoConvertorMessageProcessor processor = new VideoConvertorMessageProcessor();
			try
			{
				processor.skipToIndex(0L);
				processor.run();
			}
			finally
			{
				processor.extractor.close();
			}
		}
		finally
		{
			messageList.close();
		}
	}
	
	class VideoConvertorMessageProcessor extends AbstractMessageProcessor
	{
		private PngExtractor extractor;
		
		public VideoConvertorMessageProcessor() throws FileNotFoundException
		{
			super(messageList);
			extractor = new PngExtractor(targetFile);
		}
		
		@Override
		public void processCursorImage(CursorInfo info) 
		{
			extractor.setCursorImage(info);
		}

		@Override
		public void processEndFrame(boolean skipUIAndSleep, long timeSinceStart) 
		{
			extractor.incrementFrame(timeSinceStart);
		}

		@Override
		public void processCursorLocation(boolean skipUIAndSleep, int x, int y) 
		{
			extractor.setCursorPosition(x, y);
		}

		/**
		 * Request rectangles produce no chunk in the output and are ignored.
		 */
		@Override
		public void processRequestRectangle(Rectangle rect) 
		{

		}

		@Override
		public void processScreenSize(int w, int h) 
		{
			// On a resize, the overlapping top-left pixels are copied row by row with each image's
			// own width as the stride, so the new image starts from the old screen.
			if(image!=null)
			{
				BufferedImage newImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				int[] oldPixels = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
				int[] newPixels = ((DataBufferInt)newImage.getRaster().getDataBuffer()).getData();
				
				int rowWidth = Math.min(image.getWidth(), w);
				int rowCount = Math.min(image.getHeight(), h);
				
				for(int y = 0; y<rowCount; y++)
				{
					System.arraycopy(oldPixels, y*image.getWidth(), newPixels, y*newImage.getWidth(), rowWidth);
				}
				
				image = newImage;
			}
			else
			{
				image = new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
			}
			
			setImage(image);
		}
		
		@Override
		protected boolean isRealTime() 
		{
			return false;
		}
		
		@Override
		public void processUpdatedScreen(Rectangle updatedRect) 
		{
			// The area must lie inside the current image, because PngExtractor indexes its pixel
			// array directly.
			extractor.extractFromBufferedImage(image, updatedRect);
		}
		
	}
}
