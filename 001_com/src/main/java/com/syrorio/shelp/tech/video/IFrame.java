/*
 * Keeps a grid of square chunks over a screen of widthPixels by heightPixels, where each cell
 * holds an int index and -1 marks a cell never set. setIndexFor writes one index into every chunk
 * an area touches, and getIndicesForRectangle reads back the sorted indices under an area.
 * toMessage and the Message constructor write and read the same field order. A resize rebuilds the
 * grid and keeps the cells that still overlap.
 */
package com.syrorio.shelp.tech.video;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import utils.message.Message;

public class IFrame
{
	private int chunkSize;
	/**
	 * Indexed [xChunk][yChunk]; on each axis its size is the pixel size divided by chunkSize,
	 * rounded up.
	 */
	private int chunkIndices[][]; // stores the indices of the chunks into the
									// gz files
	
	private int widthPixels;
	private int heightPixels;
	private Rectangle viewedArea;

	public IFrame(int width, int height, int chunkSize)
	{
		// chunkSize has to be set before initChunkIndices runs, because the chunk counts divide by
		// it.
		this.chunkSize = chunkSize;
		initChunkIndices(width, height);
	}

	/**
	 * Reads the fields in the order toMessage appends them: width, height, the four viewed-area
	 * ints, chunkSize, the column count, then one int array per column.
	 */
	public IFrame(Message m)
	{
		widthPixels = m.getNextInt();
		heightPixels = m.getNextInt();
		viewedArea = new Rectangle(m.getNextInt(), m.getNextInt(),
				m.getNextInt(), m.getNextInt());
		chunkSize = m.getNextInt();
		int indices = m.getNextInt();
		chunkIndices = new int[indices][];
		for (int i = 0; i < chunkIndices.length; i++)
			chunkIndices[i] = m.getNextIntArray();
	}

	public void setScreenSize(int width, int height)
	{
		initChunkIndices(width, height);
	}
	
	public void setViewedSection(Rectangle viewedArea)
	{
		this.viewedArea = viewedArea;
	}
	
	public Rectangle getViewedSection()
	{
		return viewedArea;
	}

	public void setViewedSection(int x, int y, int w, int h)
	{
		setViewedSection(new Rectangle(x, y, w, h));
	}
	
	public Message toMessage()
	{
		Message message = new Message(VideoRecorder.MESSAGE_TYPE_IFRAME);
		message.append(widthPixels);
		message.append(heightPixels);
		// A null viewed area is sent as four zeros, so reading it back gives an empty rectangle at
		// the origin, not null.
		if (viewedArea != null)
		{
			message.append(viewedArea.x);
			message.append(viewedArea.y);
			message.append(viewedArea.width);
			message.append(viewedArea.height);
		}
		else
		{
			message.append(0);
			message.append(0);
			message.append(0);
			message.append(0);
		}
		message.append(chunkSize);
		message.append(chunkIndices.length);
		for (int x = 0; x < chunkIndices.length; x++)
		{
			message.append(chunkIndices[x]);
		}
		return message;
	}

	public ArrayList getAllIndices()
	{
		return getIndicesForRectangle(new Rectangle(0, 0, widthPixels,
				heightPixels));
	}

	public ArrayList getIndicesForRectangle(Rectangle r)
	{
		// Works on a copy so that clipping to the frame edge leaves the caller's rectangle
		// unchanged.
		Rectangle rect = (Rectangle) r.clone();
		if (rect.x + rect.width > widthPixels)
			rect.width = Math.max(0, widthPixels - rect.x);
		if (rect.y + rect.height > heightPixels)
			rect.height = Math.max(0, heightPixels - rect.y);

		int xChunkStart = rect.x / chunkSize;
		int yChunkStart = rect.y / chunkSize;
		// End chunks are inclusive, so when the far edge falls exactly on a chunk boundary the end
		// is stepped back by one. For example x=0, width=128 and chunkSize=64 give 128/64=2, which
		// lands on the edge, so only chunks 0 and 1 are used.
		int chunkXEnd = (rect.x + rect.width) / chunkSize;
		int chunkYEnd = (rect.y + rect.height) / chunkSize;
		if (chunkXEnd * chunkSize == rect.x + rect.width)
			chunkXEnd--;
		if (chunkYEnd * chunkSize == rect.y + rect.height)
			chunkYEnd--;

		ArrayList indicesList = new ArrayList();
		for (int x = xChunkStart; x <= chunkXEnd; x++)
			for (int y = yChunkStart; y <= chunkYEnd; y++)
				indicesList.add(new Integer(chunkIndices[x][y]));
		// Sorted ascending, with duplicates and -1 for unset chunks kept.
		Collections.sort(indicesList);
		return indicesList;
	}

	public void setIndexFor(int x, int y, int width, int height, int index)
	{
		int xChunkStart = x / chunkSize;
		int yChunkStart = y / chunkSize;
		int chunkXEnd = (x + width) / chunkSize;
		int chunkYEnd = (y + height) / chunkSize;
		if (chunkXEnd * chunkSize == x + width)
			chunkXEnd--;
		if (chunkYEnd * chunkSize == y + height)
			chunkYEnd--;

		// The loop bounds stop at the grid size, so an area reaching past the frame marks only the
		// chunks that exist.
		for (int xChunk = xChunkStart; xChunk <= chunkXEnd
				&& xChunk < getXChunkCount(); xChunk++)
		{
			for (int yChunk = yChunkStart; yChunk <= chunkYEnd
					&& yChunk < getYChunkCount(); yChunk++)
			{
				chunkIndices[xChunk][yChunk] = index;
			}
		}
	}
	
	/**
	 * Marks a 64x64 area at (0,64) in a 1024x768 frame of 64-pixel chunks, which sets only chunk
	 * [0][1] to 100. It then prints chunk [0][0], which is still -1.
	 */
	public static void main(String args[])
	{
		Random r = new Random();
		IFrame iFrame = new IFrame(1024,768,64);
		int x = 0;
		int y = 64;
		int w = 64;
		int h = 64;
		iFrame.setIndexFor(x, y, w, h, 100);
		System.out.println(iFrame.getIndexForChunk(0,0));
	}
	
	private void initChunkIndices(int width, int height)
	{
		// When the size is unchanged the existing grid is kept as it is.
		if (widthPixels == width && heightPixels == height)
			return;
		// expand out, keeping the existing indices that still fit
		widthPixels = width;
		heightPixels = height;
		int xChunks = getXChunkCount();
		int yChunks = getYChunkCount();
		int[][] newIndices = new int[xChunks][yChunks];
		for (int i = 0; i < newIndices.length; i++)
		{
			Arrays.fill(newIndices[i], -1);
		}
		if (chunkIndices != null)
		{
			// Copies the top-left overlap of the old and new grids. All columns have one length,
			// so the first column gives the row count.
			int minX = Math.min(newIndices.length, chunkIndices.length);
			int minY = 0;
			if (chunkIndices.length > 0)
				minY = Math.min(newIndices[0].length, chunkIndices[0].length);
			for (int i = 0; i < minX; i++)
			{
				System.arraycopy(chunkIndices[i], 0, newIndices[i], 0, minY);
			}
		}
		chunkIndices = newIndices;
	}

	private int getXChunkCount()
	{
		// Rounds up so that a partial chunk at the edge counts: 1000 pixels at 64 gives 15 full
		// chunks plus one partial, so 16.
		int xChunks = widthPixels / chunkSize;
		if (widthPixels > xChunks * chunkSize)
			xChunks++;
		return xChunks;
	}

	private int getYChunkCount()
	{
		int yChunks = heightPixels / chunkSize;
		if (heightPixels > yChunks * chunkSize)
			yChunks++;
		return yChunks;
	}

	public int getWidthPixels()
	{
		return widthPixels;
	}

	public int getHeightPixels()
	{
		return heightPixels;
	}


	public int getIndexForChunk(int i, int j)
	{
		return chunkIndices[i][j];
	}
}
