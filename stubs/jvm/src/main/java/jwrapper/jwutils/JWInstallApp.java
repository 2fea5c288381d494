/*
 * Stand-in for the JWrapper installer helpers (jwrapper.jwutils.JWInstallApp). Standard shortcuts are launcher
 * scripts (see JWSystem.saveLauncherShortcutForVirtualApp) in the folder "shortcuts" of the shared folder.
 */
package jwrapper.jwutils;

import java.io.File;
import java.io.IOException;

import jwrapper.updater.JWLaunchProperties;

public class JWInstallApp {

    public static File getShortcutsFolder() {
        return new File(JWSystem.getAllAppVersionsSharedFolder(), "shortcuts");
    }

    /** The language picked in the installer, or null when none was. */
    public static String getChosenLanguage() {
        return JWLaunchProperties.getPropertyPossiblyNull("chosen_language");
    }

    public static File getWindowsOrLinuxShortcutLauncherFile() {
        return new File(getShortcutsFolder(), JWSystem.getMyAppName());
    }

    /** Writes a launcher for this app into the folder (the standard one when null); all users may use it. */
    public static void setupAllStandardShortcutsInFolder(boolean allUsers, File folder) throws IOException {
        if (folder == null) folder = getShortcutsFolder();
        File f = JWSystem.saveLauncherShortcutForVirtualApp(folder, JWSystem.getMyAppName(), JWSystem.getMyAppName(),
                JWLaunchProperties.getAsProperties(), false);
        if (allUsers) JWGenericOS.setReadableForAllUsers(f, false);
    }

    public static void removeAllStandardShortcuts() {
        File[] files = getShortcutsFolder().listFiles();
        if (files != null) for (File f : files) f.delete();
    }
}
