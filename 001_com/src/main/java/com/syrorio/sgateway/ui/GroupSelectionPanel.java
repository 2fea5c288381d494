package com.syrorio.sgateway.ui;

import com.syrorio.sgateway.SimpleGatewayServiceConfigure;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.TechHelpUIIPCHandler;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * The configurator's second view: the server's machine groups, from which the technician picks the group the
 * machine goes into. The groups come from the technician's client when one is set (the access tab), else from the
 * technician's client over the session UI's IPC link.
 */
public class GroupSelectionPanel implements ActionListener {

    private final SimpleGatewayServiceConfigure cfgPanel;
    private final GbPanel rootComponent = new GbPanel(new Insets(5, 5, 5, 5));
    private final SimpleMachineGroupList groupList = new SimpleMachineGroupList();
    private final JLabel status = new JLabel(" ");
    private final JButton select = new JButton(Language.get("SG_PICK"), ImageLoader.getImageIcon("images/16/general/tick.png"));
    private final JButton back = new JButton(Language.get("CANCEL"), ImageLoader.getImageIcon("images/16/general/cross.png"));
    private TechClient techClient;

    public GroupSelectionPanel(SimpleGatewayServiceConfigure cfgPanel) {
        this.cfgPanel = cfgPanel;
        GbPanel buttons = new GbPanel();
        buttons.add(back, 0, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 3));
        buttons.add(select, 1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
        rootComponent.add(new JLabel(Language.get("GROUP_DIALOG_TITLE")), 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0));
        rootComponent.add(groupList.getRootComponent(), 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        rootComponent.add(status, 0, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 0));
        rootComponent.add(buttons, 0, 3, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
        select.addActionListener(this);
        back.addActionListener(this);
    }

    public JComponent getRootComponent() {
        return rootComponent;
    }

    public void setTechClient(TechClient techClient) {
        this.techClient = techClient;
    }

    /** Fetches the groups afresh, off the event thread, and shows them. */
    public void pickGroup() {
        groupList.setGroupsToShow(new ArrayList<String[]>(), null, null);
        status.setText(Language.get("LOADING"));
        select.setEnabled(false);
        new Thread("GroupSelectionPanel") {
            public void run() {
                String text = " ";
                String[][] groups = new String[0][];
                try {
                    if (techClient != null) groups = techClient.getEntireMachineGroupList();
                    else if (TechHelpUIIPCHandler.INSTANCE != null) groups = TechHelpUIIPCHandler.INSTANCE.getGroupList();
                    else text = Language.get("SG_NO_GROUPS");
                } catch (Exception x) {
                    x.printStackTrace();
                    text = x.toString();
                }
                final String shown = text;
                final ArrayList<String[]> list = new ArrayList<String[]>(Arrays.asList(groups));
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        groupList.setGroupsToShow(list, null, null);
                        status.setText(shown);
                        select.setEnabled(true);
                    }
                });
            }
        }.start();
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == select) {
            String selection = groupList.getSelection();
            if (selection == null) return;
            // The group UI takes the (hidden) root as the path's first element.
            cfgPanel.setSelectedGroup(("ROOT/" + selection).split("/"));
        }
        cfgPanel.switchToConfigView();
    }
}
