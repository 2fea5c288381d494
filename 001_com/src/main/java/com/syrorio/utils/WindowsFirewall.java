/*
 * Checks the Windows firewall by running the netsh and ipconfig commands and parsing their text
 * output. Every public check goes through runCommandGetOutputThrowErrors, which returns standard
 * output at index 0 and standard error at index 1, and then walks the standard output with a
 * CharStack. isFirewallRunningOn first builds an adapter-name and IP map from ipconfig so it can
 * find that adapter's section in the netsh report. Most parsing failures give false rather than an
 * exception.
 */
package com.syrorio.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import utils.progtools.ProcessPrinter;
import utils.string.CharStack;

public class WindowsFirewall
{
    /**
     * Returns whether the firewall is turned on
     */
    public static boolean isFirewallRunning()
        throws Exception
    {
        // Only the standard output at index 0 is parsed; the error text at index 1 is ignored.
        String [] outputs = runCommandGetOutputThrowErrors(new String[]{"netsh", "firewall", "show", "opmode"});
        if(outputs == null || outputs.length < 2)
        {
            return false;
        }
        String output = outputs[0];
        // Without the word "current" there is nothing to anchor on, so the method reports the
        // firewall as off instead of parsing.
        if(output.indexOf("current") == -1)
        {
            return false;
        }
        // The pops move past "current", then "Operational", then "=", and keep the rest of that
        // line. For a line "Operational mode = Enable" the state is " Enable", which matches after
        // trim and a case-insensitive compare.
        CharStack stack = new CharStack(output);
        stack.popUntil("current", false);
        stack.popUntil("Operational", false);
        stack.popUntil("=", false);
        String state = stack.popUntil("\n", true);  
        if(state.trim().equalsIgnoreCase("enable"))  
        {
            return true;
        }
        return false;
    }
    
    /**
     * Returns whether the firewall is turned on for the specified IP
     */
    public static boolean isFirewallRunningOn(String ip)
        throws Exception
    {
        if(ip == null)
        {
            return false;
        }
        // The map stores both directions, so an IP key gives back its adapter name. An IP that
        // ipconfig does not list gives null, and the method returns false.
        String name = (String)getNetworkNameToIPAddressMap().get(ip.trim());
        String [] outputs = runCommandGetOutputThrowErrors(new String[]{"netsh", "firewall", "show", "opmode"});
        if(outputs == null || outputs.length < 2)
        {
            return false;
        }
        String output = outputs[0];
        if(name == null || output.indexOf(name) == -1)
        {
            return false;
        }
        CharStack stack = new CharStack(output);
        // This is the same parse as isFirewallRunning, but it is anchored on the adapter's name
        // instead of "current".
        stack.popUntil(name, false);
        stack.popUntil("Operational", false);
        stack.popUntil("=", false);
        String state = stack.popUntil("\n", true);  
        if(state.trim().equalsIgnoreCase("enable"))  
        {
            return true;
        }
        return false;
    }
    
    
    /**
     * Returns whether a TCP port on the local computer is open in the firewall
     */
    public static boolean isPortOpen(int port)
        throws Exception
    {
        String [] outputs = runCommandGetOutputThrowErrors(new String[]{"netsh", "firewall", "show", "portopening"});
        if(outputs == null || outputs.length < 2)
        {
            return false;
        }
        String output = outputs[0];
        CharStack stack = new CharStack(output);
        // Each pass moves to the next line and reads up to three whitespace-separated columns. A
        // line is skipped as soon as a column does not match.
        while(stack.isEmpty() == false)
        {
            stack.popUntil('\n', false);
            if(stack.isEmpty())
            {
                continue;
            }
            stack.popWhitespace();
            String firstEntry = stack.popText(true);
            // The port is compared as text, so port 8080 matches only a first column of exactly
            // "8080". The second column must then be TCP and the third must be Enable.
            if(firstEntry.trim().equals(port+"") == false)
            {
                continue;
            }
            stack.popWhitespace();
            String protocol = stack.popText(true);
            if(protocol.equalsIgnoreCase("tcp") == false)
            {
                continue;
            }
            stack.popWhitespace();
            String state = stack.popText(true);
            if(state.equalsIgnoreCase("enable"))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns whether the Simple Help program can communicate through the firewall on the local computer
     */
    public static boolean isSimpleHelpExcepted(File serverInstallDir)
        throws Exception
    {
        String [] outputs = runCommandGetOutputThrowErrors(new String[]{"netsh", "firewall", "show", "allowedprogram"});
        if(outputs == null || outputs.length < 2)
        {
            return false;
        }
        String stdout = outputs[0];
        CharStack stack = new CharStack(stdout);
        // Text before the first "Enable" is skipped. Each later entry is then read from its '/' to
        // the end of its line.
        stack.popUntil("Enable", false);
        while(stack.isEmpty() == false)
        {
            stack.popUntil('/', false);
            try
            {
                String executable = stack.popUntil("\n", true).trim();
                // The executable's file name is cut off to leave its folder, so "C:\App\x.exe"
                // becomes "C:\App". A path with no backslash makes substring throw; the catch
                // below swallows it and skips that entry.
                executable = executable.substring(0, executable.lastIndexOf('\\'));
                File parent = new File(executable);
                // File.equals compares the path strings, not the real location on disk.
                if(parent.equals(serverInstallDir))
                {
                    return true;
                }
            }
            catch(Throwable throwable)
            {
                
            }
            stack.popUntil("Enable", false);
            
        }
        return false;
    }
    
    /**
     * Maps each ipconfig adapter name to its "IP Address" value, and maps that value back to the
     * name. An adapter with no such label is left out.
     */
    private static HashMap getNetworkNameToIPAddressMap()
        throws Exception
    {
        HashMap returnMap = new HashMap();
        String [] outputs = runCommandGetOutputThrowErrors(new String[]{"ipconfig"});
        if(outputs == null || outputs.length < 2)
        {
            return returnMap;
        }
        String stdout = outputs[0];
        CharStack stack = new CharStack(stdout);
        stack.popUntil("adapter", false);
        while(stack.isEmpty() == false)
        {
            // The adapter name is the text up to the next colon. Everything up to the next
            // "adapter" is that adapter's block.
            String name = stack.popUntil(':', true);
            name = name.trim();
            String content = stack.popUntil("adapter", true);
            int IPLabelIndex = content.indexOf("IP Address");
            if(IPLabelIndex != -1)
            {
                int nextColon = content.indexOf(':', IPLabelIndex);
                int nextNewLine = content.indexOf('\n', IPLabelIndex);
                // The address is the text between the colon after the label and the end of that
                // line.
                String IP = content.substring(nextColon+1, nextNewLine).trim();
                returnMap.put(name, IP);
                returnMap.put(IP, name);
            }
        }
        return returnMap;
    }
    
    public static void main(String args[])
        throws Exception
    {
        File testFile = new File("C:\\WINDOWS\\system32");
        System.out.println(isSimpleHelpExcepted(testFile));
    }
    
        
    
    private static String[] runCommandGetOutputThrowErrors(String [] cmd)
        throws Exception
    {
        Process p = Runtime.getRuntime().exec(cmd);
        // Standard input is closed at once because the commands are never given input.
        p.getOutputStream().close();
        ByteArrayOutputStream sout = new ByteArrayOutputStream();
        ByteArrayOutputStream eout = new ByteArrayOutputStream();
        ProcessPrinter pp = new ProcessPrinter(p, sout, eout);
        // The buffers are read only after both the process and waitForAllOutput have returned.
        p.waitFor();
        pp.waitForAllOutput();
        // The bytes are decoded with the platform's default charset.
        return new String [] { new String(sout.toByteArray()), new String(eout.toByteArray()) };
    }
    
}
