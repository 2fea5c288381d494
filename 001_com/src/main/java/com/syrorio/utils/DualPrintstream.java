/*
 * Copies text written to the streams returned by addOutputStream to every registered PrintStream,
 * one line at a time. Each returned stream is a ByteArrayInPrinter that pushes copies of written
 * bytes into its own MultiplexerByteInputStream. A RePrinter thread reads lines from that input.
 * Under LOCK, it prints each line unchanged to the through streams, and with a timestamp prefix to
 * the date streams. LOCK guards both stream lists and the shared SimpleDateFormat, which is not
 * thread-safe. Streams added later receive only lines read after they were added.
 */
package com.syrorio.utils;

import com.syrorio.utils.multiplex.MultiplexerByteInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DualPrintstream
{
	/**
	 * Held while the lists change and while a line is written out, so a line is never split across
	 * a registration.
	 */
	Object LOCK = new Object();
	
	/**
	 * ps gets each line unchanged; ds gets each line prefixed with a timestamp.
	 */
	ArrayList ps = new ArrayList();
	ArrayList ds = new ArrayList();
	ArrayList readers = new ArrayList();
	
	public OutputStream addOutputStream() {
		{
			MultiplexerByteInputStream bin = new MultiplexerByteInputStream();
			ByteArrayInPrinter printer = new ByteArrayInPrinter(bin);
			RePrinter reprinter = new RePrinter(new BufferedReader(new InputStreamReader(bin)));
			// Each call starts its own reader thread, which runs until its input ends or fails.
			reprinter.start();
			return printer;
		}
	}
	
	public void addDateStream(PrintStream pp)
	{
		synchronized(LOCK)
		{
			ds.add(pp);
			System.out.println("[DualPrintStream] added ds "+pp);
		}
	}
	public void addThroughStream(PrintStream pp)
	{
		synchronized(LOCK)
		{
			ps.add(pp);
			System.out.println("[DualPrintStream] added ts "+ps);
		}
	}

	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm:ss.SSS: ");
	
	public class RePrinter extends Thread
	{
		BufferedReader bread;
		public RePrinter(BufferedReader bread)
		{
			super("DualPrintStream-Reprinter");
			this.bread = bread;
		}
		public void run()
		{
			try
			{
				while(true)
				{
					String s = bread.readLine();
					// The time is taken after the line has been read, so it marks when the line
					// arrived, not when its bytes were written.
					Date date = new Date(System.currentTimeMillis());
					if(s==null)
					{
						break;
					}
					synchronized(LOCK)
					{
						String dates = sdf.format(date);
						for (int i = 0; i < ps.size(); i++)
						{
							PrintStream pp = (PrintStream)ps.get(i);
							pp.println(s);
							pp.flush();
						}
						for (int i = 0; i < ds.size(); i++)
						{
							PrintStream pp = (PrintStream)ds.get(i);
							pp.print(dates);
							pp.print(s);
							// Date streams always end lines with CRLF, while through streams use
							// println's platform separator.
							pp.print("\r\n");
							pp.flush();
						}
					}
				}
			}
			catch (IOException e)
			{
			}
			catch (Throwable e)
			{
			}
		}
	}
	
	class ByteArrayInPrinter extends OutputStream
	{
		MultiplexerByteInputStream bin;
		public ByteArrayInPrinter(MultiplexerByteInputStream bin)
		{
			this.bin = bin;
		}
		/**
		 * Close and flush do nothing here; bytes reach bin as soon as each write is called.
		 */
		public void close()
		{
		}

		public void flush()
		{
		}

		/**
		 * Like the ranged write, this passes a copy of the caller's array to bin.
		 */
		public void write(byte[] b)
		{
			bin.addData(b.clone());
		}

		public void write(byte[] b, int off, int len)
		{
			// Only the requested slice is copied, so bin never sees bytes outside off..off+len.
			byte[] dat = new byte[len];
			System.arraycopy(b, off, dat, 0, len);
			bin.addData(dat);
		}

		public void write(int b)
		{
			// Only the low eight bits of b are kept, as OutputStream.write(int) requires.
			bin.addData(new byte[]{(byte)b});
		}
		
	}
}
