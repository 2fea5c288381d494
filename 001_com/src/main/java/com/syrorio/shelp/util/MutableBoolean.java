package com.syrorio.shelp.util;

/** A boolean that a callback can set for the code waiting on it. */
public class MutableBoolean {
	public boolean value;
}
