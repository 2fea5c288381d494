package utils.osstats.winutils;

import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;

/** Runs Windows' wmic with the given arguments; {stdout, stderr}, both empty elsewhere. */
public class WmicUtil {

	public static String[] launchWmicCommandGetOutput(String[] args) {
		if (!OS.isWindows()) return new String[] { "", "" };
		String[] cmd = new String[args.length + 1];
		cmd[0] = "wmic";
		System.arraycopy(args, 0, cmd, 1, args.length);
		return RunCommandGetOutput.runCommandGetOutput(cmd);
	}
}
