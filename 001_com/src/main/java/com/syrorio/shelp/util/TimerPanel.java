package com.syrorio.shelp.util;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A status label that says what is going on and, while running, for how long: "customer in queue
 * for 0:01:23". reset starts it again with a new description, stop freezes it. As the session's
 * link status listener it says when the connection is down.
 */
public class TimerPanel extends JLabel implements NodeLinkStatusListener {

	private String description;
	private long started;
	private boolean running;
	private boolean linkDown;
	private final Timer ticker;

	public TimerPanel(String description, boolean running) {
		ticker = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		});
		ticker.start();
		this.description = description;
		this.running = running;
		started = System.currentTimeMillis();
		refresh();
	}

	public synchronized void reset(String description) {
		this.description = description;
		started = System.currentTimeMillis();
		running = true;
		ticker.restart();
		refreshLater();
	}

	public synchronized void stop() {
		running = false;
		ticker.stop();
		refreshLater();
	}

	public static String formatElapsed(long ms) {
		long s = ms / 1000;
		return (s / 3600) + ":" + pad((s / 60) % 60) + ":" + pad(s % 60);
	}

	private static String pad(long n) {
		return n < 10 ? "0" + n : "" + n;
	}

	private synchronized String getText(long now) {
		String text = running ? description + " " + formatElapsed(now - started) : description;
		return linkDown ? text + " (connection down)" : text;
	}

	private void refresh() {
		setText(getText(System.currentTimeMillis()));
	}

	private void refreshLater() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				refresh();
			}
		});
	}

	public void linkOK(NodeLink link) {
		linkDown = false;
		refreshLater();
	}

	public void linkDown(NodeLink link, Throwable reason) {
		linkDown = true;
		refreshLater();
	}

	public void linkDead(NodeLink link, String reason) {
		linkDown = true;
		refreshLater();
	}
}
