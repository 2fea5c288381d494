/*
 * Sends one APDU command and returns the response bytes, bounded by a timeout.
 */
package com.vallerex.talvadex.interfaces;

public interface SendAPDUCallback {
    byte[] sendAPDUWithReturn(byte[] apdu, long timeout);
}
