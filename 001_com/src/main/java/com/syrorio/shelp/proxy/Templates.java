/*
 * Loads the text templates for invitation emails, two-tier authentication codes and the session
 * recording page into static fields. Each template is looked up in the configuration folder first
 * and then in the shipped lib or DEPLOY folder, with a .default variant tried at each place. Email
 * templates are split into a subject line and a body. The recording page is split around a
 * ScreenData placeholder into a prefix and a suffix. Until loadTemplates runs, the email fields
 * hold empty strings and the recording parts hold null.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.utils.Debugger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import utils.stream.StreamUtils;

public class Templates
{
	/**
	 * Pairs of shipped and configuration folders; the configuration folder wins when it holds the
	 * file.
	 */
	private static final File INVITATIONS = new File("lib/templates/invitations");
	private static final File INVITATIONS_CONFIGURATION = new File("configuration/templates/invitations");
	private static final File TWOTIER = new File("lib/templates/twotier");
	private static final File TWOTIER_CONFIGURATION = new File("configuration/templates/twotier");
	private static final File RECORDINGS = new File("DEPLOY/html");
	private static final File RECORDINGS_CONFIGURATION = new File("configuration/html");

	/**
	 * Defaults are empty strings, so callers get blank text when a template is absent or
	 * unreadable.
	 */
	public static String invitationEmailSubject = "";
	public static String invitationEmailContent = "";
	public static String invitationQuickSubject = "";
	public static String invitationQuickContent = "";
	public static String twoTierActivationSubject = "";
	public static String twoTierActivationContent = "";
	public static String adminTwoTierActivationSubject = "";
	public static String adminTwoTierActivationContent = "";

	public static String recordingsHtmlPrefix;
	public static String recordingsHtmlSuffix;
	
	/** Load a single template file.
	 * 
	 * Each template contains 2 parts. Lines starting with # are skipped.
	 * The first remaining line is the subject, the rest of the
	 * lines are the template message.
	 * 
	 * This routine returns a list of strings with [0] = subject and [1] = content **/
	private static String[] processFile(File f)
	{
		// A missing path falls back to the same path plus .default.
		if (!f.exists())
		{
			f=new File(f.getAbsolutePath()+".default");
		}

		String[] ret = new String[] { "", "" };
		if (!f.exists())
			Debugger.info("[Server Config] Email template not found: "+f);
		else
		{
			BufferedReader reader = null;
			try
			{
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF8"));
				String line = reader.readLine();
				// Lines are trimmed before the '#' test, so indented comment lines are skipped and
				// body indentation is lost. The first non-comment line, even an empty one, becomes
				// the subject, and body lines are joined with newlines. Example: "# note", "Hi",
				// "Line1", "", "Line2" gives subject "Hi" and body "Line1\n\nLine2"; blank lines
				// before the first body text vanish.
				boolean subject = true;//first line is the subject
				while (line != null)
				{
					line = line.trim();
					if (!line.startsWith("#"))
					{
						if (subject)
						{
							ret[0] = line;
							subject = false;
						}
						else
						{
							if (ret[1].length() > 0)
								ret[1] += "\n" + line;
							else
								ret[1] += line;
						}
					}
					line = reader.readLine();
				}
				Debugger.info("[Server Config] Processed email template file: " + f);
				return ret;
			}
			catch (Throwable t)
			{
				// After a read error, execution continues to the final return, so the parts read
				// so far are returned.
				Debugger.error("[Server Config] Error reading template '" + f + "' (" + t.getMessage() + ")");
			}
			finally
			{
				try
				{
					if (reader != null)
						reader.close();
				}
				catch (Throwable t) {}
			}
		}
		return ret;
	}
	
	/**
	 * Runs the loader by itself, with paths resolved against the current working directory.
	 */
	public static void main(String[] args)
	{
		Templates.loadTemplates();
	}
	
	/**
	 * Search order is configuration file, configuration .default, lib file, then lib .default. The
	 * last is returned even if absent, and processFile then logs it as not found.
	 */
	private static File pickAppropriateFile(File originalLibDir, File overrideConfigurationDir, String filename)
	{
		File f = new File(overrideConfigurationDir, filename);
		if (f.exists())
			return f;

		f = new File(overrideConfigurationDir, filename+".default");
		if (f.exists())
			return f;

		f = new File(originalLibDir, filename);
		if (f.exists())
			return f;

		f = new File(originalLibDir, filename+".default");
		return f;
	}

	public static void loadTemplates()
	{
		// Each group of templates is loaded only if its shipped folder exists; without it,
		// configuration overrides in that group are not read either.
		if (INVITATIONS.exists())
		{
			String[] data = Templates.processFile(pickAppropriateFile(INVITATIONS, INVITATIONS_CONFIGURATION, "invitation_support_email"));
			if (data[0] != null)
				invitationEmailSubject = data[0];
			if (data[1] != null)
				invitationEmailContent = data[1];
	
			data = processFile(pickAppropriateFile(INVITATIONS, INVITATIONS_CONFIGURATION, "invitation_quick_email"));
			if (data[0] != null)
				invitationQuickSubject = data[0];
			if (data[1] != null)
				invitationQuickContent = data[1];
		}

		if (TWOTIER.exists())
		{
			String[] data = processFile(pickAppropriateFile(TWOTIER, TWOTIER_CONFIGURATION, "authenticationcode"));
			if (data[0] != null)
				twoTierActivationSubject = data[0];
			if (data[1] != null)
				twoTierActivationContent = data[1];
		}

		if (TWOTIER.exists())
		{
			String[] data = processFile(pickAppropriateFile(TWOTIER, TWOTIER_CONFIGURATION, "admin_authenticationcode"));
			if (data[0] != null)
				adminTwoTierActivationSubject = data[0];
			if (data[1] != null)
				adminTwoTierActivationContent = data[1];
		}

		if (RECORDINGS.exists())
		{
			File screenDataHtml = pickAppropriateFile(RECORDINGS, RECORDINGS_CONFIGURATION, "video.html");
			System.out.println("[Server Config] Processed recordings template file: " + screenDataHtml);

			InputStream in = null;
			try
			{
				in = new BufferedInputStream(new FileInputStream(screenDataHtml));
				String recordingsHtml = StreamUtils.readAllAsStringUTF8(in);
				// Splits on the literal ${ScreenData} marker: text before it becomes the prefix
				// and text after it the suffix. Any text after a second marker is dropped. A file
				// without the marker yields one part, so reading result[1] throws, the catch
				// prints the trace, and only the prefix is set.
				String[] result = recordingsHtml.split("\\$\\{ScreenData\\}");
				recordingsHtmlPrefix = result[0];
				recordingsHtmlSuffix = result[1];				
			}
			catch (Throwable t)
			{ t.printStackTrace(); }
			finally
			{
				try { if (in!=null) in.close(); }
				catch (IOException e) {}
			}
		}
	}
}
