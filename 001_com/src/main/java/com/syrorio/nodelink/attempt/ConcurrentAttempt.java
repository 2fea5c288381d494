/*
 * Runs groups of connection attempts as a race. Each layer's attempts start together on their own
 * threads, the first one found successful wins, and the rest of its layer are aborted. A layer
 * where all finish without success is reported to the listener before the next layer starts.
 * attemptNow blocks, while attemptNowNonBlocking runs it on a thread whose result is read through
 * attemptsFinished and getSuccessfulAttempt, which need that call first.
 */
package com.syrorio.nodelink.attempt;

import java.util.ArrayList;

public class ConcurrentAttempt {
	ArrayList list = new ArrayList();
	ConcurrentAttemptListener listener;
	AttemptsThread attempts;

	public ConcurrentAttempt() {

	}
	public ConcurrentAttempt(ConcurrentAttemptListener listener) {
		this.listener = listener;
	}

	public void addAttemptLayer(Attempt[] attempt) {
		list.add(attempt);
	}

	public void newAttemptLayer() {
		list.add(new Attempt[0]);
	}

	public void appendAttemptToCurrentLayer(Attempt attempt) {
		if (list.size()==0)
			newAttemptLayer();

		// Layers are arrays, so appending copies the last layer into one a slot longer and puts
		// that back in its place.
		Attempt[] layer = (Attempt[])list.get(list.size()-1);
		Attempt[] nlayer = new Attempt[layer.length+1];
		System.arraycopy(layer, 0, nlayer, 0, layer.length);
		nlayer[layer.length] = attempt;
		list.set(list.size()-1, nlayer);
	}

	class AttemptsThread extends Thread {
		Attempt attempt;
		volatile boolean finished = false;
		public void run() {
			attempt = attemptNow();
			finished = true;
		}
	}

	public void attemptNowNonBlocking() {
		attempts = new AttemptsThread();
		attempts.start();
	}

	public boolean attemptsFinished() {
		return attempts.finished;
	}

	public Attempt getSuccessfulAttempt() {
		return attempts.attempt;
	}

	public Attempt attemptNow() {
		for (int i=0; i<list.size(); i++) {
			Attempt[] attempts = (Attempt[])list.get(i);
			for (int a=0; a<attempts.length; a++) {
				new AttemptThread(attempts[a]).start();
			}

			while (true) {
				int finished = 0;
				for (int j=0; j<attempts.length; j++) {
					Attempt att = attempts[j];

					if (att.isFinished()) {
						finished++;
						if (att.wasSuccessful()) {
							// abort the others!!
							for (int a=0; a<attempts.length; a++) {
								if (j!=a) {
									attempts[a].abortAttempt();
								}
							}
							return att;
						}
					}
				}

				// Polls every 100 ms; an empty layer counts as all finished at once and is
				// reported as failed.
				if (finished < attempts.length) {
					try {
						Thread.sleep(100);
					} catch (Exception x) {}
				}
				else {
					if (listener!=null) listener.layerFailed(i);
					break;
				}
			}
		}
		// Null when every layer failed.
		return null;
	}

	class AttemptThread extends Thread {
		Attempt attempt;

		public AttemptThread(Attempt attempt) {
			this.attempt = attempt;
		}
		public void run() {
			if (attempt.getDelay()!=0) {
				try {
					Thread.sleep(attempt.getDelay());
				} catch (Exception x) {}
			}
			attempt.attemptNow();
		}
	}
}
