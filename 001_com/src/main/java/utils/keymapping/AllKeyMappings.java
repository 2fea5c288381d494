package utils.keymapping;

import com.syrorio.nodelink.utils.DataUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * The keyboard layouts the code names: US and UK English, German, Spanish and Czech, under each OS
 * prefix (the same tables for each OS). Each layout is the character of every key of the main
 * block, with no modifier, with Shift and with AltGr; it is written in the stream form that
 * KeyMapping.loadMapping reads and loaded from it.
 */
public class AllKeyMappings
{
	/** Key codes (java.awt.event.KeyEvent VK_ values) of the main block, in the order of the tables. */
	private static final int[] KEYS = {
		192, '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 45, 61,
		'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O', 'P', 91, 93,
		'A', 'S', 'D', 'F', 'G', 'H', 'J', 'K', 'L', 59, 222, 92,
		153, 'Z', 'X', 'C', 'V', 'B', 'N', 'M', 44, 46, 47,
		32 };

	private static final String EMPTY = new String(new char[KEYS.length]);

	/** '\0' marks a key that gives nothing with that modifier. */
	private static final String[][] LAYOUTS = {
		{ "en_US_English",
			"`1234567890-=qwertyuiop[]asdfghjkl;'\\\0zxcvbnm,./ ",
			"~!@#$%^&*()_+QWERTYUIOP{}ASDFGHJKL:\"|\0ZXCVBNM<>? ",
			null },
		{ "en_GB_English",
			"`1234567890-=qwertyuiop[]asdfghjkl;'#\\zxcvbnm,./ ",
			"\u00ac!\"\u00a3$%^&*()_+QWERTYUIOP{}ASDFGHJKL:@~|ZXCVBNM<>? ",
			"\0\0\0\0\u20ac" + EMPTY.substring(5) },
		{ "de_DE_German",
			"^1234567890\u00df\u00b4qwertzuiop\u00fc+asdfghjkl\u00f6\u00e4#<yxcvbnm,.- ",
			"\u00b0!\"\u00a7$%&/()=?`QWERTZUIOP\u00dc*ASDFGHJKL\u00d6\u00c4'>YXCVBNM;:_ ",
			"\0\0\u00b2\u00b3\0\0\0{[]}\\\0@\0\u20ac\0\0\0\0\0\0\0\0~\0\0\0\0\0\0\0\0\0\0\0\0|\0\0\0\0\0\0\u00b5\0\0\0\0" },
		{ "es_ES_Spanish",
			"\u00ba1234567890'\u00a1qwertyuiop`+asdfghjkl\u00f1\u00b4\u00e7<zxcvbnm,.- ",
			"\u00aa!\"\u00b7$%&/()=?\u00bfQWERTYUIOP^*ASDFGHJKL\u00d1\u00a8\u00c7>ZXCVBNM;:_ ",
			"\\|@#~\u20ac\u00ac\0\0\0\0\0\0\0\0\u20ac\0\0\0\0\0\0\0[]\0\0\0\0\0\0\0\0\0\0{}\0\0\0\0\0\0\0\0\0\0\0\0" },
		{ "cs_CZ_Czech",
			";+\u011b\u0161\u010d\u0159\u017e\u00fd\u00e1\u00ed\u00e9=\u00b4qwertzuiop\u00fa)asdfghjkl\u016f\u00a7\u00a8\\yxcvbnm,.- ",
			"\u00b01234567890%\u02c7QWERTZUIOP/(ASDFGHJKL\"!'|YXCVBNM?:_ ",
			null },
	};

	private static final String[] OS_PREFIXES = { "Windows", "Mac", "Linux" };

	public static final String[] AllKeyMappingNames = new String[OS_PREFIXES.length * LAYOUTS.length];
	static {
		for (int o = 0; o < OS_PREFIXES.length; o++)
			for (int l = 0; l < LAYOUTS.length; l++)
				AllKeyMappingNames[o * LAYOUTS.length + l] = OS_PREFIXES[o] + "_" + LAYOUTS[l][0];
	}

	/** The layout of that exact name, or null if there is none. */
	public static KeyMapping generateKeyMapping(String exactName)
	{
		for (int o = 0; o < OS_PREFIXES.length; o++)
			for (int l = 0; l < LAYOUTS.length; l++)
				if (exactName.equals(OS_PREFIXES[o] + "_" + LAYOUTS[l][0]))
					{
					try {
						return KeyMapping.loadMapping(new ByteArrayInputStream(toStream(exactName, LAYOUTS[l])), false);
					} catch (Exception x) {
						x.printStackTrace();
						return null;
					}
				}
		return null;
	}

	private static byte[] toStream(String name, String[] layout)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataUtils.writeStringUTF8(out, name);
		String[][] modifiers = { {}, { "VK_SHIFT" }, { "VK_ALT_GRAPH" } };
		for (int s = 0; s < modifiers.length; s++) {
			String keys = layout[s + 1];
			if (keys == null) continue;
			out.write(KeyMapping.NEW_SECTION);
			DataUtils.writeInt(out, modifiers[s].length);
			for (int m = 0; m < modifiers[s].length; m++)
				DataUtils.writeStringUTF8(out, modifiers[s][m]);
			for (int k = 0; k < KEYS.length; k++) {
				char c = keys.charAt(k);
				if (c == '\0') continue;
				out.write(KeyMapping.KEY_MAPPING);
				out.write(KEYS[k]);
				out.write(c >> 8);
				out.write(c);
			}
		}
		return out.toByteArray();
	}
}
