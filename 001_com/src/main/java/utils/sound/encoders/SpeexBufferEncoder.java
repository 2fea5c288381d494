/*
 * Runs a daemon thread that reads PCM bytes from an AudioInputStream and feeds them to a
 * SpeexEncoder. The stream is either given directly or taken from a CircularBuffer's speaker
 * stream, and the encoder is set up from its sample rate and channel count. Each encoded frame is
 * written to the output stream. The caller must call start(), and the output stream is not closed
 * here.
 */
package utils.sound.encoders;

import java.io.OutputStream;

import javax.sound.sampled.AudioInputStream;

import org.xiph.speex.SpeexEncoder;

import utils.sound.util.CircularBuffer;

/**
 * Encodes the audio from a CircularBuffer or AudioInputStream to an OutputStream as a SPEEX stream in a background thread.
 * Use die() to stop recording.
 */
public class SpeexBufferEncoder extends Thread {
	private OutputStream outputStream;
	private AudioInputStream pcmInputStream;
	private int quality;
	private int bufferSize;
	private volatile boolean die = false;
	
	/** quality [1..10], bufferSize e.g. 1024 */
	public SpeexBufferEncoder(CircularBuffer buffer, OutputStream outputStream, int quality, int bufferSize) {
		super("SpeexBufferEncoder");
		this.pcmInputStream = buffer.getSpeakerAIS();
		this.outputStream = outputStream;
		this.quality = quality;
		this.bufferSize = bufferSize;
		setDaemon(true);
	}
	
	public SpeexBufferEncoder(AudioInputStream pcmInputStream, OutputStream outputStream, int quality, int bufferSize) {
		super("SpeexBufferEncoder");
		System.out.println("[SpeexBufferEncoder] Initialising encoder...");
		this.pcmInputStream = pcmInputStream;
		this.outputStream = outputStream;
		this.quality = quality;
		this.bufferSize = bufferSize;
		setDaemon(true);
	}

	public void die() {
		this.die = true;
	}

	@Override
	public void run() {
		System.out.println("[SpeexBufferEncoder] Starting encoder...");
		SpeexEncoder encoder = new SpeexEncoder();
		encoder.init(0,
				quality,
				(int) pcmInputStream.getFormat().getSampleRate(),
				pcmInputStream.getFormat().getChannels());
		
		try {
			int read;
			boolean processData;
			int processedDataLength;
			byte[] buffer = new byte[bufferSize];
			// The read comes before the die check, so a blocked read delays stopping until it
			// returns; end of stream (-1) also ends the loop.
			while((read = pcmInputStream.read(buffer)) != -1 && !this.die) {
				processData = encoder.processData(buffer, 0, read);
				
				if (processData) {
					// Encoded bytes are copied into the same array that held the PCM input,
					// overwriting it before the next read.
					processedDataLength = encoder.getProcessedData(buffer, 0);
					outputStream.write(buffer, 0, processedDataLength);
				}
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
		
		System.out.println("[SpeexBufferEncoder] Finished");
	}
}
