/*
 * Serialises an object graph to indented JSON text by reflection, optionally wrapped in a callback
 * call. The public entry points create a buffer and hand it to the recursive
 * generateJSON(StringBuffer, int, Object), which dispatches on the runtime class. Arrays become
 * bracketed lists, strings are quoted through escape, boxed numbers and booleans are written as
 * text, and any other object becomes a brace block of its public instance fields, each value going
 * through the same recursion.
 */
package utils.json;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import utils.xml.XML14Util;

public class JSONUtil {

	public static String generateJSON(Object o) throws IllegalArgumentException, IllegalAccessException{
		return generateJSON((String)null, o);
	}
	
	private static String escape(String v){
		StringBuffer b = new StringBuffer();
		for(int i=0;i<v.length();i++){
			char ch = v.charAt(i);
			if (ch=='"' || ch=='\\') b.append('\\').append(ch);
			else if (ch=='\n') b.append("\\n");
			else if (ch=='\r') b.append("\\r");
			else if (ch=='\t') b.append("\\t");
			else if (ch<0x20){
				String h = Integer.toHexString(ch);
				b.append("\\u");
				for(int p=h.length();p<4;p++) b.append('0');
				b.append(h);
			}
			else b.append(ch);
		}
		return b.toString();
	}
	
	public static String generateJSON(String callBack, Object o) throws IllegalArgumentException, IllegalAccessException{
		
		StringBuffer s = new StringBuffer();
		generateJSON(s, 0, o);
		// An empty or null callback returns the bare JSON; otherwise the result reads
		// callBack(json);.
		if (callBack==null || callBack.length()==0) return s.toString();
			else return callBack+"("+s.toString()+");";
		
	}
	
	public static void generateJSON(StringBuffer s, int indent, Object o) throws IllegalArgumentException, IllegalAccessException{
		// A null value at top level or as an array element writes nothing at all; the object
		// branch writes null for null field values itself.
		if (o==null) return;
		
		Class c = (Class) o.getClass();
		
		if (c.isArray()==true){
			int len = Array.getLength(o);
			s.append("[").append("\n");
			for(int k=0;k<len;k++){
				if (k>0) s.append(",\n");
				Object knt = Array.get(o, k);
				generateJSON(s, indent+ 2, knt);
			}
			s.append("\n");
			s.append(XML14Util.getIndent(indent)).append("]");
			return;
		}
		
		if (c==String.class)
			s.append("\"").append(escape(String.valueOf(o))).append("\"");
		else if (c==Double.TYPE || c==Integer.TYPE || c==Float.TYPE)
			s.append(c);
		else if (c==Double.class || c==Integer.class || c==Float.class || c==Long.class){
			Number n = (Number) o;
			s.append(n.toString());
		}
		else if (c==Boolean.class)
			s.append(String.valueOf((Boolean)o));
		
		else if (c==Boolean.TYPE)
				s.append(c);
		else {
			
			// Only public instance fields are written, inherited ones included, in the order reflection
			// returns them.
			Field[] fs = c.getFields();
			
			s.append(XML14Util.getIndent(indent)).append("{").append("\n");
			
			// w counts fields written so far, so a comma goes only between written fields and
			// skipped static fields leave no stray separator.
			int w = 0;
			for(int k=0;k<fs.length;k++){
				Field f = fs[k];
				if (Modifier.isStatic(f.getModifiers())) continue;
				Object knt =  f.get(o);				
				if (w++>0) s.append(",\n");
				String fieldname = f.getName();
				s.append(XML14Util.getIndent(indent+1));
				s.append("\"").append(fieldname).append("\"").append(": ");
								
				if (knt==null) s.append("null");
				else generateJSON(s, indent+1, knt);
				
			}
			
			s.append("\n");
			s.append(XML14Util.getIndent(indent)).append("}");
			
		}
		
	}
	
}
