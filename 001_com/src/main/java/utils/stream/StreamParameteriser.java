package utils.stream;

import java.util.Arrays;

/**
 * Writes values into a file as it is sent: each block passed on its way out is searched for the
 * placeholder bytes, and every whole occurrence is overwritten in place by the value, padded with
 * zero bytes to the placeholder's length.
 */
public class StreamParameteriser {

    final byte[] placeholder;
    final byte[] value;

    public StreamParameteriser(byte[] placeholder, byte[] value) {
        if (value.length > placeholder.length) {
            throw new IllegalArgumentException("Value longer than its placeholder");
        }
        this.placeholder = placeholder;
        this.value = Arrays.copyOf(value, placeholder.length);
    }

    public void nextBlockToBeTransferred(byte[] block, int off, int len) {
        int end = off + len - placeholder.length;
        for (int i = off; i <= end; i++) {
            int k = 0;
            while (k < placeholder.length && block[i + k] == placeholder[k]) {
                k++;
            }
            if (k == placeholder.length) {
                System.arraycopy(value, 0, block, i, value.length);
                i += placeholder.length - 1;
            }
        }
    }
}
