/*
 * Pairs a path-style name with an object, held directly or via a WeakReference.
 */
package utils.progtools.statemonitor;

public class NamedObject
{
	String name;
	Object object;

	public NamedObject(String name, Object o)
	{
		this.name=name;
		this.object=o;
	}
}
