/*
 * Computes 32-byte SM3 digests with Bouncy Castle's SM3Digest, over a byte array, over a String,
 * or over a whole file, and returns raw bytes or a hex string made by BytesUtils.bytesToHexString.
 * Despite the "Md5" in two method names, both file routines compute SM3. getMd5ByFile streams the
 * file in 1024-byte chunks. getMd5ByFileNio maps the file read-only and passes the bytes to the
 * byte-array overload. Both file routines return an empty string when the path is not a regular
 * file or when any exception occurs.
 */
package com.vallerex.encryption.sm3;

import com.vallerex.utils.BytesUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3算法加密
 */
public class SM3Util {
    /**
     * 加密
     * @param bytes 需加密bytes
     * @return 加密后bytes
     */
    public static byte[] encryptInner(byte[] bytes){
        // SM3 always yields 32 bytes, so a fixed-size output buffer is enough for doFinal.
        byte[] result = new byte[32];
        SM3Digest sm3 = new SM3Digest();
        sm3.update(bytes,0, bytes.length);
        sm3.doFinal(result, 0);
        return result;
    }

    /**
     * 加密
     * @param str 需加密String
     * @return 加密后String
     */
    public static String encryptInner(String str){
        SM3Digest sm3 = new SM3Digest();
        // getBytes() uses the platform default charset, so the same text can hash differently on
        // platforms whose default charsets differ.
        byte[] bytes = str.getBytes();
        sm3.update(bytes,0, bytes.length);
        byte[] result = new byte[32];
        sm3.doFinal(result, 0);
        return BytesUtils.bytesToHexString(result);
    }

    /**
     * 获取文件SM3摘要
     * @param file 原文件
     * @return 摘要的十六进制字符串
     */
    public static String getMd5ByFile(File file) {
        String value;
        FileInputStream in = null;
        // Directories and missing paths return "", the same value an exception produces, so
        // callers cannot tell the two apart.
        if(!file.isFile())
            return "";
        try {
            byte[] buffer = new byte[1024];
            int len;
            SM3Digest md5 = new SM3Digest();
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                // Only the len bytes actually read are fed to the digest, so the shorter final
                // chunk does not pull in stale bytes left in the buffer from the previous read.
                md5.update(buffer, 0, len);
            }
            in.close();
            byte[] digest = new byte[32];
            md5.doFinal(digest,0);
            value = BytesUtils.bytesToHexString(digest);
        } catch (Exception e) {
            e.printStackTrace();
            value = "";
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }

    public static String getMd5ByFileNio(File file) {
        String value = "";
        FileInputStream in = null;
        if(!file.isFile())
            return value;
        try {
            in = new FileInputStream(file);
            // The mapping covers 0 to file.length(), so the whole file is hashed in one call and
            // held in memory as the copied array.
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            // 映射缓冲区没有底层数组，需复制出内容
            byte[] data = new byte[byteBuffer.remaining()];
            byteBuffer.get(data);
            // Reusing the byte-array overload gives the same hex result as getMd5ByFile for
            // identical file content.
            value = BytesUtils.bytesToHexString(encryptInner(data));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the stream whether the mapping succeeded or threw.
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }
}
