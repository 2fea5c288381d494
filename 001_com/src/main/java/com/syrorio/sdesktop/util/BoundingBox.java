package com.syrorio.sdesktop.util;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * A rectangle that grows to take in each point added.
 */
public class BoundingBox
{
	private final Rectangle rect;

	public BoundingBox(Rectangle start) {
		rect = new Rectangle(start);
	}

	public void addPoint(Point p) {
		rect.add(p);
	}

	public Rectangle getRect() {
		return new Rectangle(rect);
	}
}
