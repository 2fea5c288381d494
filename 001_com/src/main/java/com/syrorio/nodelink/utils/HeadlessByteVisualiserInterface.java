package com.syrorio.nodelink.utils;

/**
 * Something that shows the bytes of a stream as they pass (ByteVisualiser draws them).
 */
public interface HeadlessByteVisualiserInterface {

	void write(byte b);
}
