/*
 * Walks an object graph breadth-first by reflection, records the collections, maps and Object[]
 * arrays it reaches, and keeps them as named, weakly held entries for later size sampling.
 * buildCollectionsList drives the walk round by round through the static helper. That helper
 * returns the references to visit next and shares one seen map across all rounds. Found entries
 * are merged into objs afterwards, deduplicated by identity. getAllCollections gives the monitor
 * strong snapshots of the live entries, and getTypeDesc and getSize label and measure them, while
 * main and introspect form a separate command-line tool that prints a class's field tree.
 */
package utils.progtools.statemonitor;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import utils.progtools.Cache;

/**
 * Finds collections reachable from an object so that their sizes can be
 * sampled periodically.
 */

public class CollectionsIntrospector
{
	/**
	 * DEBUG traces each visited object; DEBUG_NEW_OBJS prints a collection when it is first added
	 * to objs.
	 */
	public static boolean DEBUG = false;
	public static boolean DEBUG_NEW_OBJS = false;

	/**
	 * Expects a class name followed by one comma-separated list of field names per nesting level;
	 * with no arguments the usage line is printed, but an unknown class name still throws.
	 */
	public static void main(String[] args) throws Exception
	{
		try
		{
			Class c = Class.forName(args[0]);

			introspect(c,args,1);
		}
		catch (ArrayIndexOutOfBoundsException x)
		{
			System.out.println("Usage: Introspector <class> var1a,var1b var2a,var2b ...");
		}
	}

	/**
	 * Both getAllCollections and addIfNotMonitoring scan and modify objs, so each holds this lock
	 * for the whole pass.
	 */
	Object objs_LOCK=new Object();
	/**
	 * Each wrapper holds its collection only weakly and is guarded by objs_LOCK; cleared entries
	 * are pruned in getAllCollections.
	 */
	ArrayList<NamedObject> objs=new ArrayList();

	public CollectionsIntrospector()
	{
	}
	/**
	 * Returns fresh NamedObjects holding strong references to the still-live collections and
	 * prunes cleared entries on the way; the decrement keeps the index on the element that slid
	 * into the removed slot.
	 */
	public ArrayList<NamedObject> getAllCollections()
	{
		synchronized (objs_LOCK)
		{
			ArrayList<NamedObject> rets=new ArrayList();
			for (int i=0;i<objs.size();i++)
			{
				NamedObject ref=objs.get(i);
				Object no=((WeakReference)ref.object).get();
				if (no==null)
					objs.remove(i--);
				else
					rets.add(new NamedObject(ref.name,no));
			}
			return rets;
		}
	}

	/**
	 * Returns a six-character label for known container kinds, otherwise the class name plus a
	 * space; the monitor uses this label as part of its key.
	 */
	public static String getTypeDesc(NamedObject no)
	{
		if (no==null)
			return "Null  ";
		Object val=no.object;
		if (val instanceof Collection)
			return "List  ";
		else if (val instanceof Map)
			return "Map   ";
		else if (val instanceof Properties)
			return "Props ";
		else if (val instanceof Object[])
			return "Array ";
		else
			return no.object.getClass().getName()+" ";
	}
	/**
	 * Returns -1 for null or for anything that is not a recognised container, so it can be told
	 * apart from an empty one.
	 */
	public static int getSize(NamedObject no)
	{
		if (no==null)
			return -1;
		Object val=no.object;

		if (val instanceof Collection)
			return ((Collection)val).size();
		else if (val instanceof Map)
			return ((Map)val).size();
		else if (val instanceof Properties)
			return ((Properties)val).size();
		else if (val instanceof Object[])
			return ((Object[])val).length;
		else
			return -1;
	}

	/**
	 * Each round expands every pending Ref into the next level's Refs, so names record the path,
	 * e.g. root.items[].map, and the walk stops when a round yields nothing. Results are merged
	 * into objs only after the whole walk.
	 */
	public void buildCollectionsList(Object source, String name)
	{
		long T=System.currentTimeMillis();

		// Keyed by equals/hashCode, so two distinct objects that compare equal are visited only
		// once.
		HashMap seen=new HashMap();
		ArrayList<NamedObject> tmp=new ArrayList();
		ArrayList<Ref> refs=buildCollectionsList(source,name,seen,tmp,false);

		while (refs.size()>0)
		{
			ArrayList<Ref> next=new ArrayList();
			for (Ref ref:refs)
				next.addAll(buildCollectionsList(ref.value,ref.name,seen,tmp,ref.missContents));
			refs=next;
		}

		for (NamedObject no:tmp)
			addIfNotMonitoring(no);

		T=System.currentTimeMillis()-T;

		System.out.println("[Introspector] Took "+T+"ms "+((new String[5]) instanceof Object[]));
	}

	/**
	 * Compares by identity against live entries, skipping cleared ones without removing them, and
	 * stores only a WeakReference so objs itself does not keep a collection reachable.
	 */
	private void addIfNotMonitoring(NamedObject no)
	{
		if (no==null) return;

		synchronized (objs_LOCK)
		{
			boolean exists=false;
			for (NamedObject ref: objs)
			{
				Object have=((WeakReference)ref.object).get();
				if (have==null) continue;
				if (no.object==have)
				{
					exists=true;
					break;
				}
			}

			if (!exists)
			{
				if (DEBUG_NEW_OBJS)
					System.out.println("[Introspector] Collection: "+no.name+", x"+getSize(no));

				objs.add(new NamedObject(no.name,new WeakReference(no.object)));
			}
		}
	}

	/**
	 * Visits one object: records it in found if it is a container, then returns Refs for its
	 * unseen array elements or field values; skipThis suppresses recording only, not traversal.
	 */
	private static ArrayList<Ref> buildCollectionsList(Object source, String name, HashMap seen, ArrayList<NamedObject> found, boolean skipThis)
	{
		ArrayList<Ref> further=new ArrayList();
		if (source==null) return further;

		if (DEBUG) System.out.println("[Introspector] "+name+" ("+(source.getClass().getName())+") ("+seen.size()+")");

		if (seen.containsKey(source))
		{
			if (DEBUG) System.out.println("[Introspector] Seen");
			return further;
		}
		else
		{
			/**
			 * Ignore anything of local interest as we need
			 * exclusions here - for instance internal caches.
			 */

			boolean missContents=false;

			// Values held directly in a Cache's fields are passed on with missContents set, so
			// they are walked but not recorded; objects reached beyond them are recorded again.
			if (source instanceof Cache)
			{
				if (DEBUG) System.out.println("[Introspector] Ignore (cache etc)");
				missContents=true;
			}
			else if (source instanceof Collection || source instanceof Map || source instanceof Properties || source instanceof Object[])
			{
				if (skipThis)
				{
					if (DEBUG) System.out.println("[Introspector] Ignore (extended collection)");
				}
				else
				{
					NamedObject no=new NamedObject(name,source);
					found.add(no);

					if (DEBUG) System.out.println("[Introspector] Add");
				}
			}

			/**
			 * Explicitly exclude core/jdk classes.
			 */

			String cname=source.getClass().getName();
			// JDK classes, java.util collections among them, stop here after possibly being
			// recorded: their internals are not followed and they are not marked seen, so one
			// instance can be found again by another path and is deduplicated in
			// addIfNotMonitoring. Array class names start with '[', so Object[] arrays pass on and
			// are walked.
			if (
					(!cname.startsWith("java.")
					&& !cname.startsWith("javax.")
					&& !cname.startsWith("sun."))
                ) {}
			else
			{
				if (DEBUG) System.out.println("[Introspector] JVM");
				return further;
			}

			// Marked before expanding, so a cycle back to this object ends at the seen check.
			seen.put(source, source);

			/**
			 * Need to traverse the items.
			 */

			ClassContents contents=getClassContents(source.getClass());

			if (source instanceof Object[])
			{
				if (DEBUG) System.out.println("[Introspector] Follow array x"+Array.getLength(source));

				// Null elements are queued too and are dropped by the null check in the next
				// round.
				for (Object value : (Object[]) source)
				{
					Ref ref=new Ref();
					ref.value=value;
					ref.name=name+"[]";
					ref.missContents=missContents;
					if (!seen.containsKey(value))
						further.add(ref);
				}
			}
			else
			{
				if (DEBUG) System.out.println("[Introspector] Follow x"+contents.fields.size());

				// Fields come from the whole class chain and include static ones; primitive values
				// arrive boxed and end at the JDK check.
				for (Field field: contents.fields)
				{
					try
					{
						if (!field.isAccessible())
							field.setAccessible(true);

						Object value=field.get(source);
						if (value!=null)
						{
							Ref ref=new Ref();
							ref.value=value;
							ref.name=name+"."+field.getName();
							ref.missContents=missContents;
							if (!seen.containsKey(value))
								further.add(ref);
						}
					}
					catch (IllegalAccessException x)
					{
						// Only this field is skipped; the remaining fields are still followed.
						x.printStackTrace();
					}
				}
			}
			return further;
		}
	}

	static class Ref
	{
		Object value;
		String name;
		boolean missContents;
	}

	/**
	 * Collects declared fields from the class up to, but not including, Object, subclass fields
	 * first; classes holds each field's declaring class at the same index.
	 */
	public static ClassContents getClassContents(Class c)
	{
		ClassContents contents=new ClassContents();
		while (c!=Object.class)
		{
			if (c.isArray())
				contents.isArray=true;

			Field[] tmp=c.getDeclaredFields();
			for (int i=0;i<tmp.length;i++)
			{
				contents.fields.add(tmp[i]);
				contents.classes.add(c);
			}

			c=c.getSuperclass();
		}

		return contents;
	}

	static class ClassContents
	{
		boolean isArray=false;
		ArrayList<Field> fields=new ArrayList();
		ArrayList<Class> classes=new ArrayList();
	}

	/**
	 * Prints the field tree of c, indented by level tabs, and expands one level deeper only the
	 * fields named in args[level]. For example, the arguments X a,b c expand fields a and b of X,
	 * then field c inside each of them. A missing args[level] leaves the list empty, which ends
	 * recursion.
	 */
	private static void introspect(Class c, String[] args, int level) throws Exception
	{
		ArrayList fields=new ArrayList();
		ArrayList classes=new ArrayList();

		while (c!=Object.class)
		{
			Field[] tmp=c.getDeclaredFields();
			System.out.println(c.getName()+" = "+tmp.length+" fields");

			for (int i=0;i<tmp.length;i++)
			{
				fields.add(tmp[i]);
				classes.add(c);
			}

			c=c.getSuperclass();
		}

		String[] list=new String[0];
		try
		{
			list=args[level].split(",");
		}
		catch (Exception e)
		{
		}

		for (int i=0;i<fields.size();i++)
		{
			Field ff=(Field) fields.get(i);
			Class cc=(Class) classes.get(i);

			for (int k=0;k<level;k++)
				System.out.print("\t");
			// (OK) marks fields that are already accessible.
			if (ff.isAccessible())
				System.out.print("(OK) ");
			System.out.print("("+cc.getName()+") ");
			System.out.println(ff.getType().getName()+" "+ff.getName());

			for (int k=0;k<list.length;k++)
				if (ff.getName().equals(list[k]))
					introspect(ff.getType(),args,level+1);
		}
	}
}
