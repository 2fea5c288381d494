package utils.loggingframework.targets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;

import utils.loggingframework.events.LogEvent;
import utils.swing.SwingStyleInterface;

/**
 * Abstract implementation of TargetUI that is capable of transfering data to AbstractTarget.
 * 
 *
 */
public abstract class AbstractTargetUI implements TargetUI{

	/**
	 * The resource bundle used.
	 */
	protected ResourceBundle bundle;
	protected ArrayList<TargetUIListener> listeners = new ArrayList<TargetUIListener>();
	protected LogEvent[] events;
	protected SwingStyleInterface style;
	
	/**
	 * Initialize the UI.
	 */
	protected abstract void initUI();
	

	@Override
	public void setResources(ResourceBundle bundle, SwingStyleInterface style) {
		this.bundle = bundle;
		this.style = style;
		initUI();
	}

	@Override
	public void setEventsToTarget(LogEvent[] events) {
		this.events = events;
	}
	

	public class ChangeAllListener extends KeyAdapter implements ActionListener {
		
		ChangeAllListener() { }
		
		@Override
		public void keyReleased(KeyEvent event) {
			notifyChanged();
			notifyIfComplete();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			notifyChanged();
			notifyIfComplete();
		}
	}
	
	protected ChangeAllListener changedAllListener = new ChangeAllListener();
	
	
	@Override
	public void addTargetUIListener(TargetUIListener listener) {
		listeners.add(listener);
	}
	

	/**
	 * Called to notify all listeners that this UI is in a complete state.
	 */
	protected void notifyComplete() {
		for (int i=0;i<listeners.size();i++) {
			TargetUIListener listener = listeners.get(i);
			if (listener!=null) {
				listener.targetUIComplete();
			} 
		}
		notifyChanged();
	}
	
	/**
	 * Called to notify all listeners that this UI is in an incomplete state.
	 */
	protected void notifyIncomplete() {
		for (int i=0;i<listeners.size();i++) {
			TargetUIListener listener = listeners.get(i);
			if (listener!=null) {
				listener.targetUIIncomplete();
			} 
		}
		notifyChanged();
	}
	
	protected void notifyChanged() {
		for (TargetUIListener listener : listeners) {
			if (listener!=null) {
				listener.targetChanged();
			}
		}
	}

}
