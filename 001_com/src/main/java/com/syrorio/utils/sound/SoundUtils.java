package com.syrorio.utils.sound;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * 
 * Plays back sound data. No sound decoding or sound encoding antics here.
 * A new player thread is created per playback.
 */
public class SoundUtils {
	
	public SoundUtils(){}
	
	/**
	 * Play a sound though the specified mixer with the specified
	 * panning from left to right ( 0.0 to 1.0 ) and pitch adjustment in hz.
	 * The volume is stored but not applied to the line.
	 */
	public static void playSound(SampledSound sample, Mixer mixer, float volume, float balance, float pitch_adjust) throws Exception {
		
		// The line is opened inside the Player constructor, so format or mixer errors reach the
		// caller before any thread starts. This method returns without waiting for playback.
		Player p = new Player(sample, mixer, volume, balance, pitch_adjust);
		p.start();
	}
	
	/**
	 * Play a sound though the specified mixer at the default settings and
	 * with no pitch adjustments. 
	 */
	public static void playSound(SampledSound sample, Mixer mixer) throws Exception {
		Player p = new Player(sample, mixer);
		p.start();
	}
	
	/**
	 * Returns the first mixer that can open a SourceDataLine in the sample's format, or null if
	 * none can.
	 */
	public static Mixer getMixer(SampledSound sample){
		Mixer mixer = null;
		Mixer.Info[] mixers = AudioSystem.getMixerInfo();
		if( mixers == null ||
				mixers.length == 0 ) {
			System.out.println("[SoundUtils] No audio mixers found.");
		}
		for(int i=0; i<mixers.length; i++){
			System.out.println("[SoundUtils] Mixer " + i + ": " + mixers[i]);
			Mixer m = AudioSystem.getMixer(mixers[i]);
			DataLine.Info info = new DataLine.Info(SourceDataLine.class,sample.format);
			if(m.isLineSupported(info)) {
				return m;
			}
		}
		System.out.println("[SoundUtils] Unable to find suitable mixer");
		return mixer;
	}
	
	// encapsulate the player Thread in a subclass
	static class Player extends Thread {
		
		SampledSound sample;
		Mixer mixer;
		SourceDataLine line;
		/**
		 * Defaults are centred balance and no pitch shift.
		 */
		float volume = 1.0f;
		float pitch_adjust = 0.0f;
		float balance = 0.5f;
		
		/**
		 * Init the player at default settings
		 */
		public Player(SampledSound sample, Mixer mixer) throws Exception {
			
			super("[SoundUtils]");
			this.sample = sample;
			this.mixer = mixer;
			init();
		}
		
		/**
		 * Init the player at the specified settings
		 */
		public Player(SampledSound sample, Mixer mixer, float volume, float balance, float pitch_adjust) throws Exception {
			super("[SoundUtils]");
			this.sample = sample;
			this.mixer = mixer;
			this.volume = volume;
			this.balance = balance;
			this.pitch_adjust = pitch_adjust;
			init();
		}
		
		/**
		 * Initialize by setting properties and creating necessary objects
		 */
		public void init() throws Exception {
			// open a line out to a mixer supporting the sample format
			DataLine.Info info = new DataLine.Info(SourceDataLine.class,sample.format);
			if(!mixer.isLineSupported(info)) {
				throw new Exception("[SoundUtils] Line (" + info.toString() + ") not supported by mixer");
			}
			line = (SourceDataLine)mixer.getLine(info);
			// The line is opened with a 16384-byte buffer.
			line.open(sample.format,16384);
			try {
			
			// set values on the controls supported by the line.
			FloatControl gain = null;
			FloatControl pan = null;
			FloatControl pitch = null; // exposed as the sample rate control
			Control[] controls = line.getControls();
			for(int i=0; i<controls.length; i++) {
				Control.Type type = controls[i].getType();
				// volume (located but not adjusted)
				if(type == FloatControl.Type.MASTER_GAIN || type == FloatControl.Type.VOLUME) {
					gain = (FloatControl)controls[i];
				}	// panning
				else if( type == FloatControl.Type.BALANCE || type == FloatControl.Type.PAN) {
					pan = (FloatControl)controls[i];
				}	// pitch
				else if( type == FloatControl.Type.SAMPLE_RATE) {
					pitch = (FloatControl)controls[i];
				}
				
				System.out.println("[SoundUtils] Control " + i + ": " + controls[i]);
			}
			
			// Balance maps linearly onto the control's range. With a range of -1 to 1, 0.5 gives
			// 0.0 and 0.25 gives -0.5.
			if(pan != null) {
				float base = pan.getMinimum();
				float delta = pan.getMaximum()-base;
				pan.setValue(base+balance*delta);
			}
			
			// shift the pitch by offsetting the sample rate
			if(pitch != null) {
				pitch.setValue(sample.format.getSampleRate() + pitch_adjust);
			}
			} catch(RuntimeException e) {
				line.close();
				throw e;
			}
		}
		
		/**
		 * Write the sample through the line out.
		 */
		@Override
		public void run(){
			// write blocks until all data is queued, and drain waits until it has played, so close
			// cannot cut the sound short.
			line.start();
			line.write(sample.data,0,sample.data.length);
			line.drain();
			if(line != null) line.stop();
			if(line != null) line.flush();
			if(line != null) line.close();
		}
	}
}
