/*
 * Separates clicks from plain releases. Each release is queued on a shared daemon timer that waits
 * 30 ms and then calls safeMouseReleased, unless a click arrives in that window and cancels it, in
 * which case only safeMouseClicked runs. safeMouseReleased therefore runs on the timer thread, not
 * on the event dispatch thread.
 */
package utils.swing.mouse;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Timer;
import java.util.TimerTask;

public abstract class SafeMouseAdapter extends MouseAdapter {
	
	private static Timer commonTimer = new Timer("MouseClicker", true);

	private MouseReleasedHandler handleMousePressedTask;
	
	@Override
	final public void mouseClicked(MouseEvent e) {
		
		if(handleMousePressedTask != null) {
			handleMousePressedTask.cancelMousePressed();
		}
		safeMouseClicked(e);
	}

	@Override
	final public void mouseReleased(MouseEvent e) {
		
		handleMousePressedTask = new MouseReleasedHandler(e);
		commonTimer.schedule(handleMousePressedTask, 0L);
	}
	
	public abstract void safeMouseClicked(MouseEvent e);
	public abstract void safeMouseReleased(MouseEvent e);
	
	class MouseReleasedHandler extends TimerTask {

		private volatile boolean cancel = false;
		private MouseEvent e;
		
		public MouseReleasedHandler(MouseEvent e) {
			this.e = e;
		}
		
		public void cancelMousePressed() {
			cancel = true;
		}
		
		@Override
		public void run() {
			
			// give a following click the chance to cancel the release handling
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Clears the pending reference only if no newer release has replaced it.
			if(handleMousePressedTask == this) {
				handleMousePressedTask = null;
			}
			if(!cancel) {
				safeMouseReleased(e);
			}
		}
		
	}

	

}
