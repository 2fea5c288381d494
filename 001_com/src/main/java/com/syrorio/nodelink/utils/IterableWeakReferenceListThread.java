package com.syrorio.nodelink.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A daemon thread, started on creation, that every pollMs hands each item of its list to process. Items are held
 * weakly, so a registered object that is otherwise forgotten drops out; every purgeMs the cleared references
 * are removed.
 */
public abstract class IterableWeakReferenceListThread<T> extends Thread {

	private final List<WeakReference<T>> list = new ArrayList<WeakReference<T>>();
	private final int pollMs;
	private final int purgeMs;

	public IterableWeakReferenceListThread(String name, int pollMs, int purgeMs) {
		super(name);
		this.pollMs = pollMs;
		this.purgeMs = purgeMs;
		setDaemon(true);
		start();
	}

	public void addToList(T item) {
		synchronized (list) {
			list.add(new WeakReference<T>(item));
		}
	}

	public void removeFromList(T item) {
		synchronized (list) {
			for (Iterator<WeakReference<T>> i = list.iterator(); i.hasNext();) {
				T t = i.next().get();
				if (t == null || t == item) i.remove();
			}
		}
	}

	protected abstract void process(T item);

	public void run() {
		long lastPurge = System.currentTimeMillis();
		while (true) {
			try {
				Thread.sleep(pollMs);
			} catch (InterruptedException e) {
				return;
			}
			List<T> items = new ArrayList<T>();
			synchronized (list) {
				for (WeakReference<T> r : list) {
					T t = r.get();
					if (t != null) items.add(t);
				}
				if (System.currentTimeMillis() - lastPurge > purgeMs) {
					for (Iterator<WeakReference<T>> i = list.iterator(); i.hasNext();) {
						if (i.next().get() == null) i.remove();
					}
					lastPurge = System.currentTimeMillis();
				}
			}
			for (T t : items) {
				try {
					process(t);
				} catch (Throwable x) {
					x.printStackTrace();
				}
			}
		}
	}
}
