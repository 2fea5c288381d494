/*
 * A mutable holder of two objects, reached by name or by index, where 0 means first and 1 means
 * last.
 */
package com.syrorio.utils;

public class Pair
{
	public Object first, last;

	public Pair (Object first, Object last)
	{
		this.first = first;
		this.last = last;
	}

	/**
	 * Any other index prints a warning and returns null instead of throwing.
	 */
	public Object getByIndex (int i)
	{
		if (i == 0)
		{
			return first;
		}
		else if (i == 1)
		{
			return last;
		}
		else
		{
			System.out.println ("***Warning: Pair: getByIndex: invalid index [" + i + "]");
			return null;
		}
	}

	public void setLast (Object x)
	{
		last = x;
	}

	public Object getLast ()
	{
		return last;
	}

	public void setFirst (Object x)
	{
		first = x;
	}

	public Object getFirst ()
	{
		return first;
	}

	public boolean hasNulls ()
	{
		return (last == null || first == null);
	}

	public String toString ()
	{
		return "(" + first + "," + last + ")";
	}
}
