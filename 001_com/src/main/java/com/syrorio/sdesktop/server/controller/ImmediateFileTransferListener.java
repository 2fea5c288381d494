package com.syrorio.sdesktop.server.controller;

/**
 * Receives a fetched file as it arrives instead of having it written to disc.
 */
public interface ImmediateFileTransferListener
{
	public void setFileLength(long len);

	public void fileDataReceived(byte[] dat);

	public void finished();
}
