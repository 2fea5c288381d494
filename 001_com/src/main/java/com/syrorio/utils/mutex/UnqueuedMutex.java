package com.syrorio.utils.mutex;

/** The lock object the multiplexers keep for each channel. */
public class UnqueuedMutex {
}
