package com.syrorio.utils;

/** A width x height view of pixels, read and written by logical x, y. */
public interface LogicalArray
{
	public int getWidth();

	public int getHeight();

	public int getXY(int x, int y);

	public void setXY(int x, int y, int val);
}
