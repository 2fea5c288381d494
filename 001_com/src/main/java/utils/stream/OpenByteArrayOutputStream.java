package utils.stream;

/** The same stream as NodeLink's OpenByteArrayOutputStream (its buffer readable in place), under this package's name. */
public class OpenByteArrayOutputStream extends com.syrorio.nodelink.utils.OpenByteArrayOutputStream {
}
