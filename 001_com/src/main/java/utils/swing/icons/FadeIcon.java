/*
 * Draws an image icon with an alpha that a timer moves down and back up, so the icon fades out and
 * in repeatedly. Each timer tick in actionPerformed advances step and repaints the update
 * component. paintIcon turns step into the alpha and, once the requested number of cycles has
 * completed and the icon is fully opaque again, stops the timer and notifies the FadeListener.
 */
package utils.swing.icons;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

import utils.swing.WeakReferenceTimer;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;

public class FadeIcon implements Icon, ActionListener {
	private int numberOfSteps = 30;

	private ImageIcon icon;

	private Component c;

	private boolean fadeOut = true;

	private int numberOfCylces = 0;

	private int step = 0;

	private int cycle = 0;

	private boolean animating = true;

	private WeakReferenceTimer weakReferenceTimer;

	private FadeListener listener;

	public void setFadeListener(FadeListener listener) {
		this.listener = listener;
	}

	public FadeIcon(ImageIcon parent) {
		this(parent, 30, 25, 0, true);
	}

	/**
	 * Creates a new Fade Icon
	 * @param parent Icon that should be fading
	 * @param steps number of steps within one fading process
	 * @param stepsPerSecond speed of fading
	 * @param numberOfCylces 0 = endless
	 * @param start whether the animation starts right away
	 */
	public FadeIcon(ImageIcon parent, int steps, int stepsPerSecond, int numberOfCylces, boolean start) {
		this.icon = parent;
		this.numberOfSteps = steps;
		this.numberOfCylces = numberOfCylces;
		// The timer period is 1000/stepsPerSecond milliseconds, so 25 steps per second gives 40
		// ms; a stepsPerSecond of zero throws ArithmeticException.
		this.weakReferenceTimer = new WeakReferenceTimer(this,1000 / stepsPerSecond);
		if (start)
			weakReferenceTimer.start();
	}

	public void setUpdateComponent(Component c) {
		this.c = c;
	}

	public static void main(String[] args) throws Exception {
		SimpleHelpLiquidLnfFrame frame = SimpleHelpLiquidLnfFrame.getTestFrame();

		JPanel tmp = new JPanel();
		frame.getContentPane().add(tmp);
		tmp.setLayout(new GridLayout(6, 1));

		JButton button = new JButton("Hit me!", new FadeIcon(new ImageIcon("blue6.png"), 30, 30, 1, true));
		tmp.add(button);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				((FadeIcon) button.getIcon()).restart();
			}
		});

		frame.setVisible(true);
	}

	public void restart() {
		fadeOut = true;
		cycle = 0;
		animating = true;
		weakReferenceTimer.restart();
	}

	public int getIconHeight() {
		return icon.getIconHeight();
	}

	public int getIconWidth() {
		return icon.getIconWidth();
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2d = (Graphics2D) g;
		// Without setUpdateComponent, the first component that paints the icon becomes the one
		// repainted on each tick.
		if (this.c == null)
			this.c = c;

		// Alpha falls linearly with step: with 30 steps, step 0 gives 1.0 and step 29 gives about
		// 0.03.
		float percent = 1.0f - ((float) step / (float) numberOfSteps);
		Composite comp = g2d.getComposite();
		g2d.setComposite(AlphaComposite.getInstance(
				AlphaComposite.SRC_OVER, percent));

		try {
			g.drawImage(icon.getImage(), x, y, null);
		} finally {

			g2d.setComposite(comp);
		}

		// The timer stops only during a repaint at full opacity after the last cycle, and a
		// numberOfCylces of 0 never stops it.
		if (animating && numberOfCylces > 0 && percent == 1.0f && numberOfCylces == cycle) {
			weakReferenceTimer.stop();
			animating = false;
			if (listener != null)
				listener.animationEnded();
		}
	}

	// implementation of ActionListener
	public void actionPerformed(ActionEvent e) {
		if (fadeOut)
			step++;
		else
			step--;
		// Step returns to 0 once per out-and-in pass, so cycle counts completed passes; with 30
		// steps, one pass takes 58 ticks.
		if (step == 0)
			cycle = Math.max(cycle + 1, 1);
		if ((fadeOut && step >= numberOfSteps - 1) || step == 0)
			fadeOut = !fadeOut;
		if (c != null)
			c.repaint();
	}

	public interface FadeListener {

		/**
		 * Called when the animation has stopped
		 */
		public void animationEnded();
	}
}
