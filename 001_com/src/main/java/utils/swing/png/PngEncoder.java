/*
 * Builds a complete PNG file in memory from raw 8-bit RGB or RGBA pixel bytes. encode writes the
 * signature, an IHDR chunk, one IDAT chunk holding the zlib-deflated scanlines, and an IEND chunk,
 * all through the inner CrcOutputStream. That stream keeps both the output bytes and a running
 * CRC32, which each chunk resets after writing its length field. The output stream, the compressed
 * buffer and the Deflater are instance fields that every call resets and reuses, so one instance
 * handles one encode at a time. main captures the screen, times repeated encodes and compares the
 * result byte by byte with an ImageIO file.
 */
package utils.swing.png;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import utils.stream.GZIPer;
import utils.stream.OpenByteArrayOutputStream;

//see class main method for example impl

public class PngEncoder
{
	static final boolean DEBUG=false;

	HashMap testMap = new HashMap();

	/**
	 * Stores every written byte in bout and feeds the same byte to crc, so a chunk's CRC comes out
	 * of the writes themselves; callers choose which bytes count by when they call resetCrc.
	 */
	class CrcOutputStream extends OutputStream
	{
		OpenByteArrayOutputStream bout = new OpenByteArrayOutputStream();
		CRC32 crc = new CRC32();

		/**
		 * sequence of pngTypes is: length,type,{data},crc
		 */
		public void resetCrc()
		{
			crc.reset();
		}

		public void write(int b) throws java.io.IOException
		{
			bout.write(b);
			crc.update(b);
		}

		public byte[] getByteArray()
		{
			return bout.getByteArray();
		}

		public byte[] toByteArray()
		{
			return bout.toByteArray();
		}

		public void reset()
		{
			bout.reset();
			crc.reset();
		}

		public void writePngLen(int len)throws IOException
		{
			writeInt(len);
		}

		public void writePngCrc()throws IOException
		{
			// getValue returns the 32-bit CRC in a long; the int cast keeps those 32 bits and
			// writeInt emits them most significant byte first.
			writeInt((int)crc.getValue());
		}

		public void writePngType(int c0,int c1,int c2,int c3)throws IOException
		{
			write(c0);write(c1);write(c2);write(c3);
		}

		/**
		 * Writes n big-endian, as PNG lengths, sizes and CRCs need; for example 13 gives the bytes
		 * 0,0,0,13.
		 */
		public void writeInt(int n)throws IOException
		{
			write((byte)(n>>>24));
			write((byte)(n>>>16));
			write((byte)(n>>>8));
			write((byte)(n));
		}

		public void stickTestMarker(String marker)
		{
		}
	}

	CrcOutputStream out = new CrcOutputStream();
	OpenByteArrayOutputStream zipped = new OpenByteArrayOutputStream();

	/**
	 * Compression level 7 with nowrap false, so the output carries the zlib header and checksum
	 * that PNG image data uses; it is reset before each use.
	 */
	Deflater deflater = new Deflater(7,false);

	public PngEncoder(){super();}
	
	private Rectangle requestedArea;

	/**
	 * Start of the interval measured by time(); set at construction and moved forward on each
	 * call.
	 */
	double time=System.currentTimeMillis();
	
	public void time(String mark)
	{
		double d = System.currentTimeMillis();
		System.out.println(mark+": "+(d-time));
		time=d;
	}

	public byte[] encode(int width,int height,byte[] rgb)
	{
		return encode(width,height,rgb,false);
	}
	
	/**
	 * Returns the whole PNG as a new array, or null if an IOException is caught. rgb must hold
	 * width*height*3 bytes, or width*height*4 when includeAlpha is set, row after row with no
	 * padding; a shorter array makes the row copy throw.
	 */
	public byte[] encode(int width,int height,byte[] rgb,boolean includeAlpha)
	{
		int xoffset=0,yoffset=0,targetWidth=width,targetHeight=height;
		try
		{
			// Clears the bytes and CRC left from the previous call, since out is shared by every
			// call on this instance.
			out.reset();
			//write png headers
			out.write(0x89);
			out.write(0x50);
			out.write(0x4E);
			out.write(0x47);
			out.write(0x0D);
			out.write(0x0A);
			out.write(0x1A);
			out.write(0x0A);

			{
				//write IHDR chunk
				out.writePngLen(13);
				// The CRC starts after the length field and covers only the type and data bytes,
				// so every chunk writes its length first and resets here.
				out.resetCrc();
				//write type name bytes
				out.writePngType(0x49,0x48,0x44,0x52);

				out.writeInt(targetWidth);//4
				out.writeInt(targetHeight);//8
				// Bit depth 8 per channel; colour type 2 is RGB and 6 is RGB with alpha, then
				// compression, filter and interlace method are all 0.
				out.write(8);//9
				if(!includeAlpha)out.write(2);//10
				else out.write(6);//10
				out.write(0);//11
				out.write(0);//12
				out.write(0);//13
				out.writePngCrc();
			}

			{
				// Both the buffer and the deflater keep state from earlier calls and must be reset
				// before the new image is compressed.
				zipped.reset();
				deflater.reset();
				DeflaterOutputStream dout = new DeflaterOutputStream(zipped,deflater);
				if(!includeAlpha)
				{
					int width3=width*3;
					int targetWidth3=targetWidth*3;
					// Each scanline starts with filter byte 0, so rows are stored unchanged; with
					// width 100, row 2 starts at 2*300=600 and copies 300 bytes.
					for(int h=yoffset;h<yoffset+targetHeight;h++)
					{
						dout.write(0);//filteringtype
						dout.write(rgb,h*width3+xoffset*3,targetWidth3);
					}
				}
				else
				{
					int width4=width*4;
					int targetWidth4=targetWidth*4;
					for(int h=yoffset;h<yoffset+targetHeight;h++)
					{
						dout.write(0);//filteringtype
						dout.write(rgb,h*width4+xoffset*4,targetWidth4);
					}
				}
				// finish pushes the remaining deflated bytes and the zlib trailer into zipped
				// before its size is read.
				dout.finish();				
				dout.close();
			}

			{
				//write IDAT
				int zsize = zipped.size();
				// All compressed data goes into a single IDAT, and only the first zsize bytes of
				// the buffer are written.
				out.writePngLen(zsize);
				out.resetCrc();
				out.writePngType(0x49,0x44,0x41,0x54);
				out.write(zipped.getByteArray(),0,zsize);
				out.writePngCrc();
				//write IEND
				out.writePngLen(0);
				out.resetCrc();
				out.writePngType(0x49,0x45,0x4E,0x44);
				out.writePngCrc();
			}

			return out.toByteArray();

		}
		catch(IOException xx)
		{
			xx.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Rounds an unsigned byte down to a multiple of bits, leaving fewer distinct values; for
	 * example 199 with bits 32 becomes 199-7=192.
	 */
	private static byte modSlow(int bits,byte dat)
	{
		int tmp=(0xff&dat);
		tmp-=tmp%bits;
		dat=(byte)(0xff&tmp);
		return dat;
	}

	/**
	 * Captures a 128x128 screen area, packs its top-left 100x100 pixels as RGB bytes and quantises
	 * them, then encodes them repeatedly for about five seconds before writing and comparing
	 * files.
	 */
	public static void main(String args[]) throws Exception
	{
		int MODBITS=16;
		Robot r = new Robot();
		BufferedImage bimg = r.createScreenCapture(new Rectangle(0,0,128,128));

		int blocks = 
			(193-6);
		System.out.println(blocks+" blocks in a decent sized monitor (1920x1600)");
		
		PngEncoder enc = new PngEncoder();

		int []ints = new int[100*100];
		bimg.getRGB(0,0,100,100,ints,0,100);
		byte rgbs[] = new byte[ints.length*3];
		int index=0;
		// getRGB yields packed ARGB ints; the shifts keep red, green and blue and drop alpha.
		for(int i=0;i<ints.length;i++)
		{
			rgbs[index++]=(byte)(ints[i]>>>16);
			rgbs[index++]=(byte)(ints[i]>>>8);
			rgbs[index++]=(byte)(ints[i]);
		}
		for(int i=0;i<rgbs.length;i++)
		{
			rgbs[i]=modSlow(32,rgbs[i]);
		}
		byte data[] = null;

		int N=0;
		long t = System.currentTimeMillis()+5000;
		// Runs batches of ten encodes until five seconds have passed, so N counts every encode in
		// that time.
		while(System.currentTimeMillis()<t)
		{
			for(int i=0;i<10;i++)
			{
				data=enc.encode(100,100,rgbs);
				N++;
			}
		}
		System.out.println(N+" per second, final size went from "+rgbs.length+" to "+data.length+" vs GZIP "+GZIPer.compress(rgbs,1.0).length);

		data = enc.encode(100,100,rgbs);
		
		FileOutputStream fout = new FileOutputStream("test.png");
		fout.write(data);
		fout.close();
		
		// The reference file is written from the full captured image by ImageIO.
		ImageIO.write(bimg,"PNG",new File("test_imageio.png"));

		FileInputStream finA = new FileInputStream("test.png");
		FileInputStream finJ = new FileInputStream("test_imageio.png");
		System.out.println("Comparing...");
		boolean fail=false;
		int X=10;
		// Prints both files byte by byte and stops when both streams return -1, or after ten pairs
		// counted from the first difference; a file that ends early reads -1, which counts as a
		// difference.
		for(int N1=0;;N1++)
		{
			int A = finA.read();
			int J = finJ.read();

			{
				// testMap may hold a label for a byte index, printed before that byte.
				String info = (String)enc.testMap.get(new Integer(N1));
				if(info!=null)System.out.println(" --- "+info+" --- ");
			}

			System.out.print("SH = "+A);
			if(A<10)System.out.print(" ");
			if(A<100)System.out.print(" ");
			System.out.println("  JAVA = "+J);
			if(A!=J)
			{
				System.out.println("DIFFERENCE AT INDEX "+N1);
				fail=true;
			}
			if(fail && (--X)==0) break;
			if(A==-1 && J==-1) break;
		}
		finA.close();
		finJ.close();
	}

}
