/*
 * Lets the user choose a file or folder on a remote machine and returns the path from
 * FSPane.getSelectedFileOrFolder(true), or null on cancel. With several machines, a group list
 * first picks one, then the single-machine chooser runs in a plain option pane. The single-machine
 * chooser browses the machine through a TechClientFS built from its ID.
 */
package com.syrorio.shelp.tech.access;

import com.syrorio.sgateway.ui.SimpleMachineGroupList;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.mdupload.fs.FSPane;
import com.syrorio.shelp.mdupload.fs.TechClientFS;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;

import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;

import utils.swing.glassdialog.GlassOptionPane;

public class MachineFileChooser {

    FSPane fsPanel = new FSPane(true);


    /**
     * Group paths and machine names are added to two lists in the same order, so index i in both
     * describes one machine. The chosen string is matched against each machine's name text; no
     * match, or Cancel, returns null.
     */
    public static String launchMachineFileChooser(RootPaneContainer rpc, Machine[] machines, TechClient tc) {
        SimpleMachineGroupList groupList = new SimpleMachineGroupList();
        ArrayList<String[]> groupsToShow = new ArrayList<String[]>();
        ArrayList<String> machineNames = new ArrayList<String>();
        for (Machine m : machines) {
            groupsToShow.add(m.getName().getGroup());
            machineNames.add(m.getName().getName());
        }
        groupList.setGroupsToShow(groupsToShow, machineNames, null);


        groupList.getRootComponent().setPreferredSize(new Dimension(500, 300));
        if (JOptionPane.showConfirmDialog(rpc.getRootPane(), groupList.getRootComponent(), Language.get("MACHINE_FILE_CHOOSE"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null) == JOptionPane.OK_OPTION) {
            // the user clicked OK


            String selectedMachine = groupList.getSelection();
            for (Machine machine : machines) {
                if (machine.getMachineName().toString().equals(selectedMachine)) {
                    return launchMachineFileChooser(rpc, machine, tc, false);
                }
            }
            return null;
        } else {
            return null;
        }


    }

    /**
     * With glass true the browser shows in a GlassOptionPane with an ACCEPT button; otherwise it
     * shows in a JOptionPane with OK and Cancel. The remote OS is set before initUI so the pane is
     * built for that system.
     */
    public static String launchMachineFileChooser(RootPaneContainer rpc, Machine machine, TechClient tc, boolean glass) {

        FSPane fsPanel = new FSPane(true);
        fsPanel.setPreferredSize(new Dimension(500, 300));

        fsPanel.setRemoteOS(machine.getOsBaseType());
        fsPanel.initUI(rpc, new TechClientFS(tc, machine.getMachineID()), null);

        if (glass) {
            if (GlassOptionPane.showConfirmDialog(rpc, fsPanel, Language.get("MACHINE_FILE_CHOOSE"), null,        Language.get("ACCEPT"))) {
                return fsPanel.getSelectedFileOrFolder(true);
            } else {
                return null;
            }
        } else {
            if (JOptionPane.showConfirmDialog(rpc.getRootPane(), fsPanel, Language.get("MACHINE_FILE_CHOOSE"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null) == JOptionPane.OK_OPTION) {
                // the user clicked OK
                return fsPanel.getSelectedFileOrFolder(true);

            } else {
                return null;
            }
        }
    }



}
