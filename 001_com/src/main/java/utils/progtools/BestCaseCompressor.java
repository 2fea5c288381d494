/*
 * Produces a block tagged by one leading byte that holds either gzip output or the raw input,
 * whichever is not larger: tag 9 means gzip and tag 8 means raw bytes. decompress reads the tag to
 * undo the encoding. On IOException either method prints the stack trace and returns null.
 */
package utils.progtools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class BestCaseCompressor
{
    public static boolean DEBUG = false;
    
    public static byte[] compress(byte[] dat)
    {
        return compress(dat, 0, dat.length);
    }
    public static byte[] compress(byte[] dat, int off, int len)
    {
        try
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            
            int blen;
            // The tag is written before gzip runs, so the measured gzip size includes it.
            bout.write(9);
            
            // Inputs of 23 bytes or fewer skip gzip: blen becomes len+1, which always exceeds len
            // and forces the raw branch. For example, 10 bytes give an 11-byte output (tag 8 plus
            // the data).
            if (len <= 23)
            {
                blen = len+1;
            }
            else
            {
                GZIPOutputStream gout = new GZIPOutputStream(bout);
                gout.write(dat, off, len);
                gout.close();
                
                blen = bout.size();
            }
            
            // Gzip is kept only if the tag plus the compressed data is no longer than the input.
            // Otherwise the buffer is cleared and rebuilt raw, so the output never exceeds len+1
            // bytes.
            if (blen > len)
            {
                bout.reset();
                
                bout.write(8);
                bout.write(dat, off, len);
                
                if (DEBUG) System.out.println("[BestCaseCompressor] wrote uncompressed to " + bout.size());
            }
            else
            {
                if (DEBUG) System.out.println("[BestCaseCompressor] wrote compressed to " + bout.size());
            }
            
            return bout.toByteArray();
        }
        catch (IOException x)
        {
            x.printStackTrace();
            return null;
        }
    }
    public static byte[] decompress(byte[] dat)
    {
        try
        {
            // Tag 8: return a copy of everything after the tag byte.
            if (dat[0] == 8)
            {
                byte[] tmp = new byte[dat.length-1];
                System.arraycopy(dat, 1, tmp, 0, dat.length-1);
                if (DEBUG) System.out.println("[BestCaseCompressor] returned uncompressed " + tmp.length);
                return tmp;
            }
            else if (dat[0] == 9)
            {
                ByteArrayInputStream bin = new ByteArrayInputStream(dat, 1, dat.length-1);
                GZIPInputStream gin = new GZIPInputStream(bin);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();

                // Reads in chunks of 50000 bytes until read returns -1, skipping zero-length
                // reads.
                byte[] buf = new byte[50000];
                int n = 0;
                try
                {
                    while (n != -1)
                    {
                        n = gin.read(buf);
                        if (n > 0)
                            bout.write(buf, 0, n);
                    }
                }
                finally
                {
                    gin.close();
                }
                
                byte[] ret = bout.toByteArray();
                if (DEBUG) System.out.println("[BestCaseCompressor] returned decompressed " + ret.length);
                return ret;
            }
            else
            {
                // Any other tag is reported as invalid data and leads to null through the catch
                // below.
                throw new IOException("Invalid data");
            }
        }
        catch (IOException x)
        {
            x.printStackTrace();
            return null;
        }
    }
    
    /**
     * Round-trips zero-filled arrays of 0 to 99 bytes and of 100000 bytes, printing each
     * re-compressed length.
     */
    public static void main(String[] args) throws Exception
    {
        for (int i = 0; i < 100; i++)
        {
            byte[] test = new byte[i];
            
            System.out.println(compress(decompress(compress(test))).length);
        }
        
        byte[] test = new byte[100000];
        System.out.println(compress(decompress(compress(test))).length);
    }
}
