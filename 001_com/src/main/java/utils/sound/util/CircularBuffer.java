package utils.sound.util;

import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import utils.progtools.buffers.CircularByteBuffer;

/**
 * A ring of PCM audio bytes: what is written into it (for example what goes to the speaker) is read
 * back as an AudioInputStream, whose reads wait for data.
 */
public class CircularBuffer
{
	private final AudioFormat format;
	private final CircularByteBuffer buffer;

	public CircularBuffer(AudioFormat format, int capacity)
	{
		this.format = format;
		this.buffer = new CircularByteBuffer(capacity);
	}

	public void write(byte[] b, int off, int len)
	{
		for (int i = off; i < off + len; i++)
			buffer.add(b[i]);
	}

	public AudioInputStream getSpeakerAIS()
	{
		InputStream in = new InputStream() {
			public int read() {
				return buffer.get() & 0xFF;
			}
		};
		return new AudioInputStream(in, format, AudioSystem.NOT_SPECIFIED);
	}
}
