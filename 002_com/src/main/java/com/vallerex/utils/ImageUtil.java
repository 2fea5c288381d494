/*
 * Turns photo data into Android bitmaps and bitmaps into PNG bytes or Base64 text. Raw photo bytes
 * go through the native decoder into a 102×126 buffer of three bytes per pixel, which Bgr2Bitmap
 * lays out as pixels. Already encoded images go to BitmapFactory instead. Both paths end in
 * bmpClearBack when the Constant setting asks for the white background to be removed, and failures
 * come back as null or empty values.
 */
package com.vallerex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.vallerex.constants.Constant;
import com.vallerex.jni.NativeUtils;

import java.io.ByteArrayOutputStream;

/**
 * 头像解码类
 */

public class ImageUtil {
    /**
     * Rebuilds the byte from its two nibbles to give its unsigned value, 0–255; for 0xFF (-1) that
     * is 15*16 + 15 = 255.
     */
    public static int convertByteToInt(byte data) {
        int heightBit = (data >> 4) & 0x0F;
        int lowBit = 0x0F & data;
        return heightBit * 16 + lowBit;
    }

    public static Bitmap getBitmap(byte[] wltdata) {
        Bitmap bmp = null;

        try {
            byte[] bmpdata = new byte[102 * 126 * 3];
            byte wlt[] = new byte[1024];
            // Only the first 1024 bytes reach the native decoder; a shorter input throws here, and
            // the method returns null.
            System.arraycopy(wltdata, 0, wlt, 0, 1024);
            // Success is signalled only by a return value of 1.
            boolean wltfalg = NativeUtils.wltToBmp(wlt,bmpdata) == 1;
            if (wltfalg) {
                bmp = Bgr2Bitmap(bmpdata);
            } else {
                LogUtils.INSTANCE.i("readcard", "照片解码失败");
                bmp = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.INSTANCE.i("readcard", "照片解码异常" + ex.getMessage());
            return null;
        }
        return bmp;
    }

    public static Bitmap getBitmapNoDecode(byte[] bmpdata) {
        Bitmap bmp = null;

        try {
            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // A null input throws and is caught, so the method returns null.
            bmp = BitmapFactory.decodeByteArray(bmpdata, 0, bmpdata.length, options);
            if (Constant.INSTANCE.isDelIdCardPhotoWhiteBg()) {
                bmp = bmpClearBack(bmp);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.INSTANCE.i("readcard", "服务器照片解码异常" + ex.getMessage());
            return null;
        }
        return bmp;
    }

    public static Bitmap Bgr2Bitmap(byte[] data) {
        int colour = 0;
        int i = 0;
        int width = 102;
        int height = 126;
        int j = 0;
        Bitmap mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        width--;
        // Walks the buffer backwards one three-byte group at a time, so the last group lands at
        // (101, 0) and the data's last row becomes the top row. The byte at i-2 goes to the red
        // channel and the byte at i to blue.
        for (i = data.length - 1; i >= 2; i -= 3) {
            int r = data[i];
            int g = data[i - 1];
            int b = data[i - 2];
            colour = ((b << 16) & 0x00ff0000) + ((g << 8) & 0x0000ff00)
                    + (r & 0x000000ff);
            int temp = width--;
            // Writes at the current column, then moves one column left; once column 0 is done, the
            // row advances and the column resets to 101.
            mBitmap.setPixel(temp, j, colour);

            if (width < 0) {
                j++;
                width = 101;
            }
        }
        if (Constant.INSTANCE.isDelIdCardPhotoWhiteBg()) {
            mBitmap = bmpClearBack(mBitmap);
        }
        return mBitmap;
    }

    /**
     * 图片处理背景透明，去掉白色的背景
     */
    public static Bitmap bmpClearBack(Bitmap bm) {
        int picw = bm.getWidth();
        int pich = bm.getHeight();
        int[] pix = new int[picw * pich];
        bm.getPixels(pix, 0, picw, 0, 0, picw, pich);
        for (int y = 0; y < pich; y++) {
            for (int x = 0; x < picw; x++) {
                int index = y * picw + x;
                int a = Color.alpha(pix[index]);//透明度
                int r = Color.red(pix[index]);//红色
                int g = Color.green(pix[index]);//绿色
                int b = Color.blue(pix[index]);//蓝色
                // Example: (250, 245, 241) becomes transparent, while (241, 241, 240) stays,
                // because every channel must exceed 240.
                if (r > 240 && g > 240 && b > 240) {//接近白色的地方，透明度大幅度下降
                    pix[index] = 0x00FFFFFF;//将该像素点变为完全透明的白色
                }

            }

        }
        // A new ARGB_4444 bitmap keeps the zero alpha of cleared pixels; the input bitmap is left
        // unchanged.
        return Bitmap.createBitmap(pix, 0, picw, picw, pich, Bitmap.Config.ARGB_4444);
    }

    public static String bitmap2Base64String(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // PNG is lossless, so the quality value has no effect; NO_WRAP keeps the Base64
                // text on one line.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] b = baos.toByteArray();
                return Base64.encodeToString(b, Base64.NO_WRAP);
            } catch (Exception e) {
            }
        }
        return "";
    }

    public static byte[] bitmap2Bytes(Bitmap bitmap, int quantity) {
        if (bitmap != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // quantity is passed as the compression quality, which PNG ignores; a null bitmap
                // or a failed compress gives an empty array.
                bitmap.compress(Bitmap.CompressFormat.PNG, quantity, baos);
                byte[] b = baos.toByteArray();

                return b;
            } catch (Exception e) {
            }
        }
        return new byte[]{};
    }

}
