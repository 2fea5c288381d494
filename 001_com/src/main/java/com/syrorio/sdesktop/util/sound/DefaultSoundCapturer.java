package com.syrorio.sdesktop.util.sound;

import com.syrorio.sdesktop.interfaces.ProxiedSoundInterface;
import com.syrorio.sdesktop.interfaces.ProxiedSoundListener;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Joins a sound channel to this machine's audio: what the default input records is sent through
 * the channel, and what comes in from it is played on the default output. Both use 8 kHz, 16 bit,
 * mono PCM. Without an input or output device that half logs why and stays off.
 */
public class DefaultSoundCapturer extends Thread implements ProxiedSoundListener
{
	static final AudioFormat FORMAT = new AudioFormat(8000f, 16, 1, true, false);

	private final ProxiedSoundInterface channel;
	private SourceDataLine speaker;

	public DefaultSoundCapturer(ProxiedSoundInterface channel) {
		super("DefaultSoundCapturer");
		setDaemon(true);
		this.channel = channel;
		try {
			speaker = AudioSystem.getSourceDataLine(FORMAT);
			speaker.open(FORMAT);
			speaker.start();
			channel.addSoundListener(this);
		} catch (Exception x) {
			System.out.println("[DefaultSoundCapturer] No sound output: " + x);
		}
		start();
	}

	public void soundBytes(byte[] dat) {
		speaker.write(dat, 0, dat.length - dat.length % FORMAT.getFrameSize());
	}

	public void run() {
		try {
			TargetDataLine mic = AudioSystem.getTargetDataLine(FORMAT);
			mic.open(FORMAT);
			mic.start();
			byte[] buf = new byte[1600]; // 100 ms
			while (true) {
				int n = mic.read(buf, 0, buf.length);
				if (n > 0) channel.sendSoundBytes(buf, 0, n);
			}
		} catch (Exception x) {
			System.out.println("[DefaultSoundCapturer] No sound input: " + x);
		}
	}
}
