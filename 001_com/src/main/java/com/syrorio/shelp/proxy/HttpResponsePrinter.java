package com.syrorio.shelp.proxy;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the body of an HTTP response of a known length straight to the connection. */
public interface HttpResponsePrinter {

	int getLength();

	void writeData(OutputStream out) throws IOException;
}
