package com.syrorio.utils.sound;

import javax.sound.sampled.AudioFormat;

/** A whole sound held in memory: its PCM bytes and their format. */
public class SampledSound
{
	public AudioFormat format;
	public byte[] data;

	public SampledSound(AudioFormat format, byte[] data)
	{
		this.format = format;
		this.data = data;
	}
}
