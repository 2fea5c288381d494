package utils.progtools.arrays;

public class ArrayUtils
{
	public static String[] concat(String[] a, String[] b)
	{
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	public static boolean contains(int[] array, int value)
	{
		for (int i = 0; i < array.length; i++)
			if (array[i] == value) return true;
		return false;
	}
}
