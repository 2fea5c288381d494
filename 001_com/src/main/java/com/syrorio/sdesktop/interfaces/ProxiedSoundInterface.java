package com.syrorio.sdesktop.interfaces;

/**
 * A sound channel: sound bytes go out with sendSoundBytes, and incoming ones go to the listeners.
 */
public interface ProxiedSoundInterface
{
	public void addSoundListener(ProxiedSoundListener listener);

	public void sendSoundBytes(byte[] dat);

	public void sendSoundBytes(byte[] dat, int offset, int length);
}
