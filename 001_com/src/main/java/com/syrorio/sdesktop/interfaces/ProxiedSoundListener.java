package com.syrorio.sdesktop.interfaces;

public interface ProxiedSoundListener
{
	public void soundBytes(byte[] dat);
}
