/*
 * A button that samples one key press. A click arms key listening and shows a prompt. The next
 * keyPressed records the key code, shows it with a name built from KeyEvent's constants and
 * notifies the listeners added through addActionListener. Those listeners are stored separately
 * from the button's own click handling, which the constructor registers on the superclass.
 */
package utils.swing.keysample;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.swing.JButton;

public class KeySampleButton extends JButton implements ActionListener, KeyListener {

	String instructionText;
	String pressToSampleText;
	String sampledText;
	int keycode = 0;

	/**
	 * Scans KeyEvent's declared fields for the first whose static value equals keycode and turns
	 * its name into title case, so VK_PAGE_UP gives "Page Up". Fields that are not static or not
	 * numeric throw and are skipped. Returns "?" when nothing matches.
	 */
	public static String getUsKeyNameForKeycode(int keycode) {
	    Field[] fields = KeyEvent.class.getDeclaredFields();
	    for (int i = 0; i < fields.length; i++) {
	       try {
			if(((Number)fields[i].get(null)).intValue() == keycode) {
	    	   String text = fields[i].getName();
	    	   if(text.startsWith("VK_")) {
	    		   text = text.substring(3);
	    	   }
	    	   text = text.replace('_', ' ').trim();
	    	   text = text.toLowerCase();
	    	   char[] cs = text.toCharArray();
	    	   boolean upper = false;
	    	   for (int k = 0; k < cs.length; k++) {
	    		   	if(k==0) {
		    	    	cs[k] = Character.toUpperCase(cs[k]);
		    	    }
	    		   // The flag capitalises the character after each space.
	    		   if(upper) {
		    	    	 cs[k] = Character.toUpperCase(cs[k]);
		    	    	 upper = false;
		    	    }
		    	    if(cs[k] == ' ') {
		    	    	upper = true;
		    	    }
	    	   }
	    	   return new String(cs);
	       }
			} catch (Exception e) { }
	    }
	    
	    return "?";
	}
	
	public KeySampleButton() {
		this("Click to enter a key", "Press any key...", "Key Code: ");
	}
	
	public KeySampleButton(String instructionText, String pressToSampleText, String sampledText) {
		this.instructionText = instructionText;
		this.pressToSampleText = pressToSampleText;
		this.sampledText = sampledText;
		setText(instructionText);
		super.addActionListener(this);
	}
	
	// listeners notified when a key has been sampled
	private ArrayList<ActionListener> listeners = new ArrayList<>();
	
	@Override
	public void addActionListener(ActionListener listener) {
		listeners.add(listener);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Removing first keeps the listener from being added twice when the button is clicked
		// again before a key is pressed.
		removeKeyListener(this);
		addKeyListener(this);
		setText(pressToSampleText);
	}

	public int getSampledKeycode() {
		return keycode;
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		// One-shot: later keys are ignored until the button is clicked again.
		removeKeyListener(this);
		keycode = e.getKeyCode();
		setText(sampledText+keycode+" (US "+ getUsKeyNameForKeycode(keycode) + ")");
		for(ActionListener listener: listeners) {
			// Listeners get a null event, so they must read the result through getSampledKeycode.
			listener.actionPerformed(null);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) { }

	@Override
	public void keyTyped(KeyEvent e) { }
	
	
}
