/*
 * Installs and starts a gateway service from the five fields of a Message, reporting progress and
 * a result code through a ProcessOutputUtil log. startSGInstallation unpacks the fields, loads the
 * shared Language.DEFLANG bundle, and shows a dialog that can be cancelled for five seconds. It
 * then calls installAndLaunchSimpleGateway, which clears live sessions and delegates to
 * installAndLaunchSimpleGateway2. That method stops or uninstalls any existing service, copies
 * jars, native libraries, translations and a JRE, writes the config, and sets up the service for
 * the current OS: a Windows service, Mac scripts, or on other systems a launched process plus a
 * reboot cron script.
 */
package com.syrorio.shelp.util;

import com.syrorio.SafeResourceBundle;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.sgateway.common.SgSessionKiller;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.service.SimpleServiceOutputParser;
import com.syrorio.utils.CronTabUtil;
import com.syrorio.utils.FileCopyUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import jwrapper.jwutils.JWSystem;
import jwrapper.logging.ProcessOutputUtil;

import utils.files.PermissionsUtil;
import utils.message.Message;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.progtools.ProcessPrinter;
import utils.string.CharStack;
import utils.swing.images.ImageLoader;
import utils.vm.VMFork;

/**
 * Utility to install the SimpleGateway.
 */
public class SimpleGatewayInstallerV3
{

	/**
	 * Links the cancel button of the visibility dialog to the thread in startSGInstallation that
	 * waits on NOTIFY. A click sets cancelled and wakes that wait early, so the install is
	 * skipped.
	 */
	static class CancelListener
		implements ActionListener
	{
		/**
		 * Read by startSGInstallation after its wait. It stays false when the five-second wait
		 * runs out with no click.
		 */
		boolean cancelled = false;
		
		/**
		 * Assigned by startSGInstallation before the listener is registered; actionPerformed
		 * dereferences it.
		 */
		SimpleGatewayVisibilityDialog dialog;
		
		/**
		 * Monitor shared with the waiting installer thread. notifyAll must be called while holding
		 * this monitor, or Java throws IllegalMonitorStateException.
		 */
		Object NOTIFY = new Object();
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The flag is set before the notify so that the woken thread sees the cancellation
			// when it checks cl.cancelled.
			this.cancelled = true;
			this.dialog.setVisible(false);
			
			synchronized(NOTIFY)
			{
				NOTIFY.notifyAll();
			}
		}
	}
	
	/**
	 * Prints the whole trace, including "Caused by" sections, into a byte buffer and returns it as
	 * a string. The uninstall error handler searches this text for an error code.
	 */
	private static String getStacktrace(Throwable t)
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);
		
		t.printStackTrace(ps);
		
		return os.toString();
	}
	
	/**
	 * Whether the JRE files are always copied.
	 */
	private static final boolean ALWAYS_COPY_JRE = true;

	/**
	 * Kill all sessions and install the session SimpleGateway.
	 */
	private static void installAndLaunchSimpleGateway(String cacheLocation, String nativeUtilsLocation, String dir, byte[] config, ProcessOutputUtil outputUtil)
		throws Exception
	{
		// The timeout argument is 10 * 60 * 1000 = 600000 milliseconds, which is ten minutes.
		outputUtil.logMessage("Killing any live SG sessions");
		SgSessionKiller.startKillingAllSessionsMMoveAndSgServices(10 * 60 * 1000L, true);

		outputUtil.logMessage("Waiting until sessions gone (" + new Date() + ")");
		
		// Blocks until the killer reports it has finished. The killer is then stopped before any
		// service or file work begins.
		SgSessionKiller.waitUntilHasKilled();
		SgSessionKiller.stopKillingSessions();
		outputUtil.logMessage("Sessions are gone (" + new Date() + "), launching installation");

		try
		{
			// If the install throws, the killer is stopped again and the same exception is
			// rethrown unchanged to startSGInstallation.
			installAndLaunchSimpleGateway2(cacheLocation, nativeUtilsLocation, dir, config, outputUtil);
		}
		catch(Exception t)
		{
			SgSessionKiller.stopKillingSessions();
			throw t;
		}
	}

	/**
	 * Runs in a fixed order: stop or uninstall the existing service, copy files, copy the JRE,
	 * write the config, then set up the service for the OS. The existing service is dealt with
	 * before any of its files are overwritten. Any step can throw, and the exception ends the
	 * install.
	 */
	private static void installAndLaunchSimpleGateway2(String cacheLocation, String nativeUtilsLocation, String dir, byte[] config, ProcessOutputUtil outputUtil)
		throws Exception
	{
		// Holds jars and native libraries. Scripts and service commands refer to them relative to
		// dir, for example lib/customer.jar.
		String dirlib = dir + File.separator + "lib";

		// Used as the working directory for the stop and start commands, so that relative
		// classpaths resolve inside the install directory.
		File workingDir = new File(dir);

		/*
		 * ========================================================
		 * We remove the existing service if there is one.
		 */
		String javaExe = VMFork.getJavaExe();

		// Hardcoded for the moment. May not work.
		// This should be copied to the installation directory
		// afterwards.
		File oldSimpleServiceFile = new File(nativeUtilsLocation, "SimpleService.exe");
		// The copy inside the install directory, created by the copy step below. It is used only
		// for the later -install; the uninstall uses oldSimpleServiceFile, because dir may not yet
		// hold a copy.
		File newSimpleServiceFile = new File(dir, "SimpleService.exe");
		
		// Falls back to the cache directory when the native utils directory has no
		// SimpleService.exe. No existence check is made on the fallback.
		if(!oldSimpleServiceFile.exists())
		{
			oldSimpleServiceFile = new File(cacheLocation, "SimpleService.exe");
		}

		try
		{
			File targetDir = new File(dir);

			// A fresh install has no target directory, so there is nothing to stop and this whole
			// step is skipped.
			if(targetDir.exists())
			{
				if(OS.isWindows())
				{
					outputUtil.logMessage("Removing existing Windows service");
					
					// Uninstall our existing service.
					Process process = Runtime.getRuntime().exec(new String[]
					{ oldSimpleServiceFile.getAbsolutePath(), "-uninstall", "sgateway.service" }, null, new File(dir));

					// parse() is called only after the process has exited. An exception it raises
					// reaches the catch below, which decides from the exception's cause whether to
					// ignore it.
					SimpleServiceOutputParser parser = new SimpleServiceOutputParser(process);
					process.waitFor();

					parser.parse();
				}
				else
				{
					outputUtil.logMessage("Stopping existing service");
					
					Process process = Runtime.getRuntime().exec(new String[]
					{ javaExe, "-cp", "lib/customer.jar", "com.syrorio.sgateway.SimpleGatewayServiceStop" }, null, workingDir);

					// ProcessPrinter forwards both streams to System.out. The exit code of the
					// stop command is not checked.
					new ProcessPrinter(process, System.out, System.out);
					process.waitFor();
					outputUtil.logMessage("    - Service stopped.");
				}
			}
		}
		catch(Throwable t)
		{

			t.printStackTrace();

			// A throwable with no cause is always treated as a failed uninstall and wrapped in a
			// localized IOException.
			Throwable tt = t.getCause();

			/*
			 * The service.exe will return an error code when there
			 * is no service installed. Ignore this error, other
			 * errors however we should propagate.
			 */

			if(tt == null)
			{

				IOException t1 = new IOException(Language.DEFLANG.getString("SG_INSTALLER_FAILED_UNINSTALL_SERVICE") + ": " + t.getMessage());
				t1.initCause(tt);

				throw t1;
			}
			else
			{

				// The cause's full stack trace is searched, not just its message. If it contains
				// "1060:", the failure is logged as "No service to remove" and the install
				// continues; any other cause is wrapped and rethrown.
				String message = getStacktrace(tt);

				if(message.indexOf("1060:") == -1)
				{

					IOException t1 = new IOException(Language.DEFLANG.getString("SG_INSTALLER_FAILED_UNINSTALL_SERVICE") + ": " + t.getMessage());
					t1.initCause(tt);

					throw t1;
				}
				else
				{
					outputUtil.logMessage("No service to remove");
				}
			}
		}
    
		// Copying starts only after the uninstall step has succeeded or been judged to have found
		// no service.
		outputUtil.logMessage("Copying installation files");

		/*
		 * Install our service.exe
		 */
		File dirLibFile = new File(dirlib);

		// When cacheLocation holds customer.jar, the copy is taken from the folder that
		// JWSystem.getAppFolder() returns; otherwise it comes from nativeUtilsLocation.
		// liquidlnf.jar below makes the same choice.
		if(new File(cacheLocation, "customer.jar").exists())
		{
			FileCopyUtil.copyFile("customer.jar", JWSystem.getAppFolder(), dirLibFile);
		}
		else
		{
			FileCopyUtil.copyFile("customer.jar", nativeUtilsLocation, dirlib);
		}
		
		if(new File(cacheLocation, "liquidlnf.jar").exists())
		{
			FileCopyUtil.copyFile("liquidlnf.jar", JWSystem.getAppFolder(), dirLibFile);
		}
		else
		{
			FileCopyUtil.copyFile("liquidlnf.jar", nativeUtilsLocation, dirlib);
		}
		
		// SimpleService.exe goes into dir itself, not lib, because the -install call and the batch
		// scripts run it from there.
		if(new File(nativeUtilsLocation, "SimpleService.exe").exists())
		{
			FileCopyUtil.copyFile("SimpleService.exe", nativeUtilsLocation, dir);
		}
		else
		{
			FileCopyUtil.copyFile("SimpleService.exe", cacheLocation, dir);
		}
		
		// Native libraries for every platform and word size are copied, whatever OS is running.
		FileCopyUtil.copyFile("utils_wnative.dll", nativeUtilsLocation, dirlib);
		FileCopyUtil.copyFile("utils_wnative64.dll", nativeUtilsLocation, dirlib);

		// Copy across the utils lnative libraries
		FileCopyUtil.copyFile("libutils_lnative.so", nativeUtilsLocation, dirlib);
		FileCopyUtil.copyFile("libutils_lnative64.so", nativeUtilsLocation, dirlib);

		// Copy across the utils mnative libraries
		FileCopyUtil.copyFile("libutils_mnative.jnilib", nativeUtilsLocation, dirlib);
		FileCopyUtil.copyFile("libutils_mnative64.jnilib", nativeUtilsLocation, dirlib);
		// Copy across the utils mlionnative libraries
		FileCopyUtil.copyFile("libutils_m_lion_native.jnilib", nativeUtilsLocation, dirlib);
		FileCopyUtil.copyFile("libutils_m_lion_native64.jnilib", nativeUtilsLocation, dirlib);


		// Copy across elevatesh, shcad and the session launcher
		FileCopyUtil.copyFile("elevatesh.exe", nativeUtilsLocation, dirlib);
		FileCopyUtil.copyFile("elevatesh_mac", nativeUtilsLocation, dirlib);
		FileCopyUtil.copyFile("shcad.exe", nativeUtilsLocation, dirlib);
		// lib\elevatesh.exe is the launcher named in installservice.bat and removeservice.bat,
		// written further down.
		FileCopyUtil.copyFile("SessionLauncher.exe", nativeUtilsLocation, dirlib);
		
		// Language.DEFLANG_SRC holds the translation bytes that startSGInstallation took from
		// message field 4.
		outputUtil.logMessage("Copying translations");
		// Copy in the translation.
		FileCopyUtil.storeBytesToFile(Language.DEFLANG_SRC, "default_translation.txt", dir);

		// Copy the JRE into the install directory and use its java executable.
		String javaHome = copyJRE(new File(dir, "jre"));

		// copyJRE returns null on any failure. javaExe then keeps the running JVM's executable,
		// and every script and service command written below uses that.
		if(javaHome != null)
		{
			javaExe = VMFork.getJavaExe(javaHome);
		}

		outputUtil.logMessage("Writing service configuration file");
		
		// The config bytes from message field 0 overwrite whatever is at this location, which need
		// not lie inside dir.
		FileOutputStream fout = new FileOutputStream(SimpleGatewayConfig.getConfigLocation());
		fout.write(config);
		fout.close();

		// The Windows branch writes a service definition and helper batch files, then registers
		// the service. It does not stop or start the gateway directly.
		if(OS.isWindows())
		{
			/*
			 * Now reinstall
			 */
			String path = dir;

			// Replace / with backslash for Windows
			path = path.replace('\\', File.separatorChar);
			// Both separators become the platform separator. For example, C:/Gateway/ becomes
			// C:\Gateway\ on Windows, and the check below then trims one trailing character to
			// give C:\Gateway.
			path = path.replace('/', File.separatorChar);

			if(path.endsWith("/"))
			{
				path = path.substring(0, path.length() - 1);
			}

			if(path.endsWith("\\"))
			{
				path = path.substring(0, path.length() - 1);
			}

			// Builds the KEY:value definition that the -install call reads from sgateway.service.
			// WORKINGDIR makes the relative lib\customer.jar in CMDLINE resolve.
			StringBuffer sb = new StringBuffer();
			sb.append("NAME:SimpleHelpSimpleGatewayService\n");
			sb.append("DISPLAYNAME:SimpleHelp SimpleGateway Service\n");
			sb.append("DESCRIPTION:SimpleHelp installed SimpleGateway Service\n");
			sb.append("WORKINGDIR:" + path + "\n");
			sb.append("CMDLINE:" + javaExe + " -cp lib\\customer.jar com.syrorio.sgateway.SimpleGatewayService\n");
			sb.append("AUTORESTART:yes\n");
			sb.append("INTERACTIVE:yes\n");
			sb.append("\n");

			// The batch files use the quoted form so that a java path containing spaces stays one
			// command token in cmd.
			String javaExeWQ = javaExe;
			
			if(!javaExe.startsWith("\""))
			{
				javaExeWQ = "\"" + javaExe + "\"";
			}

			outputUtil.logMessage("Writing Windows service file");
			
			// Delete any old service file before writing the new one.
			new File(dir + File.separator + "sgateway.service").delete();	

			// getBytes uses the platform default charset.
			FileOutputStream fout1 = new FileOutputStream(dir + File.separator + "sgateway.service");
			fout1.write(sb.toString().getBytes());
			fout1.close();


			// These scripts refer to SimpleService.exe and lib\elevatesh.exe by relative paths, so
			// they only work when run from the install directory.
			FileOutputStream fout2 = new FileOutputStream(dir + File.separator + "installservice.bat");
			fout2.write("cmd.exe /c lib\\elevatesh.exe SimpleService.exe -install sgateway.service".getBytes());
			fout2.close();

			FileOutputStream fout3 = new FileOutputStream(dir + File.separator + "removeservice.bat");
			fout3.write("cmd.exe /c lib\\elevatesh.exe SimpleService.exe -uninstall sgateway.service".getBytes());
			fout3.close();

			/*
			 * Batch scripts to start and stop the gateway.
			 */
			FileOutputStream fout4 = new FileOutputStream(dir + File.separator + "gatewaystart.bat");
			fout4.write((javaExeWQ + " -cp lib\\customer.jar com.syrorio.sgateway.SimpleGatewayService\n").getBytes());
			fout4.close();

			FileOutputStream fout5 = new FileOutputStream(dir + File.separator + "gatewaystop.bat");
			fout5.write((javaExeWQ + " -cp lib\\customer.jar com.syrorio.sgateway.SimpleGatewayServiceStop\n").getBytes());
			fout5.close();

			// Any failure while registering, including one reported by parse(), is wrapped with
			// the localized install-failure text. Unlike the uninstall step, no error code is
			// ignored here.
			try
			{
				outputUtil.logMessage("Installing Windows service");
				
				// Install our new service.
				Process process = Runtime.getRuntime().exec(new String[]
				{ newSimpleServiceFile.getAbsolutePath(), "-install", "sgateway.service" }, null, new File(dir));

				SimpleServiceOutputParser parser = new SimpleServiceOutputParser(process);
				process.waitFor();

				parser.parse();
			}
			catch(Throwable t)
			{

				IOException t1 = new IOException(Language.DEFLANG.getString("SG_INSTALLER_FAILED_INSTALL_SERVICE") + ": " + t.getMessage());
				t1.initCause(t);

				throw t1;
			}
		}
		else if(OS.isMacOS())
		{
			// The Mac branch writes start and stop scripts, stops any running gateway and makes
			// the files readable. No gateway process is launched in this branch.
			File startScript = new File(workingDir, "gatewaystart.sh");
    
			FileOutputStream fout1 = new FileOutputStream(startScript);
			// The trailing & runs the gateway in the background, so the script returns at once.
			fout1.write((javaExe + " -cp lib/customer.jar com.syrorio.sgateway.SimpleGatewayService &\n").getBytes());
			fout1.close();
    
			File stopScript = new File(workingDir, "gatewaystop.sh");
    
			FileOutputStream fout2 = new FileOutputStream(stopScript);
			fout2.write((javaExe + " -cp lib/customer.jar com.syrorio.sgateway.SimpleGatewayServiceStop\n").getBytes());
			fout2.close();
    
			// This stop now runs with the java chosen after the JRE copy, which may be the copied
			// one.
			outputUtil.logMessage("Stopping existing service");
			
			// Stop the gateway service if we are running it.
			Process process = Runtime.getRuntime().exec(new String[]
					{ javaExe, "-cp", "lib/customer.jar", "com.syrorio.sgateway.SimpleGatewayServiceStop" }, null, workingDir);
    
					new ProcessPrinter(process, System.out, System.out);
					process.waitFor();
					
					outputUtil.logMessage("    - Service stopped.");

					// We need all files on the gateway to be readable.
					PermissionsUtil.setReadableForAll(new File(dir).getAbsolutePath());

					outputUtil.logMessage("Installing Launch Agent");
					
					outputUtil.startLogMessage();
					
					outputUtil.endLogMessage();
					
					outputUtil.logMessage("    - Agent installed.");
		}
		else
		{

			// The branch for systems other than Windows and Mac: it writes scripts, restarts the
			// gateway, and then registers a reboot cron entry.
			FileOutputStream fout1 = new FileOutputStream(dir + "/gatewaystart.sh");
			fout1.write((javaExe + " -cp lib/customer.jar com.syrorio.sgateway.SimpleGatewayService &\n").getBytes());
			fout1.close();

			FileOutputStream fout2 = new FileOutputStream(dir + "/gatewaystop.sh");
			fout2.write((javaExe + " -cp lib/customer.jar com.syrorio.sgateway.SimpleGatewayServiceStop\n").getBytes());
			fout2.close();

			outputUtil.logMessage("Stopping existing service");
			
			// Stop the gateway service if we are running it.
			Process process = Runtime.getRuntime().exec(new String[]
			{ javaExe, "-cp", "lib/customer.jar", "com.syrorio.sgateway.SimpleGatewayServiceStop" }, null, new File(dir));

			new ProcessPrinter(process, System.out, System.out);
			process.waitFor();

			outputUtil.logMessage("Starting new service");
			
			// launch the gateway service.
			Process serviceProcess = Runtime.getRuntime().exec(new String[]
			{ javaExe, "-cp", "lib/customer.jar", "com.syrorio.sgateway.SimpleGatewayService" }, null, new File(dir));

			// The new service process is not waited on. ProcessPrinter keeps copying its output
			// while the installer goes on to the cron setup.
			new ProcessPrinter(serviceProcess, System.out, System.out);

			/*
			 * The next thing we need to do is to setup a cron-based
			 * reboot.
			 */
			FileOutputStream fout3 = null;
			try
			{
				outputUtil.logMessage("Adding cron entry");
				
				// mkdirs returns false when the directory already exists, and that result is
				// ignored, so a reinstall reuses the cron directory.
				File cronDir = new File(dir + "/cron");
				
				cronDir.mkdirs();

				// Write the cron start script...
				fout3 = new FileOutputStream(dir + "/cron/cronStart.sh");

				// Setup our local path...
				if(OS.isLinux())
				{

					// The cron script sets DISPLAY first, so the gateway started at reboot targets
					// display :0.
					fout3.write("export DISPLAY=:0\n".getBytes());

					// Scans the first string returned for ps a, looking for an X server command
					// line, and takes the word after "-auth " as the candidate XAuthority path.
					String[] psOutput = RunCommandGetOutput.runCommandGetOutput(new String[]
					{ "ps", "a" });

					CharStack stack = new CharStack(psOutput[0]);
					stack.popUntil('X', false);
					stack.popUntil("-auth ", false);
					stack.popWhitespace();

					String xAuthPath = stack.popText(true);
					boolean correctPassword = false;
					// If we are on Linux, we need to determine and set our authority lock file
					// as this is not inherited from the logon process.
					char[] sudoPassword = null;
					
					// Asks again until the user cancels (null) or a sudo listing of /tmp passes.
					// Only IncorrectPasswordException repeats the prompt; any other outcome of the
					// check ends the loop.
					do
					{
						sudoPassword = getSudoPassword(outputUtil);
						
						if(sudoPassword != null)
						{
							try
							{
								checkSudoFileExists(sudoPassword, "/tmp", outputUtil);
								correctPassword = true;
							}
							catch(IncorrectPasswordException ex)
							{
								outputUtil.logMessage("[SG Install] Sudo password incorrect. Asking again...");
								correctPassword = false;
							}
						}
					}
					while(sudoPassword != null && !correctPassword);
					 
					if(sudoPassword != null)
					{
						outputUtil.logMessage("[SG Install] Checking XAuth locations...");
						
						// The path found from ps is checked first. If it fails, six fixed
						// display-manager locations are tried in order, and xAuthPath is reset so
						// that it stays null when none exist.
						if(!checkSudoFileExists(sudoPassword, xAuthPath, outputUtil))
						{
							outputUtil.logMessage("[SG Install] Failed. Trying some common locations...");
							
							String[] alternatives = new String[]
									{
										"/var/gdm/:0.Xauth",
										"/var/lib/gdm/:0.Xauth",
										"/var/kdm/:0.Xauth",
										"/var/lib/kdm/:0.Xauth",
										"/var/xdm/:0.Xauth",
										"/var/lib/xdm/:0.Xauth"
									};
							
							xAuthPath = null;
							
							// The xAuthPath == null condition stops the loop at the first location
							// that exists.
							for(int i=0; i<alternatives.length && xAuthPath == null; ++i)
							{
								String path = alternatives[i];
								
								if(checkSudoFileExists(sudoPassword, path, outputUtil))
								{
									xAuthPath = path;
								}
							}
						}
						
						// The modal warning blocks the install until it is dismissed. The script
						// then exports an empty XAUTHORITY.
						if(xAuthPath == null)
						{
							outputUtil.logMessage("[SG Install] Warning: XAuth is not set.");
							
							JOptionPane.showMessageDialog(null, Language.DEFLANG.getString("NO_XAUTH_SET")
									+ "\n\n" + Language.DEFLANG.getString("NO_XAUTH_SET2"), Language.DEFLANG.getString("NO_XAUTH_SET_TITLE"), JOptionPane.WARNING_MESSAGE, ImageLoader.getImageIcon("images/48/general/warning.png"));
						
							// Warn that could not get XAuth path.
							// We can then run this service without X:
							fout3.write(("export XAUTHORITY=\n").getBytes());
						}
						else 
						{
							fout3.write(("export XAUTHORITY=" + xAuthPath + "\n").getBytes());
						}
					}
					else
					{
						outputUtil.logMessage("[SG Install] Warning: XAuth is not set - password not provided.");
						
						JOptionPane.showMessageDialog(null, Language.DEFLANG.getString("NO_XAUTH_SET")
								+ "\n\n" + Language.DEFLANG.getString("NO_XAUTH_SET2"), Language.DEFLANG.getString("NO_XAUTH_SET_TITLE"), JOptionPane.WARNING_MESSAGE, ImageLoader.getImageIcon("images/48/general/warning.png"));

						// Warn that could not get XAuth path.
						// We can then run this service without X:
						fout3.write(("export XAUTHORITY=\n").getBytes());
					}
					
					// Now we setup a reboot service that has root privileges.
					fout3.write(("cd " + dir + "\n").getBytes());
					// Absolute paths are used because cron starts the script outside the install
					// directory. Output and errors go to cron/cron.log.
					fout3.write((javaExe + " -cp " + dir + "/lib/customer.jar com.syrorio.sgateway.SimpleGatewayService" + " > " + dir + "/cron/cron.log" + " 2>&1\n").getBytes());
					
					outputUtil.logMessage("[SG Install] Installing reboot service");
					
					// Install the reboot service using SUDO.
					CronTabUtil.addRebootCronJob("root", sudoPassword, "sh " + dir + "/cron/cronStart.sh");
					
					outputUtil.logMessage("[SG Install] Installed Reboot Service.");
				}
				else
				{
					// On systems other than Linux, the script has no display settings. The cron
					// overload used takes no user or password.
					fout3.write(("cd " + dir + "\n").getBytes());
					fout3.write((javaExe + " -cp " + dir + "/lib/customer.jar com.syrorio.sgateway.SimpleGatewayService" + " > " + dir + "/cron/cron.log" + " 2>&1\n").getBytes());

					outputUtil.logMessage("[SG Install] Installing reboot service");
					
					// Add an auto start.
					CronTabUtil.addRebootCronJob("sh " + dir + "/cron/cronStart.sh");
					
					outputUtil.logMessage("[SG Install] Installed Reboot Service.");
				}

				fout3.flush();

			}
			catch(Throwable t)
			{

				// Any failure in the cron setup, including from the dialogs, is logged and
				// rethrown as a localized IOException with the original as its cause.
				outputUtil.logMessage("Unable to install CRON service: " + t.getMessage());
				outputUtil.logError("Unable to install CRON service: " + t.getMessage());
				t.printStackTrace();
				
				IOException ex = new IOException(Language.DEFLANG.getString("SG_INSTALLER_FAILED_INSTALL_SERVICE"));
				ex.initCause(t);
				
				throw ex;
			}
			finally
			{
				// fout3 stays null if the cron script could not be opened, and the finally block
				// skips the close in that case.
				if(fout3 != null)
				{
					fout3.close();
				}
			}
		}
	}

	/**
	 * Attempts to copy the JRE files.
	 */
	private static String copyJRE(File targetDirectory)
	{
		// Returns the java home inside targetDirectory, or null after any failure, so that the
		// caller can fall back to the running JVM.
		try
		{
			File javaHome = new File(System.getProperty("java.home"));
			
			System.out.println("[SG Install] Utilising JavaHome: " + javaHome);
			
			if(OS.isMacOS())
			{
				// On Mac the parent of java.home is copied. The target is removed first, so no
				// files from an earlier install remain; exit codes are not checked.
				File parentJavaHome = javaHome.getParentFile();
				Process exec = Runtime.getRuntime().exec(new String[]{"rm", "-fR", targetDirectory.getAbsolutePath()});
				new ProcessPrinter(exec, System.out, System.err);
				exec.waitFor();
				System.out.println("[SG Install] Recreating target directory");
				targetDirectory.mkdirs();
				
				// The trailing separator asks cp to copy the directory's contents. If java.home
				// ends in Contents/Home, the target then holds Home, and target/Home is what is
				// returned.
				exec = Runtime.getRuntime().exec(new String[]{"cp", "-R", parentJavaHome.getAbsolutePath()+File.separator, targetDirectory.getAbsolutePath()});
				new ProcessPrinter(exec, System.out, System.err);
				
				exec.waitFor();
				return new File(targetDirectory, javaHome.getName()).getAbsolutePath();
			}
			else 
			{
				System.out.println("[SG Install] Installing appropriate JRE files.");
				// Elsewhere, java.home's contents are copied straight into targetDirectory, which
				// itself becomes the returned java home.
				FileCopyUtil.fastCopyFiles(javaHome, targetDirectory);
				
				try
				{
					// Only Linux gets the executable bit set. A failure here is logged and the
					// copy is still reported as a success.
					if(OS.isLinux())
					{
						System.out.println("[SG Install] Setting bin/java to be executable.");
						File binDir = new File(targetDirectory, "bin");
						if(binDir != null)
						{
							PermissionsUtil.setExecutableForMe(new File(binDir, "java"));
						}
					}
				}
				catch(Throwable t)
				{
					System.out.println("[SG Install] Could not set java to be executable.");
					t.printStackTrace();
				}
				
				return targetDirectory.getAbsolutePath();
			}
		}
		catch(Throwable t)
		{
			// Any throwable from the copy is swallowed and reported by returning null.
			System.out.println("[SimpleGatewayInstaller] Copy JRE failed (" + t.getMessage() + ")");
			t.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Shows a modal OK/Cancel prompt. It returns the typed characters on OK, or null on Cancel or
	 * when the dialog is closed, and null ends the caller's retry loop.
	 */
	private static char[] getSudoPassword(ProcessOutputUtil outputUtil)
	{
		outputUtil.logMessage("[SG Install] Requesting SUDO password...");
		
		JLabel label = new JLabel("<html>" + Language.DEFLANG.getString("SUDO_MESSAGE") + "<br><br></html>");
		JLabel note = new JLabel("<html><br>" + Language.DEFLANG.getString("SUDO_NOTE") + "</html>");
		
		JPasswordField jpf = new JPasswordField();
		
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(new JLabel(Language.DEFLANG.getString("SUDO_PASSWORD") + ": "), BorderLayout.WEST);
		panel.add(jpf, BorderLayout.CENTER);
		// Adds 30 pixels of empty space on the left and right of the label and field row.
		panel.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 30));
		
		int result = JOptionPane.showConfirmDialog(null, new Object[]{label, panel, note}, Language.DEFLANG.getString("SUDO_TITLE"), JOptionPane.OK_CANCEL_OPTION);

		if(result == JOptionPane.OK_OPTION)
		{
			outputUtil.logMessage("[SG Install] Got Password.");
			return jpf.getPassword();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * sudo -S reads the password from standard input. Closing stdin after one line sends
	 * end-of-file. The command is spliced into an sh -c string, so callers must quote any
	 * arguments.
	 */
	private static Process runProcessWithPassword(char[] password, String command) throws IOException
	{
		Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", "sudo -S " + command});
		
		// Pass the password to sudo on its standard input rather than the command line.
		OutputStream stdin = process.getOutputStream();
		// The password is turned into a String and encoded with the platform default charset.
		stdin.write((new String(password) + "\n").getBytes());
		stdin.close();
		
		return process;
	}
	
	/**
	 * Runs ls on the path through sudo. It returns true for exit code 0, and throws
	 * IncorrectPasswordException when stderr shows a repeated prompt or contains "Sorry". In every
	 * other case, including exceptions, it returns false.
	 */
	private static boolean checkSudoFileExists(char[] password, String authPath, ProcessOutputUtil outputUtil) throws IncorrectPasswordException
	{
		try
		{
			outputUtil.logMessage("[SG Install] Executing sudo process.");
			// Each ' becomes '\'' inside single quotes, so the path stays one literal shell word.
			// For example, a'b becomes 'a'\''b'. A null path is passed as the text null.
			Process proc = runProcessWithPassword(password, "ls '" + String.valueOf(authPath).replace("'", "'\\''") + "'");
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ByteArrayOutputStream berr = new ByteArrayOutputStream();
			// ProcessPrinter copies stdout and stderr into the two buffers, which are read once
			// the process has exited.
			new ProcessPrinter(proc, bout, berr);
			outputUtil.logMessage("[SG Install] Waiting for result.");
			int result = proc.waitFor();
			bout.flush();
			berr.flush();
			
			String stdout = bout.toString();
			String stderr = berr.toString();
			
			if(result == 0)
			{
				return true;
			}
			else
			{
				outputUtil.logMessage("[SG Install] failed with output: " + stderr + "\n");
				
				// A second "Password:" in stderr means sudo prompted again after rejecting the
				// first attempt.
				if(stderr.indexOf("Password:") != -1 && stderr.indexOf("Password:") != stderr.lastIndexOf("Password:"))
				{
					throw new IncorrectPasswordException();
				}
				if(stderr.indexOf("Sorry") != -1)
				{
					throw new IncorrectPasswordException();
				}
				
				return false;
			}
		}
		catch(Throwable t)
		{
			// Rethrown so that the retry loop can ask again. Every other throwable is logged and
			// becomes false.
			if(t instanceof IncorrectPasswordException)
			{
				throw (IncorrectPasswordException)t;
			}
			
			outputUtil.logMessage("Could not check status of file: " + authPath);
			t.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * Carries no data. It only signals that sudo rejected the password.
	 */
	static class IncorrectPasswordException extends Exception
	{
		
	}
	
	/*
	 * Field 0: Byte[]. Configuration file (gateways.xml)
	 * Field 1: String. Cache Dir.
	 * Field 2: String. Native libraries dir (SimpleService.exe location).
	 * Field 3: String. Log File location.
	 * Field 4: Byte[]. Translation file
	 */
	public static Message getInstallMessage(byte[] configbytes, String cacheDir, String libsDir, String logFileLocation, byte[] translations)
	{
		// Fields are appended in the order 0 to 4, which startSGInstallation reads back by index,
		// so the two orders must stay the same.
		Message message = new Message();
		message.append(configbytes);
		message.append(cacheDir);
		message.append(libsDir);
		message.append(logFileLocation);
		message.append(translations);
		return message;
	}
	
	/**
	 * Installs the SimpleGateway from the fields of an install message.
	 * 
	 * ARGUMENTS: 
	 * Field 0: Byte[]. Configuration file (gateways.xml)
	 * Field 1: String. Cache Dir.
	 * Field 2: String. Native libraries dir (SimpleService.exe location).
	 * Field 3: String. Log File location.
	 * Field 4: Byte[]. Translation file
	 */
	public static void startSGInstallation(Message message)
		throws Throwable
	{
		ProcessOutputUtil outputUtil = null;
		
		// Init the output util as soon as possible:
		outputUtil = initLog(new File((String)message.get(3)));
		
		// initLog runs before this try, so an unusable log path reaches the caller with no result
		// written. Every failure after this point is reported through writeResult(2).
		try
		{
	
			// Fields of the wrong type cause a ClassCastException, which the catch below reports
			// as result 2.
			byte[] configbytes = (byte[])message.get(0);
			String cacheDir = (String)message.get(1);
			String libsDir = (String)message.get(2);
			byte[] translations = (byte[])message.get(4);
	
			// Must run before any DEFLANG lookup, including the dialog text and the error
			// messages. DEFLANG_SRC is also what is later written as default_translation.txt.
			Language.DEFLANG_SRC = translations;
			Language.DEFLANG = new SafeResourceBundle(new ByteArrayInputStream(Language.DEFLANG_SRC));
			
			File installDir = SimpleGateway.getV3InstallLocation();
			
			// Fails before the dialog appears if the install location cannot be written to.
			if(!SimpleGateway.canWriteToDir(SimpleGateway.getV3InstallLocation()))
			{
				throw new IOException("SimpleGateway Install: Access Denied.");
			}
			
			outputUtil.logMessage("Showing visibility dialog");
			// Created outside the dialog try, so the cancelled flag can still be read if the
			// dialog fails. In that case the flag stays false and the install goes ahead.
			CancelListener cl = new CancelListener();
			try
			{
				
				SimpleGatewayVisibilityDialog dialog = new SimpleGatewayVisibilityDialog(Language.DEFLANG.getString("PERSISTENT_CONNECTION_TITLE"), Language.DEFLANG.getString("CANCEL"), ImageLoader.getImageIcon("images/48/general/warning.png"), Language.DEFLANG.getString("PERSISTENT_CONNECTION_MESSAGE"), ImageLoader.getImageIcon("images/16/general/cross.png"));
				cl.dialog = dialog;
				dialog.addActionListener(cl);
				dialog.setVisible(true);
				
				try
				{
					// Waits up to 5 * 1000 = 5000 milliseconds. A cancel click ends the wait early
					// through notifyAll.
					synchronized(cl.NOTIFY)
					{
						// Wait up to 5 seconds 
						// - to give the user a chance to cancel
						cl.NOTIFY.wait(5*1000);
					}
				}
				catch(Throwable t)
				{
					t.printStackTrace();
				}
				
				// Hidden once the wait ends, whether by timeout or by cancel.
				dialog.setVisible(false);
			}
			catch(Throwable t)
			{
				outputUtil.logMessage("Error showing visibility dialog: " + t.getMessage());
				t.printStackTrace();
			}
			// Writes result 1 only after a complete install. On cancel, neither 1 nor 2 is
			// written.
			if(!cl.cancelled)
			{
				installAndLaunchSimpleGateway(cacheDir, libsDir, installDir.getAbsolutePath(), configbytes, outputUtil);
				outputUtil.writeResult(1);
			}
			
		}
		catch(Throwable t)
		{
			// The failure is recorded as result 2 and logged, and it is not rethrown to the
			// caller.
			if(outputUtil != null)
			{
				outputUtil.writeResult(2);
				outputUtil.logMessage(t.getMessage());
				outputUtil.logError(t.getMessage());
				outputUtil.logStackTrace(t);
			}
			
		}
		finally
		{
			// The log is closed on every path, including success, cancel and failure.
			if(outputUtil != null)
			{
				outputUtil.close();
			}
		}
	}
	
	/**
	 * Opens the named log file for the installer. It throws FileNotFoundException if the file
	 * cannot be created.
	 */
	private static ProcessOutputUtil initLog(File logFile)
		throws FileNotFoundException
	{
		ProcessOutputUtil output = new ProcessOutputUtil("SimpleGatewayInstaller", logFile);
		output.logMessage("Created log file: " + logFile.getAbsolutePath());
		return output;
	}
}
