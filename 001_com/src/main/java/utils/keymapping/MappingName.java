package utils.keymapping;

import java.util.Locale;

/**
 * The name of a keyboard layout: OS_language_COUNTRY_LanguageName[_keyboardID], for example
 * "Windows_en_GB_English". Missing parts are empty.
 */
public class MappingName
{
	public String os = "", languageCode = "", countryCode = "", languageName = "", keyboardID = "";

	public MappingName(String name)
	{
		String[] p = name.split("_", -1);
		if (p.length > 0) os = p[0];
		if (p.length > 1) languageCode = p[1];
		if (p.length > 2) countryCode = p[2];
		if (p.length > 3) languageName = p[3];
		if (p.length > 4) keyboardID = p[4];
	}

	public MappingName(Locale locale)
	{
		os = KeyMapping.getOSPrefix();
		languageCode = locale.getLanguage();
		countryCode = locale.getCountry();
		languageName = locale.getDisplayLanguage(Locale.UK);
	}

	/** The layout this machine's default locale implies. */
	public static MappingName getMappingForThisOS()
	{
		return new MappingName(Locale.getDefault());
	}

	public String getKeyboardID()
	{
		return keyboardID;
	}

	public boolean matchesOSAndKeyboardOf(MappingName other)
	{
		return os.equalsIgnoreCase(other.os) && keyboardID.length() > 0 && keyboardID.equalsIgnoreCase(other.keyboardID);
	}

	public boolean matchesOSAndLanguageOf(MappingName other)
	{
		return os.equalsIgnoreCase(other.os) && languageName.equalsIgnoreCase(other.languageName);
	}

	public String toString()
	{
		return os + "_" + languageCode + "_" + countryCode + "_" + languageName + (keyboardID.length() > 0 ? "_" + keyboardID : "");
	}
}
