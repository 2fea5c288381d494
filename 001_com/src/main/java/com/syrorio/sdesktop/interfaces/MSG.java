package com.syrorio.sdesktop.interfaces;

/**
 * Message types that both ends of a session name as constants rather than literals. Each one lies
 * in its channel's range (0x4xxxx clipboard, 0x7xxxx file transfer) on a code no literal uses.
 */
public interface MSG
{
	/** Clipboard text, gzipped, at index 0. */
	public static final int CLIP_PUTSTRING = 262146;
	/** Asks the other end for its clipboard text; answered with CLIP_PUTSTRING. */
	public static final int CLIP_GETSTRING = 262150;
	/** Starts a run of clipboard files (262147 file, 262148 data, 262149 end); index 0 is the target folder. */
	public static final int CLIP_PACKETS_START = 262152;
	/** The remote base folder of a file transfer, at index 0. */
	public static final int FTP_BASEDIR = 458756;
	/** Ends the data of one transferred file. */
	public static final int FTP_FILEEND = 458760;
}
