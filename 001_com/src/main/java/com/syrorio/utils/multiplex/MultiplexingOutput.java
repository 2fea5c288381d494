package com.syrorio.utils.multiplex;

import java.io.OutputStream;

/** The sending end of numbered channels carried over one stream. */
public interface MultiplexingOutput {

    OutputStream getOutputStream(short channel);
}
