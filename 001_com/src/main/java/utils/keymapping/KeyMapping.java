/*
 * Loads keyboard layouts from a binary stream, maps each typed character to a key code plus
 * modifiers, and picks the best layout for the current OS and locale. Lookups go through
 * getKeyMapping, which tries several name patterns in turn and fetches each candidate with
 * getMappingForExactNameOrNull. That method caches generated layouts in a shared map under a lock.
 * Each layout holds three maps filled together by loadMapping, with key code and modifiers packed
 * into one integer by mergeKcode and unpacked by demergeKcode.
 */
package utils.keymapping;

import com.syrorio.nodelink.utils.DataUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import utils.ostools.OS;

public class KeyMapping {

	private static class LenComparator implements Comparator<String> {
		public int compare(String s1, String s2) {
			return s1.length()-s2.length();
		}
	}
	
	/**
	 * Each modifier takes its own decimal digit, so a combination is a plain sum; for example
	 * Shift plus AltGr is 1 + 100 = 101. requiresModifier relies on this.
	 */
	public static int SHIFT = 1, ALT=10, ALT_GRAPH=100, CONTROL=1000;
	/**
	 * Positions in the array returned by demergeKcode and getCodeAndModifiersFor.
	 */
	public static int INDEX_KCODE = 0, INDEX_MODIFIERS = 1;
	
	/**
	 * When true, loadMapping records sections whose modifiers are exactly ALT as ALT_GRAPH
	 * instead.
	 */
	public static boolean CONVERT_ALT_ONLY_TO_ALTGR_ONLY = false;
	
	/**
	 * Tag bytes that start each record in a layout stream read by loadMapping.
	 */
	static byte NEW_SECTION = 1;
	static byte KEY_MAPPING = 2;
	
	
	static Object mappings_LOCK = new Object();	
	/**
	 * Layouts already generated, keyed by exact name; reads and writes go through mappings_LOCK.
	 */
	static HashMap<String, KeyMapping> mappings = new HashMap<String, KeyMapping>();

	/**
	 * Last result of the locale guess; a null result is not remembered, so each later call guesses
	 * again.
	 */
	private static KeyMapping localeKeyMapping;
	
	public static KeyMapping getKeyMappingByCurrentLocaleOrDefault(){
		KeyMapping keyMapping = getKeyMappingByCurrentLocaleOrNull(false);
		if(keyMapping==null){
			MappingName mn = new MappingName(Locale.US);
			return getKeyMapping(mn);
		}else{
			return keyMapping;
		}
		
	}
	
	public static KeyMapping getKeyMappingByCurrentLocaleOrNull(){
		return getKeyMappingByCurrentLocaleOrNull(false);
	}

	/**
	 * refresh forces a new guess even when a layout is already cached.
	 */
	public static KeyMapping getKeyMappingByCurrentLocaleOrNull(boolean refresh){
		if(localeKeyMapping==null || refresh==true){
			MappingName guessLocaleName = MappingName.getMappingForThisOS();			
			localeKeyMapping = getKeyMapping(guessLocaleName);			
		}
		return localeKeyMapping;
	}

	/**
	 * Tries, in order: a layout matching OS and keyboard, the exact name, the canonical name for
	 * the language and country, a language match whose two codes agree, then the first language
	 * match. Returns null if all of these fail or the language is empty.
	 */
	public static KeyMapping getKeyMapping(MappingName guessLocaleName){

		String[] allnames = AllKeyMappings.AllKeyMappingNames;
		// if a keyboard is given, first look for a mapping matching OS and keyboard

		if (guessLocaleName.getKeyboardID()!=null && guessLocaleName.getKeyboardID().length()>0){
			for(String name:allnames){
				MappingName newmap = new MappingName(name);
				if (newmap.matchesOSAndKeyboardOf(guessLocaleName)){
					KeyMapping kmap = getMappingForExactNameOrNull(name);	
					if (kmap!=null) return kmap;	
				}
			}
		}

		// get exact match including keyboard & other name
		String exactName = guessLocaleName.toString();
		KeyMapping kmap = getMappingForExactNameOrNull(exactName);	
		if (kmap!=null) return kmap;	

		String language = guessLocaleName.languageName;
		if (language.length()==0) return null;
		language = language.toLowerCase();

		// get canonical variant for a given language
		String canonicalName = getCanonicalNameFor(language, guessLocaleName.countryCode);
		if (canonicalName!=null){
			kmap = getMappingForExactNameOrNull(canonicalName);	
			if (kmap!=null) return kmap;	
		}

		// get any matches for language only

		ArrayList<String> matching = new ArrayList<String>();
		for(int k=0;k<allnames.length;k++){
			MappingName mn = new MappingName(allnames[k]);
			if (mn.matchesOSAndLanguageOf(guessLocaleName)){
				matching.add(allnames[k]);
			}
		}

		// prefer a match whose two codes before the language name are equal
		for(String name:matching){
			// Assumes each matching name has at least three underscore-separated parts. For a name
			// such as Windows_fr_FR_French the parts fr and FR compare equal ignoring case,
			// whereas Windows_fr_BE_French gives fr and be and is passed over.
			String[] elements = name.split("_");
			String country = elements[elements.length-3].toLowerCase();
			String lang = elements[elements.length-2].toLowerCase();
			if (country.equals(lang)){
				return getMappingForExactNameOrNull(name);
			}
		}

		// With no equal-code match, the first matching name in AllKeyMappingNames order wins.
		if (matching.size()>0) return getMappingForExactNameOrNull(matching.get(0));

		return null;
	}
	
	
	private static String getExactNameFor(Locale locale) {
		// Joins the OS prefix, the locale's string form and the locale's language name as
		// displayed in UK English.
		String language = locale.getDisplayLanguage(Locale.UK);
		return getOSPrefix()+locale+"_"+language;
	}

	/**
	 * Falls back from the exact name to a best-fit search on the parsed name, then to the US
	 * layout.
	 */
	public static KeyMapping getMappingForExactNameOrBestFit(String name){
		KeyMapping kmap = getMappingForExactNameOrNull(name);
		if (kmap!=null) return kmap;	

		MappingName mname = new MappingName(name);
		kmap = getKeyMapping(mname);

		if (kmap==null){
			mname = new MappingName(Locale.US);
			kmap = getKeyMapping(mname);
		}

		return kmap;

	}

	/**
	 * Generation runs outside the lock, so two threads may both build the same layout and the
	 * later put replaces the earlier. A null result is never cached and is retried on the next
	 * call.
	 */
	public static KeyMapping getMappingForExactNameOrNull(String exactName) {
		synchronized (mappings_LOCK) {
			KeyMapping km = mappings.get(exactName);
			if (km!=null) return km;
		}
		KeyMapping m = AllKeyMappings.generateKeyMapping(exactName);
		synchronized (mappings_LOCK) {
			if (m!=null) mappings.put(exactName, m);
		}
		return m;
	}



	/**
	 * Filled together by loadMapping for each character seen the first time: by bare key code, by
	 * merged code, and from character to merged code.
	 */
	HashMap<Integer, Character> kcode_to_char = new HashMap<Integer, Character>();
	HashMap<Integer, Character> fullcode_to_char = new HashMap<Integer, Character>();
	HashMap<Character, Integer> char_to_fullcode = new HashMap<Character, Integer>();

	String layoutCode;
	
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(layoutCode+"\n");
		Object[] keys = fullcode_to_char.keySet().toArray();
		for(int i=0;i<keys.length;i++){
			sb.append(keys[i]+" = "+fullcode_to_char.get(keys[i])+"\n");
		}
		return sb.toString();
	}
	
	

	public String getName() {
		return layoutCode;
	}

	public Character[] listAllChars() {
		Object[] allchars = char_to_fullcode.keySet().toArray();
		Character[] ch = new Character[allchars.length];
		for(int i=0;i<ch.length;i++) ch[i] = (Character) allchars[i];
		return ch;
	}

	public boolean requiresAlt(int modifiers) { return requiresModifier(ALT, modifiers); }
	public boolean requiresShift(int modifiers) { return requiresModifier(SHIFT, modifiers); }
	public boolean requiresControl(int modifiers) { return requiresModifier(CONTROL, modifiers); }
	public boolean requiresAltGraph(int modifiers) { return requiresModifier(ALT_GRAPH, modifiers); }

	/**
	 * Isolates the digit of MODIFIER. With modifiers 1101 and ALT_GRAPH, 1101 % 1000 = 101 and 101
	 * - 1 = 100, which matches. With ALT, 1101 % 100 = 1 and 1 - 1 = 0, which does not.
	 */
	public boolean requiresModifier(int MODIFIER, int modifiers) {
		modifiers = modifiers % (MODIFIER*10);
		modifiers = modifiers - (modifiers%MODIFIER);
		if (modifiers==MODIFIER) return true;
		else return false;
	}


	/**
	 * Returns 0 for a character the layout can't type, whereas getCodeAndModifiersFor returns
	 * null.
	 */
	public int getMergedCodeFor(char c) {
		Integer obj = char_to_fullcode.get(new Character(c));
		if (obj==null) return 0;
		return obj;
	}
	
	public int[] getCodeAndModifiersFor(char c) {
		Integer obj = char_to_fullcode.get(new Character(c));
		if (obj==null) return null;
		int fullcode = obj;
		return demergeKcode(fullcode);
	}

	/**
	 * Key code 65 with Shift gives 65 + 100000 = 100065, and demergeKcode splits it back by
	 * remainder and quotient into 65 and 1. Key codes must stay below 100000 to round-trip.
	 */
	public static int mergeKcode(int kcode, int modifiers) {
		return kcode + 100000*modifiers;
	}
	
	public static int[] demergeKcode(int merged) {
		int[] tmp = new int[2];
		tmp[0] = merged % 100000;
		tmp[1] = merged / 100000;
		return tmp;
	}	
	
	/**
	 * Letters and digits are kept, and withUnderScores decides whether a hyphen is kept or made an
	 * underscore. Any other character becomes an underscore, so "en-US x" with true gives en_US_x.
	 */
	public static String sanitise(String s, boolean withUnderScores) {
		StringBuffer sb = new StringBuffer();
		int len =s.length();
		for(int i=0;i<len;i++){
			char c = s.charAt(i);
			if (c=='-'){
				if (withUnderScores) sb.append('_');
				else sb.append(c);
			}
			else if (Character.isLetterOrDigit(c)) sb.append(c);
			else sb.append('_');
		}
		return sb.toString();		
	}

	/**
	 * Any failure, including a bad gzip header, is printed and yields null instead of an
	 * exception.
	 */
	public static KeyMapping loadMappingSafeZipped(InputStream in, boolean inDebug){
		try {
			return loadMapping(new GZIPInputStream(in), inDebug);
		} catch (Throwable x){
			x.printStackTrace();
			return null;
		}
	}

	/**
	 * After the header string, records are read until the end of the stream. NEW_SECTION gives a
	 * modifier count and that many modifier names. KEY_MAPPING gives one key-code byte and a
	 * character, which take the current section's modifiers. A zero key code or an unknown tag
	 * returns null.
	 */
	public static KeyMapping loadMapping(InputStream in, boolean inDebug) throws Exception{

		KeyMapping km = new KeyMapping();
		km.layoutCode = DataUtils.readNStringUTF8(in, 100*1000).trim();
		if (inDebug) System.out.println("Layout: "+km.layoutCode);

		int m, kcode, modifiers=0;
		char ch;
		try {

			while ((m=in.read())!=-1){			
				if (m==NEW_SECTION){
					if (inDebug) System.out.println(" ----- NEW SECTION ----- ");
					int mods = DataUtils.readInt(in);
					// Modifiers apply per section, so the sum restarts; unrecognised names add
					// nothing.
					modifiers = 0;
					for(int i=0;i<mods;i++){
						String modifier = DataUtils.readNStringUTF8(in, 100*1000);
						if (inDebug) System.out.println(" --- Modifier: "+modifier);
						if (modifier.equals("VK_SHIFT")) modifiers+=SHIFT;
						else if (modifier.equals("VK_ALT")) modifiers+=ALT;
						else if (modifier.equals("VK_ALT_GRAPH")) modifiers+=ALT_GRAPH;
						else if (modifier.equals("VK_CONTROL")) modifiers+=CONTROL;
					}
									
					if (CONVERT_ALT_ONLY_TO_ALTGR_ONLY && modifiers==ALT){
						modifiers=ALT_GRAPH;
						if (inDebug) System.out.println(" --- WARNING - converting this modifier to Alt Graph only");
					}
				} 
				else if (m==KEY_MAPPING) {
					kcode = in.read();
					ch = DataUtils.readChar(in);
					if (kcode==0){
						System.err.println("WARNING! key mapping "+km.layoutCode+" contains a ZERO keycode!");
						return null;
					}
					
					Character CH = new Character(ch);
					// On Windows, a character already stored with Alt is dropped when it appears
					// again with AltGr, so the check below stores the AltGr version instead.
					if (km.char_to_fullcode.containsKey(CH) && OS.isWindows()){
						if (km.requiresAltGraph(modifiers)){
							int exfullcode = km.char_to_fullcode.get(CH);
							int exmodifiers = demergeKcode(exfullcode)[1];
							if (km.requiresAlt(exmodifiers)){
								km.char_to_fullcode.remove(CH);
								System.err.println("WARNING! overwriting ["+CH+"] to use AltGr instead of Alt");
							}
							
						}
					}
					
					
					// Otherwise the first mapping of a character wins and later ones are ignored.
					if (!km.char_to_fullcode.containsKey(CH)) {
										
						if (inDebug) System.out.println(kcode+" = "+ch);					
						int fullCode = mergeKcode(kcode, modifiers);					
					
						km.char_to_fullcode.put(new Character(ch), new Integer(fullCode));
						km.kcode_to_char.put(new Integer(kcode), new Character(ch));
						km.fullcode_to_char.put(new Integer(fullCode), new Character(ch));
						
					}
					
				}
				else {
					System.out.println("PROBLEM LOADING KEYMAP "+m);
					return null;
				}
			}
		} catch (EOFException fce){
			// do nothing
		}

		try {
			in.close();
		} catch (IOException ioe){}
		if (inDebug) System.out.println("Finished Printing.");

		return km;
	}

	public static boolean diffLayouts(KeyMapping m1, KeyMapping m2) {
		return diffLayouts(m1, m2, true);
	}
	
	/**
	 * Prints every merged code whose character differs or is missing in the other layout. It then
	 * repeats with the layouts swapped, so codes present only in m2 are also reported. andSwitch
	 * set to false stops the second pass from recursing again.
	 */
	private static boolean diffLayouts(KeyMapping m1, KeyMapping m2, boolean andSwitch) {

		boolean matched = true;

		System.out.println("\n\n ------ Comparing "+m1.layoutCode+" to "+m2.layoutCode+" ------");

		// Pads merged codes to nine digits so the printed lines align.
		DecimalFormat df = new DecimalFormat("000000000");

		Iterator<Integer> it = m1.fullcode_to_char.keySet().iterator();
		while(it.hasNext()){
			Integer kcode = it.next();
			Character c1 = m1.fullcode_to_char.get(kcode);
			Character c2 = m2.fullcode_to_char.get(kcode);
			if (c2 == null) {
				matched = false;
				System.out.println(df.format(kcode)+" produces "+c1+" in "+m1.layoutCode+" but nothing in "+m2.layoutCode);
			}
			else if (c1.charValue()!=c2.charValue()){
				matched = false;
				System.out.println(df.format(kcode)+" produces "+c1+" in "+m1.layoutCode+" but "+c2+" in "+m2.layoutCode);
			}
		}
		
		// The recursive call comes first in the expression, so the reverse pass always runs and
		// prints even after a mismatch.
		if (andSwitch)
			matched = diffLayouts(m2, m1, false) && matched;
		
		return matched;
		
	}

	
	/**
	 * Fixed overrides for languages or countries with no layout of their own. countryCode is
	 * dereferenced for every language except Catalan and Malay, so it must be non-null then.
	 */
	public static String getCanonicalNameFor(String language, String countryCode) {
		if (language.equalsIgnoreCase("Catalan")) return getOSPrefix()+"_es_ES_Spanish";
		if (language.equalsIgnoreCase("English")){
			if (countryCode.equalsIgnoreCase("GB") || countryCode.equalsIgnoreCase("IE")){
				return getOSPrefix()+"_en_GB_English";
			}
			else {
				return getOSPrefix()+"_en_US_English";
			}
		}
		if (language.equalsIgnoreCase("Malay")) return getOSPrefix()+"_en_US_English";
		
		if (countryCode.equalsIgnoreCase("AL")) return getOSPrefix()+"_cs_CZ_Czech";
		if (countryCode.equalsIgnoreCase("MY")) return getOSPrefix()+"_en_US_English";
		
		return null;
	}
	

	public static String getOSPrefix() {
		if (OS.isMacOS()) return "Mac";
		else if (OS.isWindows()) return "Windows";
		else return "Linux";
	}
	
	public static void main(String[] args){
		String name = "Mac_de__German__";
		MappingName mapping = new MappingName(name);
		System.out.println(getKeyMapping(mapping));
		
	}

}
