package com.syrorio.shelp.tech.access.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineGroupStats;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.access.model.machine.filters.TextMachineFilter;
import com.syrorio.shelp.tech.access.model.subgroups.FilterResultsGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The technician's machine tree: machines fall into the groups their names give, the built-in
 * online filter and a text search mirror the matching ones, and counts follow updates.
 */
public class MachineTreeModelTest {

	private static Machine machine(String group, String name, boolean online) {
		Machine m = new Machine(group + "/" + name);
		MachineInfo info = new MachineInfo(m.getMachineID());
		info.setOverwriteName(new MachineName(name, new String[] { group }));
		m.setMachineInfo(info);
		m.setAvailable(online);
		return m;
	}

	/** "name:direct elements" of each group below parent. */
	private static List<String> groups(MachineTreeModel model, MachineGroup parent) {
		List<String> result = new ArrayList<String>();
		for (MachineGroup g : model.getGroupsIn(parent)) {
			result.add(g.groupName + ":" + g.getElementCount());
		}
		return result;
	}

	@Test
	public void machinesAreGroupedAndFiltered() throws Exception {
		MachineTreeModel model = new MachineTreeModel();
		model.addElements(new Machine[] { machine("Office", "pc1", true), machine("Office", "pc2", false),
				machine("Lab", "srv1", true), machine("Lab", "srv2", true) });

		MachineGroup all = model.getAvailableMachinesGroup();
		assertEquals(List.of("Lab:2", "Office:2"), groups(model, all));
		assertEquals(4, all.getTreeElementDescendents());
		MachineGroup office = model.getOrCreateGroup(new String[] { "Office" });
		MachineGroupStats stats = (MachineGroupStats) office.getGroupStats();
		assertEquals(1, stats.availableCount);
		assertEquals(1, stats.offlineCount);
		assertEquals(List.of("Lab:2", "Office:1"), groups(model, model.getOnlineFilterGroup()));

		FilterResultsGroup search = FilterResultsGroup.newResultsGroup("srv");
		model.addFilterProcessor(new TextMachineFilter(search, new String[] { "srv" }), search, true);
		assertEquals(List.of("Lab:2"), groups(model, search));
		assertEquals(2, search.getTreeElementDescendents());

		FilterResultsGroup pcs = FilterResultsGroup.newResultsGroup("pc");
		model.addFilterProcessor(new TextMachineFilter(pcs, new String[] { "pc" }), pcs, true);
		MachineGroupStats pcsOffice = (MachineGroupStats) model.getGroupsIn(pcs)[0].getGroupStats();
		assertEquals(1, pcsOffice.offlineCount);

		// pc2 comes online: the online mirror takes it, the counters of its group and of the
		// search's mirror of that group move
		model.updateMachine(machine("Office", "pc2", true));
		assertEquals(List.of("Lab:2", "Office:2"), groups(model, model.getOnlineFilterGroup()));
		assertEquals(2, stats.availableCount);
		assertEquals(0, stats.offlineCount);
		assertEquals(2, pcsOffice.availableCount);
		assertEquals(0, pcsOffice.offlineCount);

		// unknown machines are not updated; removing a group's last machines prunes the group
		model.updateMachine(machine("Lab", "nosuch", true));
		assertNull(model.getElementWithID("Lab/nosuch"));
		model.removeElements(new Machine[] { model.getElementWithID("Lab/srv1"), model.getElementWithID("Lab/srv2") });
		assertEquals(List.of("Office:2"), groups(model, all));
		assertEquals(List.of(), groups(model, search));
		assertEquals(2, all.getTreeElementDescendents());
	}

	@Test
	public void movingIntoAnEmptiedParentKeepsTheMachine() throws Exception {
		MachineTreeModel model = new MachineTreeModel();
		Machine pc = machine("Office", "pc1", true);
		pc.getMachineInfo().setOverwriteName(new MachineName("pc1", new String[] { "Office", "Sub" }));
		model.addElements(new Machine[] { pc });

		// Sub empties and is pruned; Office, the target, must stay and take the machine
		MachineGroup office = model.getOrCreateGroup(new String[] { "Office" });
		model.moveElements(model.getOrCreateGroup(new String[] { "Office", "Sub" }), new Machine[] { pc }, office);
		assertEquals(List.of("Office:1"), groups(model, model.getAvailableMachinesGroup()));
		assertEquals(1, model.getAvailableMachinesGroup().getTreeElementDescendents());
	}

	@Test
	public void removingFromAFilterKeepsTheMachineKnown() throws Exception {
		MachineTreeModel model = new MachineTreeModel();
		model.addElements(new Machine[] { machine("Lab", "srv1", true) });
		FilterResultsGroup search = FilterResultsGroup.newResultsGroup("srv");
		TextMachineFilter filter = new TextMachineFilter(search, new String[] { "srv" });
		model.addFilterProcessor(filter, search, true);

		model.removeMachineFromFilter(model.getElementWithID("Lab/srv1"), filter);
		assertEquals(List.of(), groups(model, search));
		assertNotNull(model.getElementWithID("Lab/srv1"));
	}
}
