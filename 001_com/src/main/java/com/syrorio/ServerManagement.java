/*
 * Static flags record which server products this JVM runs, and the other methods derive answers
 * from them. The JVM counts as a suite only when both the help and gateway flags are set, and as
 * exclusive when just one is. With the defaults both flags are true, so getServerName returns the
 * suite name.
 */
package com.syrorio;

public class ServerManagement {
  public static boolean IS_SERVER_JVM = false;
  public static boolean SIMPLEHELP = true;
  public static boolean SIMPLEGATEWAY = true;
  public static boolean SIMPLEDEMO = true;

  public static boolean isServerJVM() {
    return IS_SERVER_JVM;
  }

  /**
   * The count reaches 2 only when both flags are set. SIMPLEDEMO plays no part.
   */
  public static boolean isServerSuite() {
	int count = 0;
    if (SIMPLEHELP) count++;
    if (SIMPLEGATEWAY) count++;
    if (count > 1) return true;
    return false;
  }

  /**
   * With neither flag set, both exclusive checks fail and the suite name is returned.
   */
  public static String getServerName() {
	 if (ServerManagement.isExclusiveSimpleHelp()) return "SimpleHelp";
	 if (ServerManagement.isExclusiveSimpleGateway()) return "SimpleGateway"; 
	 return "SimpleSuite";
  }


  public static boolean isSimpleHelp() {
    return SIMPLEHELP;
  }

  public static boolean isSimpleGateway() {
    return SIMPLEGATEWAY;
  }

  //If this is true, only SH stuff can run in it.
  public static boolean isExclusiveSimpleHelp() {
    if (SIMPLEHELP && !isServerSuite()) return true;
    return false;
  }
  
  //If this is true, only SGW stuff can run in it.
  public static boolean isExclusiveSimpleGateway() {
	    if (SIMPLEGATEWAY && !isServerSuite()) return true;
	    return false;
  }



  public static boolean isSimpleDemo() {
    return SIMPLEDEMO;
  }
}
