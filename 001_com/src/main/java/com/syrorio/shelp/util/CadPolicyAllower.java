package com.syrorio.shelp.util;

import utils.ostools.OS;

/**
 * Lets a service send Ctrl+Alt+Del: on Windows the SoftwareSASGeneration policy must allow
 * services to generate the secure attention sequence. Other systems have no such policy.
 */
public class CadPolicyAllower {

	public static final String POLICY_PATH = "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Policies\\System";

	public static void tryForceAllowSAS() {
		if (!OS.isWindows()) {
			System.out.println("[CadPolicyAllower] Not Windows, no SAS policy to set");
			return;
		}
		if (!"0x3".equalsIgnoreCase(WReg.get(POLICY_PATH, "SoftwareSASGeneration", "REG_DWORD"))) {
			System.out.println("[CadPolicyAllower] Allowing services to generate SAS");
			WReg.set(POLICY_PATH, "SoftwareSASGeneration", "3", "REG_DWORD");
		}
	}
}
