/*
 * Lazily builds three things from the constants declared on KeyEvent: a name-sorted list of VK_
 * keys with readable labels, a fixed list of common navigation keys, and a map from each readable
 * field name to its integer value. Each getter calls init first, and init returns at once when
 * allkeys is already set.
 */
package utils.keymapping;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Serves only as the comparator that sorts KeyEvent fields by name.
 */
public class KeysList implements Comparator {
	
	private static String[] COMMON = { "VK_ESCAPE", "VK_UP", "VK_DOWN", "VK_LEFT", "VK_RIGHT", "VK_HOME", "VK_END",
			"VK_PAGE_UP", "VK_PAGE_DOWN", "VK_INSERT", "VK_DELETE" };
			
	static ArrayList commonkeys, allkeys;
	static HashMap vkmap;

	public static HashMap getVkMap() {
		init();
		return vkmap; }
	public static ArrayList getAllKeys() {
		init();
		return allkeys; }
	public static ArrayList getCommonKeys() {
		init();
		return commonkeys; }
	
	
	/**
	 * Drops the VK_ prefix, turns underscores into spaces and capitalises each word: VK_PAGE_UP
	 * becomes PAGE UP, then page up, then Page Up.
	 */
	private static String getVisibleName(String name) {
		String vis = name.substring(3);
		vis = vis.replace('_', ' ');
		vis = vis.toLowerCase().trim();
		boolean capitalise = true;
		StringBuffer cc = new StringBuffer();
		for(int k=0;k<vis.length();k++){
			char c = vis.charAt(k);
			if (capitalise){
				capitalise=false;
				cc.append(Character.toUpperCase(c));
			}
			else cc.append(c);
			if (c==' ') capitalise = true;
		}
		vis = cc.toString();
		return vis;
	}
	
	private static void init() {
		if (allkeys!=null) return;
		ArrayList tmp =  new ArrayList();
		
	
		Field[] fields = KeyEvent.class.getDeclaredFields();
		Arrays.sort(fields, new KeysList());
		for(int i=0;i<fields.length;i++){
				String name = fields[i].getName();
				if (name.startsWith("VK_") 
					&& name.indexOf("JAPAN")==-1
					&& name.indexOf("KANA")==-1
					&& name.indexOf("KANJI")==-1
					&& name.indexOf("KATAKANA")==-1
					&& name.indexOf("INPUT_METHOD_")==-1
					&& name.indexOf("UNDEFINED")==-1){
					// Each entry is a pair of constant name and label.
					tmp.add(new String[] { name, getVisibleName(name) });
				}
		}
		
		allkeys = tmp;
				
		tmp =  new ArrayList();		
		for(int i=0;i<COMMON.length;i++)
				tmp.add(new String[] { COMMON[i], getVisibleName(COMMON[i]) });				
		commonkeys = tmp;

		HashMap map = new HashMap();
		// Covers all declared fields, not only VK_ ones; any field that can't be read statically
		// or isn't a Number is skipped by the catch.
		for(int i=0;i<fields.length;i++){
			try {
				map.put(fields[i].getName(), 
						new Integer(((Number)fields[i].get(null)).intValue()));
			} catch (Throwable t){}
		}
		vkmap = map;
		

	}
	
	public int compare(Object arg0, Object arg1) {
		Field f0 = (Field)arg0;
		Field f1 = (Field)arg1;
		return f0.getName().compareTo(f1.getName());
	}

}
