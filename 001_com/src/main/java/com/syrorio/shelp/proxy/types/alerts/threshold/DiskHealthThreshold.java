/*
 * An alert that checks disk health on OS X and Windows, at most once every three minutes, and
 * fires when a disk reports a problem, or when none does if triggerIfBroken is false. On OS X it
 * lists physical disks with diskutil and reads each disk's SMART status line. On Windows it reads
 * WMIC drive status lines and treats anything but "ok" as broken. The triggerIfBroken flag travels
 * in messages after the base Alert fields. main runs the same OS X check and only prints the
 * results, leaving alert state untouched.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.util.ArrayList;
import java.util.Arrays;

import utils.message.Message;
import utils.osstats.winutils.WmicUtil;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;

public class DiskHealthThreshold extends Alert
{
	public static final Object ID = "DiskHealthTrigger";

	@Override
	public Alert createCorollary()
	{
		DiskHealthThreshold clone = (DiskHealthThreshold) cloneWithNewID();
		// The corollary is a copy with a new ID that fires when disks are healthy instead of
		// broken.
		clone.triggerIfBroken = !clone.triggerIfBroken;
		return clone;
	}

	boolean triggerIfBroken = true;

	@Override
	public String getTypeNameKey()
	{
		return "ALERT_DISK_HEALTH_NAME";
	}

	@Override
	public boolean canCreateCorollary()
	{
		return true;
	}

	@Override
	public String getTypeDescKey()
	{
		return "ALERT_DISK_HEALTH_DESC";
	}

	@Override
	public String getTypeIconKey()
	{
		return "images/48/general/database.png";
	}

	@Override
	public String getTypeOverlayKey()
	{
		return "images/24/general/heart.png";
	}

	@Override
	public String getDefaultName()
	{
		if (triggerIfBroken) return Language.get("ALERT_DISK_BAD");
		else return Language.get("ALERT_DISK_OK");
	}

	@Override
	public void toMessage(Message m)
	{
		super.toMessage(m);
		// Only triggerIfBroken follows the base fields; fromMessage reads it back in the same
		// place.
		m.append(triggerIfBroken);
	}

	@Override
	public void fromMessage(Message m)
	{
		super.fromMessage(m);
		triggerIfBroken = m.getNextBoolean();
	}

	public void setTriggerIfBroken(boolean b)
	{
		triggerIfBroken = b;
	}

	public boolean getTriggerIfBroken()
	{
		return triggerIfBroken;
	}

	@Override
	public boolean isServerSideOnly()
	{
		return false;
	}

	/**
	 * Time of the last check in milliseconds; starting at 0 makes the first timePassed call run a
	 * check.
	 */
	long lastCheck = 0;
	
	/**
	 * Keeps lines of diskutil output that start with "/" after trimming, cut at the first space.
	 * For example, "/dev/disk0 (internal, physical):" yields "/dev/disk0". When justPhysicalDrives
	 * is true, only lines containing "physical" are kept.
	 */
	private static String[] getOSXDiskList(boolean justPhysicalDrives)
	{
		ArrayList<String> disks = new ArrayList<String>();
		
		String output = RunCommandGetOutput.runCommandGetOutput(new String[]{"diskutil","list"})[0];
		String[] lines = output.split("\n");
		for (String line : lines)
		{
			// Tested before trimming; trimming removes only outer whitespace, so the substring
			// test gives the same answer either way.
			boolean isphysical = (line != null && line.indexOf("physical") != -1);
			line = line.trim();
			if (line.startsWith("/"))
			{
				int space = line.indexOf(' ');
				if (space != -1) line = line.substring(0,space);
				if (!justPhysicalDrives || isphysical) disks.add(line);
			}
		}
		
		return disks.toArray(new String[0]);
	}
	
	public static void main (String[] args)
	{
		String[] drives = getOSXDiskList(true);
		for (String d : drives)
		{
			String output = RunCommandGetOutput.runCommandGetOutput(new String[]{"diskutil","info",d})[0];
			// Skips output that contains neither "Device" nor "/dev".
			if (output.indexOf("Device") == -1 && output.indexOf("/dev") == -1) continue;
			
			String[] lines = output.split("\n");
			for (String line : lines)
			{
				line = line.trim();
				if (line.startsWith("SMART"))
				{
					// Keeps the text after the last colon, so "SMART Status: Verified" becomes
					// "Verified".
					line = line.substring(line.lastIndexOf(':') + 1);
					line = line.trim();
					
					// common values are "Verified" and "Not Supported"
					if (line.equalsIgnoreCase("verified") || line.equalsIgnoreCase("not supported"))
					{
						System.out.println("[DiskHealth] Disk "+d+" reported as verified");
						continue;
					}
					
					System.out.println("[DiskHealth] Disk "+d+" reported as " + line);
				}
			}
		}
	}
	
	@Override
	public void timePassed()
	{
		// Runs at most once per 180000 ms, i.e. three minutes. The timestamp is stored before
		// checking, so the next check waits the full interval however long this one takes.
		if (SafeClock.currentTimeMillis() > lastCheck + 3 * 60000)
		{
			lastCheck = SafeClock.currentTimeMillis();

			boolean somethingBroken = false;
			
			if (CentralDebugging.ALERT_DISK_HEALTH_DEBUG) System.out.println ("[DiskHealthThreshold] Checking disk health...");

			// Only OS X and Windows are examined; on any other OS somethingBroken stays false, and
			// the state is set from triggerIfBroken alone.
			if (OS.isMacOS())
			{
				// Catches the disk health of problematic disks
				String[] drives = getOSXDiskList(true);
				
				for (String d : drives)
				{
					String output = RunCommandGetOutput.runCommandGetOutput(new String[]{"diskutil","info",d})[0];
					if (output.indexOf("Device") == -1 && output.indexOf("/dev") == -1) continue;
					
					String[] lines = output.split("\n");
					for (String line : lines)
					{
						line = line.trim();
						if (line.startsWith("SMART"))
						{
							line = line.substring(line.lastIndexOf(':') +1);
							line = line.trim();
							
							if (CentralDebugging.ALERT_DISK_HEALTH_DEBUG)
								System.out.println("[DiskHealthThreshold] [Fine] OS X reports a disk (" + d + ") with status: " + line);
							
							// common values are "Verified" and "Not Supported"
							if (line.equalsIgnoreCase("verified") || line.equalsIgnoreCase("not supported"))
								continue;
							
							System.out.println("[DiskHealth] Disk "+d+" reported as " + line);

							if (CentralDebugging.ALERT_DISK_HEALTH_DEBUG)
								System.out.println("[DiskHealthThreshold] [Issue] OS X reports a disk (" + d + ") with status: " + line);
							
							// Only triggers if the status is neither verified or unsupported, regardless of fail condition
							somethingBroken = true;
						}
					}
				}
			}
			else if (OS.isWindows())
			{
				// Only the first element of the WMIC result is parsed.
				String[] diskOutput = WmicUtil.launchWmicCommandGetOutput(new String[]{"DiskDrive","get","status"});
				if (CentralDebugging.ALERT_DISK_HEALTH_DEBUG) System.out.println ("[DiskHealthThreshold] Windows WMIC produced " + Arrays.toString(diskOutput));
				String output = diskOutput[0];
				String[] lines = output.split("\n");
				// The first line is the column header
				for (int i = 1; i < lines.length; i++)
				{
					lines[i] = lines[i].trim();
					if (lines[i].length() > 0 && !lines[i].equalsIgnoreCase("ok"))
					{
						somethingBroken = true;
						if (CentralDebugging.ALERT_DISK_HEALTH_DEBUG) System.out.println ("[DiskHealthThreshold] Windows reported a disk issue");
					}
				}
			}
			if (CentralDebugging.ALERT_DISK_HEALTH_DEBUG) System.out.println ("[DiskHealthThreshold] Final state is somethingBroken:"+somethingBroken+" triggerIfBroken:"+triggerIfBroken);
			// The triggered state equals somethingBroken == triggerIfBroken. For example, healthy
			// disks with triggerIfBroken false give true.
			if (triggerIfBroken)
			{
				if (somethingBroken) updateTriggeredState(true);
				else updateTriggeredState(false);
			}
			else if (somethingBroken) updateTriggeredState(false);
			else updateTriggeredState(true);
		}
	}
}
