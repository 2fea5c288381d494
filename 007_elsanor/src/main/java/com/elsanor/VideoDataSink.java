package com.elsanor;

/**
 * Consumes the data from the frames.
 */
public interface VideoDataSink {
    void setVideoData(byte[] data);

    void setSignature(byte[] data);

    void addFrame(byte[] data);

    void addFrameInfo(byte[] data);
}
