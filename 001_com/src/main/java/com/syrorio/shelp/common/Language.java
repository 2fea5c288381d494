/*
 * Holds the process-wide translation bundle DEFLANG, which static get calls read, along with its
 * raw bytes and language code. loadTranslations chooses a language from the installer settings and
 * loads its file from the first translations folder that exists. downloadSecondaryTranslations
 * fetches an override file from a server, caches it next to the main files as <lang>_alt.txt, and
 * sets it as DEFLANG's substitution bundle; loadCachedSecondaryTranslations applies that cached
 * copy without the network. Because loadTranslationsFrom replaces DEFLANG with a new bundle, it
 * must run before either override step, or the override is lost.
 */
package com.syrorio.shelp.common;

import com.syrorio.SafeResourceBundle;
import com.syrorio.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import jwrapper.jwutils.JWInstallApp;
import jwrapper.jwutils.JWSystem;
import jwrapper.updater.JWLaunchProperties;

public class Language
{

	// English,German,Danish,Spanish,French,Italian,Dutch,Portuguese,Swedish
	private static final String ALL_LANGUAGES = "en,de,da,es,fr,it,nl,pt,sv";
	

	// UTF Languages
	private static final String UTF8_LANGUAGE = "it,de,nl,pt,sv";
	/**
	 * Both lists are matched with String.contains, so they are tested as substrings and not as
	 * separate codes.
	 */
	private static final String ISO88591_LANGUAGE = "da,fr,es";

	
	
	// The languages and the translations in them.
	public static SafeResourceBundle DEFLANG = SafeResourceBundle.getEmptyBundle();

	/**
	 * Raw bytes of the loaded language file; null until loadTranslationsFrom succeeds.
	 */
	public static byte[] DEFLANG_SRC = null;
	
	public static String DEFLANG_ID = "en";

	public static String get(String key)
	{
		return DEFLANG.getString(key);
	}

	public static String get(String key, Object... arguments)
	{
		return DEFLANG.getString(key, arguments);
	}
	
	/**
	 * Returns true if this is one of the languages as specified in UTF8_LANGUAGE
	 */
	public static boolean isUTF8(String language)
	{
		// A null code is rejected first because String.contains would throw on null.
		if (language == null)
		{
			return false;
		}
		return UTF8_LANGUAGE.contains(language);
	}
	
	public static boolean isISO88591(String language)
	{
		if (language == null)
		{
			return false;
		}
		return ISO88591_LANGUAGE.contains(language);
	}
	

	public static boolean isSupportedLanguage(String language)
	{
		
		if (language == null)
		{
			return false;
		}
		// Compared ignoring case against the installer's list, so "EN" matches "en".
		String[] supportedLanguages = JWSystem.getSupportedLanguages();
		for (int i = 0; i < supportedLanguages.length; i++)
		{
			String lang = supportedLanguages[i];
			if (lang != null)
			{
				if (lang.equalsIgnoreCase(language))
				{
					return true;
				}
			}
		}
		return false;
	
}

	public static String getSelectedLanguage() throws IOException
	{
		// Outside a JWrapper setup, the installer settings are not consulted and English is used.
		if (!JWLaunchProperties.isJWrapperSetup())
		{
			return "en";
		}
		String requestedLanguage = JWInstallApp.getChosenLanguage();
		
		if (requestedLanguage != null)
		{
			requestedLanguage = requestedLanguage.trim();
			// A chosen language that is unsupported is dropped, so the fallbacks below decide.
			if (!isSupportedLanguage(requestedLanguage))
			{
				requestedLanguage = null;
			}
		}
		if (requestedLanguage == null)
		{
			// Fallback order: English if supported, then the first supported language, then
			// English when the list is empty.
			if (isSupportedLanguage("en"))
			{
				requestedLanguage = "en";
			}
			else
			{
				String[] supportedLanguages = JWSystem.getSupportedLanguages();
				System.out.println(supportedLanguages);
				if (supportedLanguages.length > 0)
				{
					requestedLanguage = supportedLanguages[0];
				}
				else
				{
					requestedLanguage = "en";
				}
			}
		}
		System.out.println("[Language] Got requested language: "+requestedLanguage);
		return requestedLanguage;
	}
	
	public static void loadTranslations() throws IOException
	{
		File appFolder = JWSystem.getAppFolder();
		loadTranslationsFrom(appFolder, getSelectedLanguage());
	}
	
	
	public static void loadCachedSecondaryTranslations() throws IOException
	{
		System.out.println("[Language] Loading alternative translations from disk");
		File altFile = getAlternativeLanguageFile();
		if (altFile.exists())
		{
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(altFile));
			try
			{
				byte[] languageFileBytes = StreamUtils.readAll(bis);
				SafeResourceBundle customBundle = new SafeResourceBundle(new ByteArrayInputStream(languageFileBytes));
				Language.DEFLANG.setSubstitutionBundle(customBundle);
			}
			finally
			{
				bis.close();
			}
		}
	}
	
	

	public static void loadTranslationsFrom(File appFolder, String requestedLanguage) throws IOException
	{
		System.out.println("[Language] Loading language: "+requestedLanguage+
				" from: "+appFolder.getName());
		
		// Folder search: the app folder's translations, then two paths relative to the working
		// directory; the last one is used even if it does not exist.
		File translationsFolder = new File(appFolder, "translations");
	
		if (translationsFolder.exists() == false)
		{
			translationsFolder = new File("../Branding/simplehelp/lib/translations");
		}
		
		if (translationsFolder.exists() == false)
		{
			translationsFolder = new File("./lib/translations");
		}
		
		File desiredTranslation = new File(translationsFolder, requestedLanguage+".txt");
		
		// A missing file falls back to en.txt; if that is missing too, FileInputStream throws
		// FileNotFoundException.
		if (desiredTranslation.exists() == false)
		{
			requestedLanguage = "en";
			desiredTranslation = new File(translationsFolder, requestedLanguage+".txt");
		}
		
		BufferedInputStream fin = new BufferedInputStream(new FileInputStream(desiredTranslation));
		byte[] languageFileBytes;
		try
		{
			languageFileBytes = StreamUtils.readAll(fin);
		}
		finally
		{
			fin.close();
		}

		System.out.println("[Language] Processing language file (size= "+languageFileBytes.length+") ...");
		// The bundle is built from an in-memory copy so the same bytes can be kept in DEFLANG_SRC.
		DEFLANG = new SafeResourceBundle(new ByteArrayInputStream(languageFileBytes));
		DEFLANG_SRC = languageFileBytes;
		DEFLANG_ID = requestedLanguage;
		
	}
	

	/**
	 * Gets the comma delimited list of supported languages.
	 */
	public static String getAllSupportedLanguages()
	{
		return ALL_LANGUAGES;
	}
	
	private static File getAlternativeLanguageFile() throws IOException
	{
		File appFolder = JWSystem.getAppFolder();
		String selectedLanguage = getSelectedLanguage();
		// The path depends on the selected language, so the cache for each language is kept
		// separately.
		File newFile = new File(appFolder, "translations/"+selectedLanguage+"_alt.txt");
		return newFile;
	}
	
	/**
	 * Allows translations to be overriden.
	 * <codebase> + "translations_user/" + "<language>.txt" e.g https://127.0.0.1:8000/translations_user/en.txt
	 */
	public static void downloadSecondaryTranslations(String codebase) throws IOException
	{
		if(!codebase.endsWith("/")){
			codebase = codebase + "/";
		}
		System.out.println("[CommonHelpUtil] Retrieving customised language file");
		String url = codebase + "translations_user/" + getSelectedLanguage() + ".txt";
		System.out.println("[CommonHelpUtil] Querying "+url);
		System.out.println("[Language] Querying for updated user translations from "+url);
		File altFile = getAlternativeLanguageFile();
		URL urlobj = new URL(url);
		URLConnection urlobjc = urlobj.openConnection();
		urlobjc.setUseCaches(false);
		int length = urlobjc.getContentLength();
		// An unknown or zero content length means there is no override; the cached copy is deleted
		// so a later cached load applies nothing.
		if (length <= 0)
		{
			if (urlobjc instanceof HttpURLConnection) ((HttpURLConnection)urlobjc).disconnect();
			if (altFile.exists())
			{
				altFile.delete();
			}
			return;
		}
		long lastModified = urlobjc.getLastModified();
		
		byte[] languageFileBytes;
		
		if (altFile.exists() && (lastModified != 0) && (lastModified == altFile.lastModified()))
		{
			if (urlobjc instanceof HttpURLConnection) ((HttpURLConnection)urlobjc).disconnect();
			System.out.println("[Language] Loading alternative translations from disk");
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(altFile));
			try
			{
				languageFileBytes = StreamUtils.readAll(bis);
			}
			finally
			{
				bis.close();	
			}
		
		}
		else
		{		
			System.out.println("[Language] Need to redownload alternative translations");
			InputStream urlin = urlobjc.getInputStream();
			try
			{
				languageFileBytes = StreamUtils.readAll(urlin);
			}
			finally	
			{
				try{
					if (urlobjc instanceof HttpURLConnection)
					{
						((HttpURLConnection)urlobjc).disconnect();
					}
				}catch(Throwable e){}
				try{urlin.close();}catch(Throwable e){}
			}
			System.out.println("[Language] Downloaded "+languageFileBytes.length+" bytes");
			// An empty download also clears the cache and leaves DEFLANG unchanged.
			if((languageFileBytes == null) || (languageFileBytes.length == 0)){
				if (altFile.exists())
				{
					altFile.delete();
				}
				return;
			}
			// Save the updated language file
			try
			{
				System.out.println("[Language] Saving to "+altFile);
				BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(altFile));
				try
				{
					fout.write(languageFileBytes);
				}
				finally
				{
					fout.close();
				}
				// Stamping the file with the server's time lets the next call skip the download
				// when the time is unchanged.
				altFile.setLastModified(lastModified);
			}
			catch(Throwable t)
			{
				// A failed save is only printed, so the downloaded override is still applied
				// below.
				t.printStackTrace();
			}
		}
		
		SafeResourceBundle customBundle = new SafeResourceBundle(new ByteArrayInputStream(languageFileBytes));
		// Applied to the current DEFLANG, so a later loadTranslationsFrom call discards it.
		Language.DEFLANG.setSubstitutionBundle(customBundle);
			
	}
}
