package com.syrorio.nodelink.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;

/**
 * Output stream that can be written at either its end or its beginning.
 */
public class DEBOS extends OutputStream
{ 
	OpenByteArrayOutputStream condenser = new OpenByteArrayOutputStream();
	OpenByteArrayOutputStream start = new OpenByteArrayOutputStream();
	OpenByteArrayOutputStream end = new OpenByteArrayOutputStream();
	
	boolean toend = true;
	
	public void reset()
	{
		toend = true;
		condenser.reset();
		start.reset();
		end.reset();
	}
	
	public int size()
	{
		return condenser.size() + start.size() + end.size();
	}
	
	
	public void chopBytesFromEnd(int n)
	{
		end.setSize(end.size() - n);
	}
	
	public void chopBytesFromStart(int n)
	{
		// A pending beginning block leads the output, so its first bytes are cut.
		// Otherwise cutting start's tail removes the output's leading bytes.
		if (condenser.size() > 0)
		{
			byte[] data = condenser.getByteArray();
			System.arraycopy(data, n, data, 0, condenser.size() - n);
			condenser.setSize(condenser.size() - n);
		}
		else
		{
			start.setSize(start.size() - n);
		}
		
	}
	
	public void writeToEnd()
	{
		toend = true;
		
	}
	
	/**
	 * Folds the previous beginning block into start first, so each new block lands ahead of all
	 * earlier ones.
	 */
	public void writeToBeginning()
	{
		condenseOntoStart();
		toend = false;
		
	}
	@Override
	public void write(int b) throws IOException
	{
		if (toend)
		{
			end.write(b);
		}
		else
		{
			condenser.write(b);
		}
		
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		if (toend)
		{
			end.write(b, off, len);			
		}
		else
		{
			condenser.write(b, off, len);			
		}
		
	}
	
	// start holds its bytes in reverse order, so the condensed block is reversed before appending
	private void condenseOntoStart()
	{
		if (condenser.size() > 0)
		{
			byte[] data = condenser.getByteArray();
			int len = condenser.size();
			
			condenser.reset();
			
			int lenm1 = len - 1;
			int len2 = len / 2;
			
			for(int i=0;i<len2;i++)
			{
				byte swap = data[i];
				data[i] = data[lenm1-i];
				data[lenm1-i] = swap;
			}
			
			start.write(data, 0, len);
			
		}		
	}
	
	public byte[] toByteArray()
	{
		condenseOntoStart();
		
		
		byte[] fin = new byte[start.size()+end.size()];

		int N = 0;
		
		byte[] data = start.getByteArray();
		
		int len = start.size();
		
		// start is stored reversed, so reading it backwards restores output order. Example: blocks
		// "AB" then "CD" written to the beginning are stored as "BADC" and read out as "CDAB".
		for(int i=len-1;i >= 0; i--)
		{
			fin[N++] = data[i];
		}
		
		byte[] data1 = end.getByteArray();
		int len1 = end.size();

		System.arraycopy(data1, 0, fin, N, len1);
		
		return fin;
	}
	
	public static void main(String[] args) throws Exception
	{
		// test insert into start and end and see if array copy works
		byte[] rand = new byte[1000];
		Random r = new Random();
		
		r.nextBytes(rand);
		
		// The second half goes to the beginning first, then the first half, so the result should
		// equal rand unchanged.
		DEBOS exp = new DEBOS();
		exp.writeToBeginning();
		exp.write(rand,500,500);
		
		exp.writeToBeginning();
		exp.write(rand,0,500);
		
		exp.writeToEnd();
		
		
		byte[] result = exp.toByteArray();
		
		if (!Arrays.equals(rand, result))
		{
			System.out.println("FAIL!");
		}
		else
		{
			System.out.println("All OK :)");
		}
	}
	
}
