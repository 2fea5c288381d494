package com.syrorio.sgateway.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Container;
import java.awt.event.KeyAdapter;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.Test;

public class ServerAndGroupPanelsTest {

	/** The server dialog puts the chosen protocol before a typed address, keeps an edited URL's own, and gives "" for none. */
	@Test
	public void serverAddressTakesChosenProtocol() {
		ServerProtocolChoicePanel edit = new ServerProtocolChoicePanel(true, "udp://127.0.0.1:5401");
		assertEquals("udp://127.0.0.1:5401", edit.getFullAddress());

		ServerProtocolChoicePanel add = new ServerProtocolChoicePanel(false);
		assertEquals("", add.getFullAddress());
		((JComboBox<?>) add.getRootComponent().getComponent(1)).setSelectedItem("https");
		((JTextField) add.getRootComponent().getComponent(3)).setText(" 127.0.0.1:8443 ");
		assertEquals("https://127.0.0.1:8443", add.getFullAddress());
	}

	/** Paths that start alike share groups, and a machine is selected as "group/.../name" (its MachineName form). */
	@Test
	public void machineSelectedByGroupPath() {
		SimpleMachineGroupList list = new SimpleMachineGroupList();
		ArrayList<String[]> groups = new ArrayList<String[]>(Arrays.asList(new String[] {"Office", "Floor 2"}, new String[] {"Office"}));
		assertNull(list.getSelection());
		list.setGroupsToShow(groups, new ArrayList<String>(Arrays.asList("pc1", "pc2")), "Office/Floor 2/pc1");
		assertEquals("Office/Floor 2/pc1", list.getSelection());
		assertEquals(4, ((JTree) ((JScrollPane) list.getRootComponent()).getViewport().getView()).getRowCount());
		list.setGroupsToShow(groups, null, "Office/Floor 2");
		assertEquals("Office/Floor 2", list.getSelection());
	}

	/** Remove takes out the selected group level, also where a level above has the same name. */
	@Test
	public void groupRemovedAtSelectedLevel() {
		SimpleGatewayGroupUI ui = new SimpleGatewayGroupUI(null, null, "Sales/EU/Sales", new KeyAdapter() {});
		JTree tree = (JTree) ((JScrollPane) ui.getRootComponent().getComponent(0)).getViewport().getView();
		TreeModel m = tree.getModel();
		Object top = m.getChild(m.getRoot(), 0), eu = m.getChild(top, 0);
		tree.setSelectionPath(new TreePath(new Object[] {m.getRoot(), top, eu, m.getChild(eu, 0)}));
		((JButton) ((Container) ui.getRootComponent().getComponent(1)).getComponent(1)).doClick();
		assertEquals("Sales/EU/", ui.getGroupsAsString());
	}
}
