/*
 * Helpers for OS X volumes: getMacRoots lists directories under /Volumes except MobileBackups, and
 * getOSXVolumeName picks the one whose canonical path is / and caches its name.
 */
package utils.swing.components.path.elements;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public class OSXVolumeUtil {

    /**
     * Filled on the first successful lookup; if no match is found it stays null, so the next call
     * scans again.
     */
    private static String OSX_MAIN_VOLUME_NAME = null;

    /**
     * Synchronized so concurrent callers do not race while filling the cache.
     */
    public static synchronized String getOSXVolumeName() {
        if (OSX_MAIN_VOLUME_NAME != null) {
            return OSX_MAIN_VOLUME_NAME;
        }
        File[] roots = getMacRoots();
        for (File f : roots) {
            try {
                if (f.getCanonicalPath().equals("/")) {
                    OSX_MAIN_VOLUME_NAME = f.getName();
                    return OSX_MAIN_VOLUME_NAME;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return null;
    }
    
    public static boolean isOSXRootDrive(File chosenFile) {
        // A literal "/" is accepted without touching the file system; otherwise the canonical path
        // decides, so a /Volumes entry that resolves to / also counts, and an IOException counts
        // as not root.
        if( chosenFile.toString().equals( "/" ) ) {
            return true;
        }
        try {
            if( chosenFile.getCanonicalPath().equals( "/" ) ) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static File[] getMacRoots() {
        File volumes = new File("/Volumes");
        File[] roots = volumes.listFiles(new FileFilter() {
            public boolean accept(File path) {
                if (path.isDirectory()) {
                    return (!path.getName().equals("MobileBackups"));
                }
                return false;
            }
        });
        return roots;
    }
}
