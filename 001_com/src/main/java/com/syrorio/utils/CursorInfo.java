package com.syrorio.utils;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import utils.message.Message;

/**
 * A remote mouse cursor: its signature, size, hot spot and ARGB pixels (4 bytes each, big-endian,
 * row by row). A cursor sent again is sent by signature alone, with no data and dataLength 0; the
 * receiver takes it from its CursorInfoCache.
 */
public class CursorInfo {

    public long signature;
    public int width;
    public int height;
    public int hotX;
    public int hotY;
    public int dataLength;
    public byte[] data;

    public static CursorInfo fromMessage(Message m) {
        CursorInfo c = new CursorInfo();
        c.signature = m.getNextLong();
        c.width = m.getNextInt();
        c.height = m.getNextInt();
        c.hotX = m.getNextInt();
        c.hotY = m.getNextInt();
        c.dataLength = m.getNextInt();
        if (m.hasNext()) {
            c.data = m.getNextByteArray();
        }
        return c;
    }

    public Message toMessage() {
        Message m = new Message();
        m.append(signature);
        m.append(width);
        m.append(height);
        m.append(hotX);
        m.append(hotY);
        m.append(dataLength);
        if (data != null) {
            m.append(data);
        }
        return m;
    }

    /** The cursor as an ARGB image (backed by an int raster). */
    public BufferedImage getImage() {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] argb = new int[width * height];
        ByteBuffer.wrap(data, 0, dataLength).asIntBuffer().get(argb);
        img.setRGB(0, 0, width, height, argb, 0, width);
        return img;
    }

    public String toString() {
        return "CursorInfo(" + signature + ", " + width + "x" + height + ", hot " + hotX + "," + hotY + ")";
    }

    /** The most recent cursors, by signature. */
    public static class CursorInfoCache {

        final Map<Long, CursorInfo> cache = new LinkedHashMap<Long, CursorInfo>(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<Long, CursorInfo> eldest) {
                return size() > 64;
            }
        };

        public synchronized void addToCache(CursorInfo c) {
            cache.put(c.signature, c);
        }

        public synchronized Object getFromCache(long signature) {
            return cache.get(signature);
        }
    }
}
