package com.syrorio.shelp.proxy;

import com.syrorio.SafeResourceBundle;
import com.syrorio.sdesktop.VersionFiles;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.ResourceBundle;

import utils.site.StringEscaper;
import utils.stream.StreamUtils;

/**
 * This class works as a wrapper for translation files.
 * This class will automatically re-load the translation bundle
 * if it has changed. Furthermore, it will automatically update itself
 * if the custom translation is also updated.
 *
 */
public class TranslationWrapper
{
    /** The additional translations file. */
    private File additionalTranslations;
    /** Last modified timestamp of the additional translations file. */
    private long additionalLastModified = 0l;
    /** MD5 as a hex string of the additional translations file. */
    private String additionalMD5;
    
    /** The actual translations file. */
    private File originalTranslations;
    /** Last modified timestamp of the original translations file. */
    private long originalLastModified = 0l;
    /** MD5 as a hex string of the original translations file. */
    private String originalMD5;
    
    /** The data contained in the translations bundle, making any substitutions. */
    byte[] translationData = new byte[0];
    /**
     * Raw bytes of the additional translations file as last read. Stays empty until that file
     * exists and is read.
     */
    byte[] customData = new byte[0];
    
    private SafeResourceBundle bundle;
    
    /** JavaScript snippet defining a translations object for a fixed set of keys. */
    private String embedJSTranslations;

    /**
     * Checks for a reload first. Stays null until a reload gets far enough to build the snippet.
     */
    public String getEmbedJSTranslations() {
    	reload();
		return embedJSTranslations;
	}

	/**
     * Create the wrapper.
     * @param original The original translations file.
     * @param additional The additional translations file.
     */
    public TranslationWrapper(final File original, final File additional)
    {
        this.originalTranslations = original;
        this.additionalTranslations = additional;
    }
    
    /**
     * Get the serialised translation data.
     * @return The serialised translation data, making any necessary substitutions.
     */
    public synchronized byte[] getTranslationData()
    {
    	reload();
        // Returns a copy so callers cannot alter the cached data.
        return translationData.clone();
    }
    
    /**
     * Get the time when any underlying file was last changed.
     * @return The timestamp this object was last modified.
     */
    public synchronized long getLastModified()
    {
        // The later of the two timestamps is returned. Each comes from
        // File.lastModified, which is 0 for a missing file.
        if (additionalLastModified > originalLastModified)
            return additionalLastModified;
        
        return originalLastModified;
    }

    /**
     * Calculates whether the in-memory copy of either of the files
     * has actually changed.
     * @return True if anything has actually changed, otherwise false.
     */
    private synchronized boolean hasChanged()
    {
         // The hashes are null until the first reload records them, which forces a load.
         if (originalMD5 == null || additionalMD5 == null)
             return true;

         // If both files exist and their timestamps match, hashing is skipped. Otherwise the MD5s
         // decide, so a changed timestamp alone does not trigger a reload.
         if (originalTranslations.exists() && originalTranslations.lastModified() == originalLastModified &&
             additionalTranslations.exists() && additionalTranslations.lastModified() == additionalLastModified)
         {
             return false;
         }

         final String newOriginalMD5 = VersionFiles.getMD5OfFile(originalTranslations);
         final String newAdditionalMD5 = VersionFiles.getMD5OfFile(additionalTranslations);

         if (!newOriginalMD5.equals(originalMD5))
         {
             return true;
         }

         if (!newAdditionalMD5.equals(additionalMD5))
         {
             return true;
         }

         return false;
     }

     /**
      * Attempts to reload the translation bundle. If, after reloading,
      * there is error of any kind, it is logged and otherwise ignored.
      */
    private synchronized void reload()
    {
        if(!hasChanged()) {
        	return;
        }
        
        try
        {
            // The original file must load. If it fails, the outer catch logs the error and all
            // previous state is kept.
            BufferedInputStream bin = new BufferedInputStream(new FileInputStream(originalTranslations));
            try
            {
                bundle = new SafeResourceBundle(bin);
            }
            finally
            {
                bin.close();
            }

            // A failure with the additional file is only logged. The original bundle is still
            // serialised, and customData may hold bytes that could not be parsed.
            if (additionalTranslations.exists())
            {
                try
                {
                    bin = new BufferedInputStream(new FileInputStream(additionalTranslations));
                    try
                    {
                        customData = StreamUtils.readAll(bin);
                    }
                    finally
                    {
                        bin.close();
                    }
                
                    SafeResourceBundle additionalBundle = new SafeResourceBundle(new ByteArrayInputStream(customData));
                    bundle.setSubstitutionBundle(additionalBundle);
                }
                catch (final Throwable t)
                {
                    t.printStackTrace();
                    System.out.println("[TranslationWrapper] Unable to update property list.");
                }
            }
            
            translationData = serialise(bundle);

            // Timestamps and hashes are recorded only after the bundle has been built, so a failed
            // load is retried on the next call.
            originalLastModified = originalTranslations.lastModified();
            additionalLastModified = additionalTranslations.lastModified();

            originalMD5 = VersionFiles.getMD5OfFile(originalTranslations);
            additionalMD5 = VersionFiles.getMD5OfFile(additionalTranslations);
            
            // Builds a JavaScript object that maps fixed English labels to the current
            // translations of twelve keys. For example, 'Recommended' takes the RECOMMENDED2
            // entry.
            StringBuffer buffer = new StringBuffer();
            buffer.append("var translations =\n");
            buffer.append("{\n");
            buffer.append("\t'Download': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("DOWNLOAD"))).append("',\n");
            buffer.append("\t'All Downloads': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("ALL_DOWNLOADS"))).append("',\n");
            buffer.append("\t'Download Full Installer': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("DOWNLOAD_FULL_INSTALLER"))).append("',\n");
            buffer.append("\t'Launch using Java': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("LAUNCH_USING_JAVA"))).append("',\n");
            buffer.append("\t'Recommended': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("RECOMMENDED2"))).append("',\n");
            buffer.append("\t'All Online': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("ALL_ONLINE"))).append("',\n");
            buffer.append("\t'All Offline': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("ALL_OFFLINE"))).append("',\n");
            buffer.append("\t'Online': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("ONLINE"))).append("',\n");
            buffer.append("\t'Offline': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("OFFLINE"))).append("',\n");
            buffer.append("\t'Start': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("START"))).append("',\n");
            buffer.append("\t'Loading': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("LOADING"))).append("',\n");
            buffer.append("\t'All': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("ALL"))).append("'\n");
            buffer.append("};\n");
            
            embedJSTranslations = buffer.toString();
        }
        catch (final Throwable t)
        {
            t.printStackTrace();
            System.out.println("[TranslationWrapper] Unable to update property list.");
        }
    }
     
    /**
     * Turn a resource bundle into a key-value pairs,
     * one-per-line property file.
     * @param bundle The resource bundle to translate.
     * @return A byte array of the unicode string.
     */
    private synchronized byte[] serialise(final ResourceBundle bundle) {
        // The output starts with charset=UTF-8. A charset key in the bundle is skipped, so that
        // header appears only once. Each entry is written as key, tab, " = ", tab, value.
        final StringBuffer buffer = new StringBuffer();
        
        buffer.append("charset=UTF-8\n");

        final Enumeration keyEnumeration = bundle.getKeys();

        while (keyEnumeration.hasMoreElements()) {
            final String key = (String)keyEnumeration.nextElement();
            final String value = bundle.getString(key);

            if (key.equals("charset")) {
                continue;
            }
            
            buffer.append(key).append("\t = \t").append(value).append("\n");
        }

         try {
             return buffer.toString().getBytes("UTF8");
         } catch (final Throwable t) {
             t.printStackTrace();
             // Falls back to the platform default encoding only if the UTF8 name is rejected.
             return buffer.toString().getBytes();
         }
    }
     
    /**
     * Matches the original file's name either exactly or with ".txt" added, e.g. "fr" matches
     * "fr.txt".
     */
    public boolean isBasedOnTranslationFile(final String name)
    {
        if (originalTranslations.getName().equals(name))
            return true;

        if (originalTranslations.getName().equals(name+".txt"))
            return true;

        return false;
    }

	/**
	 * Returns the cached array itself, not a copy as getTranslationData does.
	 */
	public byte[] getCustomData() {
		reload();
		return customData;
	}
}
