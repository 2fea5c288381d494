package utils.sound.util.audio;

/**
 * Marks an audio stream that can be reopened through open().
 */
public interface ReopenableAIS
{
	/** Reopens the audio stream. */
	void open();
}
