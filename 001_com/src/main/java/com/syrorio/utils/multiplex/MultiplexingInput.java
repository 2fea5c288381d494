package com.syrorio.utils.multiplex;

import java.io.InputStream;

/** The receiving end of numbered channels carried over one stream. */
public interface MultiplexingInput {

    InputStream getInputStream(short channel, String name);
}
