/*
 * Machine tree model that builds fixed root sections for online, active-session, offline and
 * favourite machines, plus two blank rows and a saved-search heading, and keeps them in a fixed
 * order. Filter processors sort machines into these sections. Session changes reach the groups
 * through notifyMachineChanged with MachineChanges deltas. The model also restores saved searches
 * and favourites from XML, decodes and caches thumbnails, and holds subscription sends to the tech
 * client while machines are added in batches.
 */
package com.syrorio.shelp.tech.access.model.machine;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanel;
import com.syrorio.shelp.tech.access.model.machine.filters.ConnectedMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.FavouriteMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.OfflineMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.OnlineMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.TextMachineFilter;
import com.syrorio.shelp.tech.access.model.subgroups.ActiveSessionIconnedMachineGroup;
import com.syrorio.shelp.tech.access.model.subgroups.BlankRowGroup;
import com.syrorio.shelp.tech.access.model.subgroups.HeadingGroup;
import com.syrorio.shelp.tech.access.model.subgroups.IconnedMachineGroup;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;

import java.awt.Image;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

import utils.swing.images.ImageLoader;

public class MachineTreeModel extends AbstractTreeModel<MachineGroup, Machine> {

	protected TechClient client;
	
	protected MachineGroup connectedMachinesGroup;
	protected MachineGroup offlineMachinesGroup;
	protected MachineGroup onlineMachinesGroup;
	protected MachineGroup favouriteMachinesGroup;

	private HeadingGroup savedSearchHeading;
	
	private BlankRowGroup blankRowGroup1;
	private BlankRowGroup blankRowGroup2;
	private FavouriteMachineFilter favouriteFilter;


	public MachineTreeModel() {
		initSaveHeading();
	}

	public void setTechClient(TechClient client) {
		this.client = client;
	}

	@Override
	protected void appendSpecificFilterProcessorXML(StringBuffer xml) {
		// favouriteFilter is set only in addFilterProcessors, so this method and the other
		// favourite methods need that call to have happened first.
		this.favouriteFilter.saveToXML(xml);
	}

	@Override
	protected void addFilterProcessors() {
		connectedMachinesGroup = ActiveSessionIconnedMachineGroup.newIconnedGroup(Language.get("ACTIVE_SESSIONS"),
				ImageLoader.getImageIcon("images/16/general/help.png"));

		onlineMachinesGroup = IconnedMachineGroup.newIconnedGroup(Language.get("ONLINE_MACHINES"),
				ImageLoader.getImageIcon("images/16/computer/screen.png"));

		offlineMachinesGroup = IconnedMachineGroup.newIconnedGroup(Language.get("OFFLINE_MACHINES"),
				ImageLoader.getImageIconDisabled("images/16/computer/screen.png"));

		favouriteMachinesGroup = IconnedMachineGroup.newIconnedGroup(Language.get("FAVOURITES"),
				ImageLoader.getImageIcon("images/16/general/star.png"));

		blankRowGroup1 = BlankRowGroup.newBlankRowGroup();
		blankRowGroup2 = BlankRowGroup.newBlankRowGroup();

		// The two blank rows split the root list: temporary searches go just after the first, the
		// saved-search heading just after the second, and saved searches are appended at the end.
		treeModel.addChild(null, blankRowGroup1);
		treeModel.addChild(null, blankRowGroup2);

		// Filters are added while holding the list's own lock, so the additions are not
		// interleaved with other synchronized use of it.
		synchronized (filterProcessors) {
			filterProcessors.add(new OnlineMachineFilter(onlineMachinesGroup));
			filterProcessors.add(new ConnectedMachineFilter(connectedMachinesGroup));
			filterProcessors.add(new OfflineMachineFilter(offlineMachinesGroup));
			favouriteFilter = new FavouriteMachineFilter(favouriteMachinesGroup);
			filterProcessors.add(favouriteFilter);
		}
	}

	private void initSaveHeading() {
		if (savedSearchHeading == null)
			savedSearchHeading = HeadingGroup.newHeadingGroup(Language.get("SAVED_SEARCHES"));
	}

	public TechClient getTechClient() {
		return client;
	}

	@Override
	protected void insertSpecialRootGroup(MachineGroup group) {
		if (containsRootGroup(group))
			return;

		// Index 0 is only the starting anchor. The loop tracks the last group in this order that
		// is already present and inserts the target right after it. Example: with root and online
		// present but connected absent, inserting offline moves the anchor to online at i=1, skips
		// i=2, and inserts after online at i=3. A group that is neither in this array nor the
		// heading is not inserted.
		MachineGroup[] ordering = { rootElementGroup, onlineMachinesGroup, connectedMachinesGroup,
				offlineMachinesGroup, favouriteMachinesGroup };
		if (group == savedSearchHeading) {
			treeModel.insertChildAfter(null, group, blankRowGroup2);
		} else {
			boolean added = false;
			MachineGroup lastExistingGroup = rootElementGroup;
			for (int i = 1; i < ordering.length && !added; i++) {
				if (ordering[i] == group) {
					treeModel.insertChildAfter(null, group, lastExistingGroup);
					added = true;
				} else if (containsRootGroup(ordering[i])) {
					lastExistingGroup = ordering[i];
				}
			}
		}
	}

	@Override
	protected MachineGroup initRootGroup() {
		return IconnedMachineGroup.newIconnedGroup(Language.get("ALL_MACHINES"),
				ImageLoader.getImageIcon("images/16/general/world.png"));
	}

	@Override
	public MachineGroup newGroup(String name) {
		return MachineGroup.newGroup(name);
	}

	@Override
	public MachineGroup[] initGroupArray(int size) {
		return new MachineGroup[size];
	}

	@Override
	public Machine[] initElementArray(int size) {
		return new Machine[size];
	}

	public Image getThumbnailFor(Machine machine) {
		if (AccessPanel.TESTING) {
			return AccessPanel.TEST_THUMB;
		}

		try {
			if (machine.getMachineInfo() == null)
				return null;
			Image cached = (Image) machine.getMachineInfo().getSmallScreenImage();
			if (cached != null)
				return cached;

			// The decoded image is cached on the machine info so later calls skip decoding. Any
			// exception, including missing bytes, gives null. If ImageIO finds no reader it
			// returns null, which is stored, so decoding is tried again on the next call.
			byte[] jpeg = machine.getMachineInfo().getSmallScreenJpeg();
			cached = ImageIO.read(new ByteArrayInputStream(jpeg));
			machine.getMachineInfo().setSmallScreenImage(cached);
			return cached;
		} catch (Exception x) {
			return null;
		}
	}

	@Override
	public String getXMLRootTag() {
		return "AccessModel";
	}

	public MachineGroup getOnlineFilterGroup() {
		return onlineMachinesGroup;
	}

	@Override
	public void moveGroupToFinalChild(MachineGroup groupToSave) {
		// The saved-search heading is inserted first so that the group moved to the end sits below
		// it.
		insertSpecialRootGroup(savedSearchHeading);
		super.moveGroupToFinalChild(groupToSave);
	}

	@Override
	protected void startBatchAddMachines() {
		super.startBatchAddMachines();
		
		// Subscription sends are held back during the batch so that each added machine does not
		// trigger its own send.
		if (this.client != null)
			client.ignoreSubscribeSends(true);
	}

	@Override
	protected void endBatchAddMachines() {
		if (this.client != null) {
			// Sends are re-enabled before the single combined subscribe list goes out, and only
			// then does the base class finish the batch.
			client.ignoreSubscribeSends(false);
			client.sendSubscribeList();
		}
		super.endBatchAddMachines();
	}

	@Override
	public void addFilterProcessorGroup(MachineGroup searchResultGroup, boolean temporarySearch) {
		if (!temporarySearch)
			treeModel.addChild(null, searchResultGroup);
		else
			treeModel.insertChildAfter(null, searchResultGroup, blankRowGroup1);
	}

	public void addSessions(AccessSession[] sessions) {
		for (AccessSession session : sessions) {
			String machineID = session.getMachine().getMachineID();
			// Sessions whose machine is not in the model are skipped. Each session sends its own
			// notification with an activeSessionCount delta of +1, so two sessions on one machine
			// raise the count by 2 across two calls.
			Machine m = getElementWithID(machineID);
			if (m != null) {
				m.addActiveSession(session);
				Machine.MachineChanges change = new Machine.MachineChanges();
				change.activeSessionCount = 1;
				MachineGroup currentGroup = getOrCreateGroup(m.getMachineName().getGroup());
				notifyMachineChanged(currentGroup, null, null, new Machine[] { m }, change);
			}
		}
	}

	public void removeSessions(AccessSession[] accessSessions) {
		for (AccessSession session : accessSessions) {
			String machineID = session.getMachine().getMachineID();
			Machine m = getElementWithID(machineID);
			if (m != null) {
				m.removeActiveSession(session);
				Machine.MachineChanges change = new Machine.MachineChanges();
				// Mirrors addSessions: each removed session sends a delta of -1.
				change.activeSessionCount = -1;
				MachineGroup currentGroup = getOrCreateGroup(m.getMachineName().getGroup());
				notifyMachineChanged(currentGroup, null, null, new Machine[] { m }, change);
			}
		}
	}

	@Override
	protected void loadFilterProcessor(Element filterProcessor) {
		String filterClass = filterProcessor.getAttribute("class");
		// DOM getAttribute returns an empty string for an absent attribute, so such elements fall
		// through to the text-search branch; only FavouritesFilter entries restore state into the
		// existing favourite filter.
		if (filterClass != null && filterClass.equals("FavouritesFilter")) {
			favouriteFilter.loadStateFrom(filterProcessor);
		} else {
			TextMachineFilter filter = new TextMachineFilter(null, null);
			filter.fromXML(this, filterProcessor);
			// The heading is ensured before the restored search is added as a saved, non-temporary
			// filter.
			insertSpecialRootGroup(savedSearchHeading);
			addFilterProcessor(filter, filter.getRoot(), false);
		}
	}

	public boolean isMachineFavourite(Machine machine) {
		return favouriteFilter.includes(machine);
	}

	public void setMachineFavourite(Machine machine, boolean favourite) {
		favouriteFilter.setFavourite(machine, favourite);
		// After the flag changes, the filter processors are updated for this machine so that group
		// membership can reflect the change.
		updateFilterProcessorsFor(machine);
	}

}
