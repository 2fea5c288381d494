package com.syrorio.nodelink.utils;

/**
 * Marks a stream that must not block the Swing event thread; the streams only make one.
 */
public class EventThreadChecker {
}
