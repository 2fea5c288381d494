package com.syrorio.shelp.common;

import com.syrorio.shelp.tech.TechHelpUIArguments;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Properties;

import jwrapper.updater.JWLaunchProperties;

/**
 * This class resolves the tech help UI arguments built by a TechLaunchAPI
 * into the JWLaunchProperties as dynamic overrides.
 */
public class TechLaunchAPIResolver 
{
	
	/**
	 * Dumps the launch properties, builds the tech help UI arguments from the
	 * server URL and overrides the matching JWLaunchProperties with them.
	 * @param api API holding the launch properties and building the arguments
	 * @throws MalformedURLException
	 */
	public static void resolveIntoLaunchProps(TechLaunchAPI api) throws MalformedURLException 
	{
		//Enumerate the properties
		Properties jwprops=api.lprops;
		
		//Dump the JWLaunchProperties
		Enumeration keys=jwprops.keys();
		// Values longer than 100 characters are printed shortened with a trailing ellipsis. A null
		// value is printed as "null".
		while(keys.hasMoreElements())
		{
			String key=(String)keys.nextElement();
			String val=jwprops.getProperty(key);
			if(val!=null && val.length()>100)
			{
				System.out.println("[TechLaunchAPI] JWLaunchProperty: <"+key+">=("+val.substring(0, 99)+"...)");
			}
			else
			{
				System.out.println("[TechLaunchAPI] JWLaunchProperty: <"+key+">=("+val+")");
			}
		}

		//Get the serverurl property, falling back to update_url if it is missing
		String launchURL=JWLaunchProperties.getProperty("serverurl");
		// A null or empty serverurl falls back to update_url. launchURL can still be null if both
		// are missing.
		if(launchURL==null || launchURL.length()==0) launchURL=JWLaunchProperties.getProperty("update_url");

		//Build the arguments to pass to the tech help
		TechHelpUIArguments args=api.buildTechHelpUIArguments(launchURL);

		//Get the arguments
		Properties techargs=args.getPopulatedProperties();

		//Enumerate them and override the relative JWLProps
		Enumeration techKeys=techargs.keys();
		while(techKeys.hasMoreElements())
		{
			String key=(String)techKeys.nextElement();
			String val=techargs.getProperty(key);
			System.out.println("[TechLaunchAPI] Overriding tech launch prop "+key);
			// Each populated tech argument replaces the launch property with the same key. The
			// dump above runs first, so it shows the values before this override.
			JWLaunchProperties.overrideDynamicProperty(key,val);			
		}

		//Done
		return;
	}
}
