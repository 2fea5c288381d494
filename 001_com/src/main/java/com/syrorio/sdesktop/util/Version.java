/*
 * Reports the fixed version "4.3", build strings made from BuildDate, and compares build
 * identifiers by plain string ordering.
 */
package com.syrorio.sdesktop.util;

import com.syrorio.BuildDate;
import com.syrorio.sdesktop.interfaces.GC;

public class Version implements GC
{

  /**
   * Major 4 and minor 3 give 4*100000 + 3*100 = 400300.
   */
  public static int getEncodedCurrentVersion()
  {
    return getEncodedVersion(4, 3);
  }

  public static int getEncodedVersion(double maj, double min)
  {
    // A minor value of 1000 adds 100000, the same amount as one major step.
    return (int) ((maj * 100000) + (min * 100));
  }

  public static String get()
  {
    return "4.3";
  }

  public static String getBuildDate()
  {
    return BuildDate.YMD + "-" + BuildDate.HMS;
  }

  public static String getSsuiteFullBuildVersion()
  {
    return "SSuite-4-3-" + BuildDate.YMD + "-" + BuildDate.HMS;
  }

  /**
   * Returns true when serviceBuild sorts at or after the fixed build string given here.
   */
  public static boolean canProvideFsyncAccess(String serviceBuild)
  {
    return isBuildSameOrNewer("SSuite-4-2-20140409-000000", serviceBuild);
  }

  /**
   * compareTo compares the strings character by character. "SSuite-4-2-..." against
   * "SSuite-4-3-..." first differs at '2' and '3', so the second string counts as newer. A null
   * compareBuild always gives false.
   */
  public static boolean isBuildNewer(String baseBuild, String compareBuild)
  {
    if (compareBuild == null)
      return false;
    if (baseBuild.compareTo(compareBuild) < 0)
      return true;
    return false;
  }

  /**
   * Unlike isBuildNewer, equal strings return true here.
   */
  public static boolean isBuildSameOrNewer(String baseBuild, String compareBuild)
  {
    if (compareBuild == null)
      return false;
    if (baseBuild.compareTo(compareBuild) <= 0)
      return true;
    return false;
  }

  public static void main(String[] args) throws Exception
  {
    String build = getSsuiteFullBuildVersion();
    String compare = "SSuite-4-2-20140407-154211";
    System.out.println(build);

    // The current build is the base here: "SSuite-4-3-..." sorts after "SSuite-4-2-...", so the
    // call returns false and "Build is OLDER" is printed.
    if (isBuildSameOrNewer(build, compare))
      System.out.println("Build is NEWER");
    else
      System.out.println("Build is OLDER");
  }
}
