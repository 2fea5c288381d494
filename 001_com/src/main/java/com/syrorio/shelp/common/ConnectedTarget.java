package com.syrorio.shelp.common;

import com.syrorio.shelp.proxy.types.AbstractSession;

/** The session the technician's session UI is connected to (set when the session starts). */
public class ConnectedTarget {

	public static AbstractSession TARGET;
}
