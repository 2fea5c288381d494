/*
 * Stand-in for the JWrapper launcher's log folder cleaner (jwrapper.updater.LogFolderCleaner).
 */
package jwrapper.updater;

import java.io.File;

public class LogFolderCleaner {

    /** Deletes the files of a log folder that have grown past the given size. */
    public static void cleanLogFilesLargerThan(File folder, long maxBytes) {
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isFile() && f.length() > maxBytes) f.delete();
        }
    }
}
