/*
 * Probes the local Windows Firewall and records the results in a FirewallStatus, which can be
 * printed, or turned into a Message and rebuilt from one. getLocalFirewallStatus checks in stages,
 * each gated on the answer before it: whether the firewall is running, then whether the install
 * directory is excepted, then the state of each port and each IP. Each probe result is an int
 * where 1 means yes, 0 means no and -1 means unknown or not checked. A failing probe is caught and
 * recorded as -1, so one failure does not stop the scan. toMessage and fromMessage share one fixed
 * field order and must be changed together.
 */
package com.syrorio.shelp.util;

import com.syrorio.utils.WindowsFirewall;

import java.io.File;
import java.util.Arrays;

import utils.message.Message;
import utils.ostools.OS;

/**
 * Easy to use function to check Windows Firewall status for specific use with SimpleHelp
 */

public class WindowsFirewallUtil
{
    /**
     * Demo run: it checks port 8309 with no IPs, then prints the status before and after a
     * toMessage/fromMessage round trip so the two outputs can be compared.
     */
    public static void main(String[] args)
    {
        FirewallStatus fs = getLocalFirewallStatus(new String[0], new int[]{8309}, new File("C:\\Windows\\system32"));
        
        System.out.println(fs.toString());
        fs = FirewallStatus.fromMessage(fs.toMessage());
        System.out.println(fs.toString());
    }
    
    public static FirewallStatus getLocalFirewallStatus
    (
            String ipList[], 
            int[] portList, 
            File shInstallDir
    )
    {
        // Null lists are treated as empty, so the array sizes and loops below never see null.
        if(ipList == null) ipList = new String[0];
        if(portList == null) portList = new int[0];
        
        System.out.println("[WindowsFirewall] Checking Firewall status.");
        FirewallStatus status = new FirewallStatus();
        status.isWindows = OS.isWindows();
        // On other operating systems nothing is probed and each field keeps its default: isRunning
        // and shIsExcepted stay -1 and all arrays stay empty.
        if(status.isWindows)
        {
            try
            {
                if(WindowsFirewall.isFirewallRunning()) status.isRunning = 1;
                else status.isRunning = 0;
            }
            catch(Throwable t)
            {
                // Catching Throwable means errors, not just exceptions, end as -1 here instead of
                // propagating to the caller.
                System.out.println("[WindowsFirewall] Unable to determine firewall status: "+t.getMessage());
                status.isRunning = -1;
            }
            
            // When the firewall is off or its state is unknown, the caller's port and IP lists are
            // never copied in, so the returned arrays stay empty.
            if(status.isRunning == 1)
            {
                try
                {
                    if(WindowsFirewall.isSimpleHelpExcepted(shInstallDir)) status.shIsExcepted = 1;
                    else status.shIsExcepted = 0;
                }
                catch(Throwable t)
                {
                    System.out.println("[WindowsFirewall] Unable to determine excepted status: "+t.getMessage());
                    status.shIsExcepted = -1;
                }
                // The result arrays are sized to the inputs and pre-filled with -1, so any entry
                // not probed below reads as unknown.
                status.portList = portList;
                status.portIsOpen = new int[portList.length];
                status.ipList = ipList;
                status.ipHasEnabledFirewall = new int[ipList.length];
                Arrays.fill(status.portIsOpen, -1);
                Arrays.fill(status.ipHasEnabledFirewall, -1);
                // Ports and IPs are probed only when the install directory is known not to be
                // excepted; if it is excepted (1) or its state is unknown (-1), every entry stays
                // -1.
                if(status.shIsExcepted == 0)
                {
                    for(int i=0;i<portList.length;i++)
                    {
                        try
                        {
                            if(WindowsFirewall.isPortOpen(portList[i])) status.portIsOpen[i] = 1;
                            else status.portIsOpen[i] = 0;
                        }
                        catch(Throwable t)
                        {
                            System.out.println("[WindowsFirewall] Unable to determine port status("+portList[i]+"): "+t.getMessage());
                            status.portIsOpen[i] = -1;
                        }
                    }
                    
                    for(int i=0;i<ipList.length;i++)
                    {
                        try
                        {
                            // 1 means the firewall is active for that address and 0 means it is
                            // not; getUnblockedIPList later picks out the 0 entries.
                            if(WindowsFirewall.isFirewallRunningOn(ipList[i])) status.ipHasEnabledFirewall[i] = 1;
                            else status.ipHasEnabledFirewall[i] = 0;
                        }
                        catch(Throwable t)
                        {
                            System.out.println("[WindowsFirewall] Unable to determine IP exception status("+ipList[i]+"): "+t.getMessage());
                            status.ipHasEnabledFirewall[i] = -1;
                        }
                    }
                }
            }
        }
        
        return status;
    }
    
    /**
     * portIsOpen[i] belongs to portList[i], and ipHasEnabledFirewall[i] belongs to ipList[i];
     * getLocalFirewallStatus gives each pair the same length.
     */
    public static class FirewallStatus
    {
        public boolean isWindows = false;
        /**
         * The tri-state fields start at -1 (unknown), so a status that was never probed never
         * reads as yes or no.
         */
        public int isRunning = -1;
        public int shIsExcepted = -1;
        
        public int[] portList = new int[0];
        public int[] portIsOpen = new int[0];
        public String[] ipList = new String[0];
        public int[] ipHasEnabledFirewall = new int[0];
        
        public String toString()
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("IsWindows="+isWindows);
            buffer.append("\nisRunning="+isRunning);
            buffer.append("\nshIsExcepted="+shIsExcepted);
            for(int i=0;i<portList.length;i++) buffer.append("\n\tPort "+i+": "+portList[i]);
            for(int i=0;i<portIsOpen.length;i++) buffer.append("\n\tPortIsOpen "+i+": "+portIsOpen[i]);
            for(int i=0;i<ipList.length;i++) buffer.append("\n\tIP "+i+": "+ipList[i]);
            for(int i=0;i<ipHasEnabledFirewall.length;i++) buffer.append("\n\tipHasEnabledFirewall "+i+": "+ipHasEnabledFirewall[i]);
            return buffer.toString();
        }
        
        /**
         * Counts first, then fills, so the result holds exactly the ports whose state is 1.
         * Example: portList {80, 443, 8309} with portIsOpen {1, -1, 1} gives {80, 8309}; unknown
         * entries are dropped.
         */
        public int[] getOpenPortList()
        {
            int count=0;
            for(int i=0;i<portIsOpen.length;i++) if(portIsOpen[i] == 1) count+=1;
            int[] result = new int[count];
            count=0;
            for(int i=0;i<portIsOpen.length;i++) if(portIsOpen[i] == 1) result[count++] = portList[i];
            return result;
        }
        
        /**
         * Selects the IPs whose entry is 0, meaning the firewall is not active on them; entries of
         * 1 and -1 are both left out. Example: {0, 1, -1} returns only ipList[0].
         */
        public String[] getUnblockedIPList()
        {
            int count=0;
            for(int i=0;i<ipHasEnabledFirewall.length;i++) if(ipHasEnabledFirewall[i] == 0) count+=1;
            String[] result = new String[count];
            count=0;
            for(int i=0;i<ipHasEnabledFirewall.length;i++) if(ipHasEnabledFirewall[i] == 0) result[count++] = ipList[i];
            return result;
        }
        
        /**
         * The layout is isWindows, isRunning, shIsExcepted, then each array as its length followed
         * by its elements. Example: a running firewall, not excepted, one open port 8309 and no
         * IPs gives nine elements: true, 1, 0, 1, 8309, 1, 1, 0, 0.
         */
        public Message toMessage()
        {
            Message message = new Message();
            message.append(isWindows);
            message.append(isRunning);
            message.append(shIsExcepted);
            
            message.append(portList.length);
            for(int i=0;i<portList.length;i++) message.append(portList[i]);
            message.append(portIsOpen.length);
            for(int i=0;i<portIsOpen.length;i++) message.append(portIsOpen[i]);
            
            message.append(ipList.length);
            for(int i=0;i<ipList.length;i++) message.append(ipList[i]);
            message.append(ipHasEnabledFirewall.length);
            for(int i=0;i<ipHasEnabledFirewall.length;i++) message.append(ipHasEnabledFirewall[i]);
            
            return message;
        }
        
        /**
         * Reads with one running index in the same order that toMessage writes. Each length
         * element sets the size of the array that follows, so any change in order shifts every
         * later read.
         */
        public static FirewallStatus fromMessage(Message message)
        {
            int index=0;
            FirewallStatus status = new FirewallStatus();
            
            status.isWindows = message.getAsBoolean(index++);
            status.isRunning = message.getAsInt(index++);
            status.shIsExcepted = message.getAsInt(index++);
            
            int length = message.getAsInt(index++);
            status.portList = new int[length];
            for(int i=0;i<length;i++) status.portList[i] = message.getAsInt(index++);
            length = message.getAsInt(index++);
            status.portIsOpen = new int[length];
            for(int i=0;i<length;i++) status.portIsOpen[i] = message.getAsInt(index++);
            
            length = message.getAsInt(index++);
            status.ipList = new String[length];
            for(int i=0;i<length;i++) status.ipList[i] = message.getAsString(index++);
            length = message.getAsInt(index++);
            status.ipHasEnabledFirewall = new int[length];
            for(int i=0;i<length;i++) status.ipHasEnabledFirewall[i] = message.getAsInt(index++);
            
            return status;
        }
    }
}
