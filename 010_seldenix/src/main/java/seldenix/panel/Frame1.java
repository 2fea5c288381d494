/*
 * A small standalone frame, started from its own main, with one label along the bottom edge.
 * Listener objects built with this frame lead to the jLabel1_mouse* methods. These turn the label
 * green with a hand cursor on entry, white with the default cursor on exit, and log each change to
 * the console.
 */
package seldenix.panel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class Frame1 extends JFrame {
	BorderLayout borderLayout1 = new BorderLayout();
	JLabel jLabel1 = new JLabel();

	//Construct the frame
	public Frame1() {
		try {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	//Component initialization
	private void jbInit() throws Exception{
		this.getContentPane().setLayout(borderLayout1);
		jLabel1.setText("jLabel1");
		jLabel1.addMouseMotionListener(new Label1MouseMoveListener(this));
		jLabel1.addMouseListener(new Label1HoverListener(this));
		this.getContentPane().add(jLabel1, BorderLayout.SOUTH);
	}

	public static void main(String[] args) {
		Frame1 f = new Frame1();
		f.setSize(400,300);
		f.setVisible(true);

	}

	public void jLabel1_mouseEntered(MouseEvent e) {
		// RGB (100, 255, 100), a light green.
		jLabel1.setForeground(new Color(100,255,100));
		jLabel1.setCursor(new Cursor(Cursor.HAND_CURSOR));
		System.out.println("Mouse Entered !!");
		this.validate();
	}
	
	public void jLabel1_mouseMoved(MouseEvent e){
	}

	public void jLabel1_mouseExited(MouseEvent e) {
		// RGB (255, 255, 255) is white.
		jLabel1.setForeground(new Color(255,255,255));
		jLabel1.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		System.out.println("Mouse Exit !!");
		this.validate();
	}	
}
