package com.elsanor;

/**
 * The message sent by the video processing task.
 */
public final class VideoMessage {
    public final int index;
    public final VerificationStatus status;
    public final String message;

    public VideoMessage(int index, VerificationStatus status, String message) {
        this.index = index;
        this.status = status;
        this.message = message;
    }
}
