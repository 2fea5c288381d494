/*
 * Stand-in for the JWrapper uninstaller helpers (jwrapper.jwutils.JWUninstallApp). The bundle is the stand-in's
 * root folder (see JWSystem). The uninstall hook tells the uninstaller to go on or stop by its exit code.
 */
package jwrapper.jwutils;

import java.io.File;

public class JWUninstallApp {

    public static final int EXIT_DO_UNINSTALL = 0;
    public static final int EXIT_CANCEL_UNINSTALL = 3;

    public static void removeAllStandardShortcuts(boolean allUsers) {
        JWInstallApp.removeAllStandardShortcuts();
    }

    /** Deletes the app, shared and version folders of the bundle; the logs stay. */
    public static void doUninstallOfEntireBundle(boolean keepRunning) {
        File root = JWSystem.getRootFolder();
        for (String name : new String[] {"app", "shared", "versions"}) delete(new File(root, name));
    }

    private static void delete(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) delete(k);
        f.delete();
    }

    public static void exitJvm_DoUninstall() {
        System.exit(EXIT_DO_UNINSTALL);
    }

    public static void exitJvm_CancelUninstall() {
        System.exit(EXIT_CANCEL_UNINSTALL);
    }
}
