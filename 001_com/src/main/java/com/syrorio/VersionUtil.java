/*
 * Parses, formats and compares version strings of the form prefix-major-minor-buildYMD-buildHMS.
 * It also exposes this server's own version, built from a fixed 4.3 plus the BuildDate constants.
 * Comparison checks major, then minor, then the two build strings, skipping any build part missing
 * on either side.
 */
package com.syrorio;

public class VersionUtil {
	
	public static class VersionInfo implements Comparable<VersionInfo> {
		
		/**
		 * -1, like null for the build parts, marks a part absent from the parsed string.
		 */
		int major=-1;
		int minor=-1;
		String buildYMD=null;
		String buildHMS=null;
		
		public VersionInfo(int major, int minor, String buildYMD, String buildHMS) {
			this.major=major;
			this.minor=minor;
			this.buildYMD=buildYMD;
			this.buildHMS=buildHMS;
		}
		
		/**
		 * Dots and dashes count alike, so "SSuite-4.2-x-y" and "4-2-x-y" give the same fields. A
		 * non-numeric or empty major or minor throws NumberFormatException, and parts after the
		 * fourth are ignored.
		 */
		public VersionInfo(String versionString) {
        	if (versionString.startsWith("SSuite-")) {
        		versionString = versionString.substring("SSuite-".length());
        	}
			versionString = versionString.replace(".","-");
			String[] bits = versionString.split("\\-");
			if (bits.length>0) major=Integer.parseInt(bits[0]);
			if (bits.length>1) minor=Integer.parseInt(bits[1]);
			if (bits.length>2) buildYMD=bits[2];
			if (bits.length>3) buildHMS=bits[3];
		}

		public String getMajorMinorString() {
			return major + "." + minor;
		}

		public String getSSuiteString() {
			// A missing build part prints as "null".
			return "SSuite-" + major + "-" + minor + "-" + buildYMD + "-" + buildHMS;
		}
		
		public String toString() {
			return getSSuiteString();
		}
		
		/**
		 * Build parts compare as strings, so they order like numbers only at fixed width. A build
		 * part missing on either side counts as equal, so "4.2" equals "4.2-x-y".
		 */
		public int compareTo(VersionInfo o) {
			if (major!=o.major) {
				return compare(major, o.major);
			}
			if (minor!=o.minor) {
				return compare(minor, o.minor);
			}
			if (buildYMD!=null && o.buildYMD!=null && !buildYMD.equals(o.buildYMD)) {
				return buildYMD.compareTo(o.buildYMD);
			}
			if (buildHMS!=null && o.buildHMS!=null && !buildHMS.equals(o.buildHMS)) {
				return buildHMS.compareTo(o.buildHMS);
			}
			return 0;
		}
		
		/**
		 * Returns -1, 0 or 1.
		 */
		public static int compare(int x, int y) {
			return (x < y) ? -1 : ((x == y) ? 0 : 1); 
		}

		public int compareMajorMinorOnly(VersionInfo o) {
			if (major!=o.major) {
				return compare(major, o.major);
			}
			if (minor!=o.minor) {
				return compare(minor, o.minor);
			}
			return 0;
		}
	
	}
	
	private static final VersionInfo SERVER_VERSION = new VersionInfo(4,3,BuildDate.YMD,BuildDate.HMS);
	
	public static String getVersion() {
		return SERVER_VERSION.getSSuiteString();
	}
	
	public static String getShortVersion() {
		return SERVER_VERSION.getMajorMinorString();
	}
	
	/**
	 * Returns true when version1 sorts strictly before version2. A null version2 gives false, and
	 * a null version1 with a non-null version2 gives true.
	 */
	public static boolean isLaterThan(String version1, String version2) {
		if (version2==null) return false;
		if (version1==null) return true;
		VersionInfo info1 = new VersionInfo(version1);
		VersionInfo info2 = new VersionInfo(version2);
		if (info1.compareTo(info2)<0) return true;
		return false;
	}
	
	public static boolean isFullVersionLaterThan(String version1, String version2) {
		// Not really a full version compare - same as isLaterThan
		return isLaterThan(version1, version2);
	}
	
	/**
	 * Accepts any string starting with "ssuite", ignoring case, that is at most 34 characters
	 * after trimming. The inner parts are not parsed, and a null argument throws.
	 */
	public static boolean isVersionValid(String s) {
		s = s.trim();
		//lowercase it
		s = s.toLowerCase();
		//must start with ssuite
		if (s.startsWith("ssuite") && s.length() <= "SSuite-AAAAA-BBBBB-YYYYMMDD-HHMMSS".length()) return true;
		return false;
	}
	
	/**
	 * Two nulls are equal and a single null is not. Otherwise equality follows compareTo, so
	 * missing build parts match anything.
	 */
	public static boolean areEqualVersions(String version1, String version2) {
		if (version1==null && version2==null) return true;
		if (version2==null) return false;
		if (version1==null) return false;
		VersionInfo info1 = new VersionInfo(version1);
		VersionInfo info2 = new VersionInfo(version2);
		if (info1.compareTo(info2)==0) return true;
		return false;
	}
	
	public static void main(String[] args) {
		System.out.println(new VersionInfo("SSuite-4.2-20150604-152326"));
		System.out.println(new VersionInfo("4.2-20150604-152326"));
		System.out.println(new VersionInfo("4.2"));
		System.out.println(new VersionInfo("4-2"));
		System.out.println(new VersionInfo("SSuite-4-2-20150604-152326"));
		System.out.println(areEqualVersions("SSuite-4-2-20150604-152326","SSuite-4-2-20150604-152326"));
		System.out.println(areEqualVersions("4-2-20150604-152326","SSuite-4-2-20150604-152327"));
	}

	public static VersionInfo getVersionInfo(String ourVersion) {
		return new VersionInfo(ourVersion);
	}
}
