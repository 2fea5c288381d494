package utils.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.Timer;

/**
 * A Swing timer that holds its listener only weakly: once nothing else refers to the listener, the
 * timer stops itself instead of keeping the listener alive forever.
 */
public class WeakReferenceTimer {

	private final Timer timer;

	public WeakReferenceTimer(ActionListener listener, int delayMillis) {
		final WeakReference<ActionListener> ref = new WeakReference<>(listener);
		final Timer[] self = new Timer[1];
		timer = new Timer(delayMillis, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ActionListener l = ref.get();
				if (l == null)
					self[0].stop();
				else
					l.actionPerformed(e);
			}
		});
		self[0] = timer;
	}

	public void start() {
		timer.start();
	}

	public void restart() {
		timer.restart();
	}

	public void stop() {
		timer.stop();
	}

	public boolean isRunning() {
		return timer.isRunning();
	}
}
