/*
 * Machine version of the generic hierarchy panel; it only supplies typed group arrays and the
 * add-button tooltip.
 */
package com.syrorio.shelp.tech.access;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractHierarchyPanel;

public class MachineHierarchyPanel extends AbstractHierarchyPanel<MachineGroup, Machine> {

    public MachineHierarchyPanel(MachineTreeModel machineModel,
            AccessPanelListener accessListener) {
        super(machineModel, accessListener);
    }

    /**
     * Java cannot create a generic array, so the subclass builds the MachineGroup array for the
     * base class.
     */
    @Override
    public MachineGroup[] initGroupArray(int size) {
        return new MachineGroup[size];
    }

    @Override
    protected String getAddButtonTooltip() {
        return Language.get("MACHINES_NEW_GROUP_DESC");
    }
}
