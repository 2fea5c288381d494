/*
 * Translates a numeric quality level into the matching SpeexEncoding constant for use in an
 * AudioFormat.
 */
package utils.sound.encoders;

import javax.sound.sampled.AudioFormat;

import org.xiph.speex.spi.SpeexEncoding;

public class SpeexUtil {
	/** Maps a quality of 1..10 to its SPEEX encoding; any other value gives quality 10. */
	public static AudioFormat.Encoding getSpeexEncoding(int quality) {
		// Setting Q10 before the switch lets 0, negative values or numbers above 10 fall through
		// unchanged; for example, 11 gives SPEEX_Q10.
		AudioFormat.Encoding targetEncoding = SpeexEncoding.SPEEX_Q10;
		switch (quality) {
			case 1: targetEncoding = SpeexEncoding.SPEEX_Q1; break;
			case 2: targetEncoding = SpeexEncoding.SPEEX_Q2; break;
			case 3: targetEncoding = SpeexEncoding.SPEEX_Q3; break;
			case 4: targetEncoding = SpeexEncoding.SPEEX_Q4; break;
			case 5: targetEncoding = SpeexEncoding.SPEEX_Q5; break;
			case 6: targetEncoding = SpeexEncoding.SPEEX_Q6; break;
			case 7: targetEncoding = SpeexEncoding.SPEEX_Q7; break;
			case 8: targetEncoding = SpeexEncoding.SPEEX_Q8; break;
			case 9: targetEncoding = SpeexEncoding.SPEEX_Q9; break;
			// This case only repeats the default set before the switch.
			case 10: targetEncoding = SpeexEncoding.SPEEX_Q10; break;
		}
		return targetEncoding;
	}
}
