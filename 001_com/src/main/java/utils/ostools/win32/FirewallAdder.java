/*
 * Registers Windows executables as allowed firewall programs by running "netsh firewall add
 * allowedprogram". addExes walks a directory, or takes a single .exe, and can recurse and filter.
 * It hands each match to addExe with a generated rule name.
 */
package utils.ostools.win32;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import utils.ostools.RunCommandGetOutput;
import utils.string.Normaliser;

public class FirewallAdder
{    
    public static void main(String[] args) throws Exception
    {
        addExes(new File("."), "TestApp", true, null);
    }
    
    private static boolean isExe(File f)
    {
        return f.getName().toLowerCase().endsWith(".exe");
    }
    
    public static void addExes(File dir, String name, boolean recurse, FWFilter filter)
    {
        try
        {
            // If canonicalising fails, the original path is used unchanged.
            dir = dir.getCanonicalFile();
        }
        catch (IOException x)
        {
            x.printStackTrace();
        }
        
        // Counter for rule-name suffixes, local to each call. Executables and subdirectories share
        // it in sorted order, and a subdirectory passes its numbered name down as a prefix, so a
        // file there is named, for example, TestApp_3_1.
        int N = 1;
        
        if (dir.isDirectory())
        {
            File[] files = dir.listFiles();
            if (files == null)
                return;
            // Sorting keeps the numbering the same across runs when the directory contents are the
            // same.
            Arrays.sort(files);
            
            for (int i = 0; i < files.length; i++)
            {
                File f = files[i];
                if (f.isFile())
                {
                    if (isExe(f))
                    {
                        if (filter == null)
                            addExe(f.getAbsolutePath(), name + "_" + (N++));
                        else if (filter.allow(f))
                            addExe(f.getAbsolutePath(), name + "_" + (N++));
                    }
                }
                else if (recurse)
                {
                    // Every non-file entry uses up a number, even if it holds no executables.
                    addExes(f, name + "_" + (N++), recurse, filter);
                }
            }
        }
        else if (isExe(dir))
        {
            if (filter == null)
                addExe(dir.getAbsolutePath(), name + "_" + (N++));
            else if (filter.allow(dir))
                addExe(dir.getAbsolutePath(), name + "_" + (N++));
        }
    }
    
    public static void addExe(
            String exe, 
            String name)
    {
        // Both values pass through Normaliser.removeQuotes before being wrapped in quotes as netsh
        // arguments.
        exe = Normaliser.removeQuotes(exe);
        name = Normaliser.removeQuotes(name);
        
        String[] out = RunCommandGetOutput.runCommandGetOutput(
                new String[] {
                        "netsh.exe", 
                        "firewall",
                        "add",
                        "allowedprogram",
                        "\"" + exe + "\"",
                        "\"" + name + "\"",
                        "ENABLE"
                });
        
        // A null result is reported as a failure; otherwise the two returned strings are printed
        // as output and error.
        if (out != null)
        {
            System.out.println("[FwAdder] Out: " + out[0]);
            System.out.println("[FwAdder] Err: " + out[1]);
        }
        else
            System.out.println("[FwAdder] Failed to add (" + name + ") " + exe);
    }
}
