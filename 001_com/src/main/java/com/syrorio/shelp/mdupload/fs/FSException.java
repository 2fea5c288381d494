package com.syrorio.shelp.mdupload.fs;

import java.io.IOException;

// Remote FileSystem Exception
public class FSException extends IOException {

}
