package com.syrorio.sgateway.ui;

import com.syrorio.shelp.common.Language;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import utils.swing.layout.GbPanel;

/**
 * Asks for a server address: the protocol the service reaches it over (UDP only where the server supports it, HTTP,
 * HTTPS) and its host[:port].
 */
public class ServerProtocolChoicePanel {

    private final GbPanel rootComponent = new GbPanel(new Insets(3, 3, 3, 3));
    private final JComboBox<String> protocol;
    private final JTextField address = new JTextField(25);

    public ServerProtocolChoicePanel(boolean supportsUDP) {
        this(supportsUDP, null);
    }

    /** Shows url ("protocol://host:port") for editing; an unknown or missing protocol shows as the first choice. */
    public ServerProtocolChoicePanel(boolean supportsUDP, String url) {
        protocol = supportsUDP ? new JComboBox<String>(new String[] {"udp", "http", "https"}) : new JComboBox<String>(new String[] {"http", "https"});
        if (url != null) {
            int doubleSlash = url.indexOf("://");
            if (doubleSlash != -1) {
                protocol.setSelectedItem(url.substring(0, doubleSlash).toLowerCase());
                url = url.substring(doubleSlash + 3);
            }
            address.setText(url);
        }
        rootComponent.add(new JLabel(Language.get("PROTOCOL")), 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 5));
        rootComponent.add(protocol, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0));
        rootComponent.add(new JLabel(Language.get("ADDRESS")), 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5));
        rootComponent.add(address, 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
    }

    public JComponent getRootComponent() {
        return rootComponent;
    }

    /** "" when no address was typed; an address typed with its own protocol is kept as it is. */
    public String getFullAddress() {
        String text = address.getText().trim();
        if (text.length() == 0 || text.indexOf("://") != -1) return text;
        return protocol.getSelectedItem() + "://" + text;
    }
}
