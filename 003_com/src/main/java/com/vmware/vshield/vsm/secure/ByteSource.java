package com.vmware.vshield.vsm.secure;

/**
 * Interface for a random number source which generates 8-bit random numbers.
 *
 */
public interface ByteSource {
	int readByte() throws Exception;
}
