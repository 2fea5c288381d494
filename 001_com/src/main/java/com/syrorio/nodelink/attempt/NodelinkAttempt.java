/*
 * Tries to open one NodeLink between two nodes as a single raceable attempt, optionally checked by
 * a validator and tagged with a stats type. attemptNow always ends with finished set; success is
 * set only when the link was built, validated and not aborted meanwhile, and otherwise any link
 * created is stopped.
 */
package com.syrorio.nodelink.attempt;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;

public class NodelinkAttempt implements Attempt {
	String name;
	Node me;
	Node them;
	boolean success = false;
	boolean finished = false;
	boolean abort;
	long delay;

	NodeLink nl;

	int statsType = -1;

	AttemptValidation validator;

	public NodelinkAttempt(String name, Node me, Node them, int statsType, AttemptValidation validator) {
		this(name, me, them, statsType, validator, 0);
	}
	public NodelinkAttempt(String name, Node me, Node them, int statsType, AttemptValidation validator, long delay) {
		this.name = name;
		this.me = me;
		this.them = them;
		this.statsType = statsType;
		this.delay = delay;
		this.validator = validator;
	}

	public void setValidator(AttemptValidation validator) {
		this.validator = validator;
	}

	/**
	 * Copies only the configuration, so the copy starts unfinished and with no link.
	 */
	public NodelinkAttempt cloneNew() {
		return new NodelinkAttempt(name,me,them,statsType,validator,delay);
	}

	public long getDelay() {
		return delay;
	}

	public String getName() {
		return name;
	}

	public String toString() {return name; }

	public Node getMeNode() { return me; }
	public Node getThemNode() { return them; }

	public NodeLink getNodeLink() {
		return nl;
	}

	public void abortAttempt() {
		abort = true;
		// If the abort comes before a link exists, nl is null and the resulting exception is
		// swallowed.
		try {
			nl.stop();
		} catch (Throwable t) {}
	}

	public void attemptNow() {
		try {
			if (abort)
				return;

			nl = new NodeLink(me, them);

			if (validator!=null) validator.validate(name, nl);

			nl.getStats().type = statsType;
			// An abort that arrived while the link was being built stops it here instead of
			// reporting success.
			if (abort) {
				// stop the nl
				nl.stop();
			}
			else {
				success = true;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			if (nl != null) {
				try {
					nl.stop();
				} catch (Throwable t2) {}
			}
		}
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean wasSuccessful() {
		return success;
	}
}
