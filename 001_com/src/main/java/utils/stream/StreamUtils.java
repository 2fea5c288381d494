package utils.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The stream helpers of com.syrorio.utils.StreamUtils (same byte form), plus double arrays and
 * whole-stream text in the platform and ASCII encodings.
 */
public class StreamUtils extends com.syrorio.utils.StreamUtils {

    public static String readAllAsString(InputStream in) throws IOException {
        return new String(readAll(in));
    }

    public static String readAllAsStringASCII(InputStream in) throws IOException {
        return new String(readAll(in), StandardCharsets.US_ASCII);
    }

    /** Fills the array with as many doubles as it holds. */
    public static void readDoubleArray(InputStream in, double[] dat) throws IOException {
        for (int i = 0; i < dat.length; i++) {
            dat[i] = readDouble(in);
        }
    }

    /** Writes each double, with no length: the reader knows the size. */
    public static void writeDoubleArray(OutputStream out, double[] dat) throws IOException {
        for (double d : dat) {
            writeDouble(out, d);
        }
    }
}
