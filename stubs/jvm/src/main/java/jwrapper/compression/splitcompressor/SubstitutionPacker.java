/*
 * Stand-in for the JWrapper bundle packer (jwrapper.compression.splitcompressor.SubstitutionPacker). A deploy
 * folder may hold the packer's spec file (*.spec); deleteSpecFile removes it so the next pack starts fresh.
 */
package jwrapper.compression.splitcompressor;

import java.io.File;

public class SubstitutionPacker {

    public static void deleteSpecFile(File deployFolder) {
        File[] files = deployFolder.listFiles();
        if (files != null) for (File f : files) if (f.getName().endsWith(".spec")) f.delete();
    }
}
