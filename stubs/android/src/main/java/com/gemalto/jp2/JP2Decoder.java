/*
 * Stand-in for the JPEG 2000 decoder (com.gemalto.jp2.JP2Decoder, native OpenJPEG): no JPEG 2000 decoder
 * runs here, so decode hands the bytes to BitmapFactory, which gives null for JPEG 2000.
 */
package com.gemalto.jp2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.InputStream;

public class JP2Decoder {
    private final InputStream input;

    public JP2Decoder(InputStream input) {
        this.input = input;
    }

    public Bitmap decode() {
        return input == null ? null : BitmapFactory.decodeStream(input);
    }
}
