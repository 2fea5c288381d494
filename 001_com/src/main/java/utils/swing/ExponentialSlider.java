package utils.swing;

/**
 * The positions of a slide over a distance, one per frame at 25 frames a second, easing by a power
 * curve: decelerating towards the end when easeOut is set, otherwise accelerating. The last
 * position is the whole distance.
 */
public class ExponentialSlider {

	private static final long FRAME_MILLIS = 40;

	private final int distance;
	private final int positions;
	private final int exponent;
	private final boolean easeOut;

	public ExponentialSlider(int distance, long durationMillis, int exponent, boolean easeOut) {
		this.distance = distance;
		this.positions = (int) Math.max(1, durationMillis / FRAME_MILLIS);
		this.exponent = exponent;
		this.easeOut = easeOut;
	}

	public int getPositionCount() {
		return positions;
	}

	public long get25fpsSleep() {
		return FRAME_MILLIS;
	}

	public double getPositionForStep(int step) {
		double t = Math.min(1.0, (step + 1) / (double) positions);
		double f = easeOut ? 1 - Math.pow(1 - t, exponent) : Math.pow(t, exponent);
		return distance * f;
	}

	public int getPositionForStepRounded(int step) {
		return (int) Math.round(getPositionForStep(step));
	}
}
