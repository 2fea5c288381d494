/*
 * Reports whether the current process runs with administrator rights and logs each step to
 * standard output. On Windows it runs elev_win.exe from the app folder with --amiadministrator and
 * reads the exit code; on other systems it compares the user.name property with root.
 */
package com.syrorio.shelp.util.windows;

import java.io.File;

import jwrapper.jwutils.JWSystem;

import utils.ostools.OS;
import utils.progtools.ProcessPrinter;

public class AmIAdministrator
{
	public static boolean amIAdministrator()
	{
		System.out.println("[AmIAdministrator] Checking administrator privileges...");

		if (OS.isWindows())
		{
			try
			{
				File elevatesh=new File(JWSystem.getAppFolder(),"elev_win.exe");
				Process p=Runtime.getRuntime().exec(new String[] {elevatesh.getAbsolutePath(),"--amiadministrator"});

				new ProcessPrinter(p,System.out,System.err);
				int result=p.waitFor();

				// Only exit code 1 means yes; 0 or any other code returns false.
				if (result==1)
				{
					System.out.println("[AmIAdministrator] Result = "+result+" [Yes]");
					return true;
				}
				else
				{
					System.out.println("[AmIAdministrator] Result = "+result+" [No]");
					return false;
				}
			}
			catch (Throwable t)
			{
				System.out.println("[AmIAdministrator] Error: defaulting to false.");
				t.printStackTrace();
				return false;
			}
		}
		else
		{
			// Non-Windows: check for the root user
			System.out.println("[AmIAdministrator] Checking for root user...");
			String username=System.getProperty("user.name");

			// Only the account name is checked, so a non-root account with elevated rights returns
			// false.
			if (username.equals("root"))
			{
				System.out.println("[AmIAdministrator] Result = "+username+" [Yes]");
				return true;
			}
			else
			{
				System.out.println("[AmIAdministrator] Result = "+username+" [No]");
				return false;
			}
		}
	}
}
