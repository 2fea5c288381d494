/*
 * A mutable holder whose public closed flag lets code sharing one instance signal closure.
 */
package com.syrorio.nodelink;

public class CloseSignal {
	public boolean closed = false;
}
