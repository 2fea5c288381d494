/*
 * Builds the machine contents area: a card panel that swaps between a grid view and a table view
 * of the selected machine groups, under a toolbar with a view toggle, a details toggle and a
 * search field. Text typed in the search field reaches setFilter, which feeds one FilterSetter
 * thread that waits 500 ms (or not at all on Enter), splits the text into lowercase words and
 * hands the filtering of the model into a results group to the event thread. Group additions and
 * removals under a selected group re-initialise the visible view. The selectedGroups field is
 * shared by the setters, the view toggle and the filter callback, and currentContentsPanel points
 * at whichever card is showing.
 */
package com.syrorio.shelp.tech.access;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.mdupload.SecMsgDecryptionError;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.contents.ContentsMetrics;
import com.syrorio.shelp.tech.access.contents.grid.GridGroupList;
import com.syrorio.shelp.tech.access.contents.table.TableGroupList;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineModelChangeListener;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.access.model.machine.filters.TextMachineFilter;
import com.syrorio.shelp.tech.access.model.subgroups.FilterResultsGroup;
import com.syrorio.shelp.tech.access.utils.MachineSelection;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupsList;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.components.JIconTextField;
import utils.swing.components.JSearchTextField;
import utils.swing.components.MessageTextField;
import utils.swing.glassdialog.GlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Of the listener callbacks implemented here, only groupsAdded and groupsRemoved do any work;
 * actionPerformed and the machine and session callbacks are empty.
 */
public class MachineContentsPanel implements MessageTextField.FilterListener, MachineModelChangeListener, ActionListener {
    private JPanel rootComponent = new JPanel(new BorderLayout());

    /**
     * Always either machineGrid or machineTable; it starts as the table, matching isTableSelected.
     */
    private AbstractGroupsList<MachineGroup, Machine> currentContentsPanel;
    private AbstractGroupsList<MachineGroup, Machine> machineGrid;
    private AbstractGroupsList<MachineGroup, Machine> machineTable;
    private CardLayout contentsCardLayout;
    private AccessPanelListener accessPanelListener;
    private MachineTreeModel machineModel;
    private JPanel cardPanel;

    public Component getRootComponent() {
        return rootComponent;
    }

    /**
     * The one pending debounce thread, or null when none is running; it is read, set and cleared
     * only while holding setFilterLock.
     */
    private FilterSetter delayedFilterSetter = null;
    /**
     * Guards delayedFilterSetter and the FilterSetter's filter and endTime fields, and is the
     * wait/notify monitor for the debounce delay.
     */
    private Object setFilterLock = new Object();

    private ButtonListener buttonListener = new ButtonListener();
    private JButton toggleTableGridButton;

    private JToggleButton toggleDetailsButton;
    private GbPanel buttonPanel;
    private boolean isTableSelected = true;
    private JSearchTextField filterField;
    /**
     * Receives the search matches; it is replaced with a fresh group each time a search is saved
     * from the search icon.
     */
    private MachineGroup resultsGroup;
    private TextMachineFilter searchFilter;
    /**
     * The last groups passed to setSelectedGroups, or null before the first selection; comparing
     * against it lets repeated identical selections skip a reload.
     */
    private MachineGroup[] selectedGroups;
    private boolean isDetailsPanelVisible = true;
    /**
     * Starts as MachineSelection.EMPTY from initUI, so isMachineSelected never sees null after
     * construction.
     */
    private MachineSelection selection;

    public MachineContentsPanel(MachineTreeModel machineInterface, AccessPanelListener listener) {
        this.accessPanelListener = listener;
        this.machineModel = machineInterface;
        initUI();
    }

    /**
     * Keeps the toggle button and its tooltip in step with the details panel; setting the
     * selection in code raises no ActionEvent, so ButtonListener does not call back into the
     * listener.
     */
    public void setDetailsPanelIsShowing(boolean show) {
        isDetailsPanelVisible = show;
        toggleDetailsButton.setSelected(isDetailsPanelVisible);
        setDetailsButtonTooltip();
    }

    private void initContentsMetrics() {
    }

    public void updateUIWithMetrics(ContentsMetrics metrics) {
    }

    /**
     * Order matters: the card panel, layout and currentContentsPanel must exist before
     * initButtonPanel, because it calls updateSelectedView, which hides, re-initialises and shows
     * currentContentsPanel.
     */
    private void initUI() {
        initContentsMetrics();
        // Created before the search filter, which is bound to this group.
        resultsGroup = FilterResultsGroup.newResultsGroup(Language.get("SEARCH_RESULTS"));

        searchFilter = new TextMachineFilter(resultsGroup);
        machineGrid = new GridGroupList(accessPanelListener);
        machineGrid.initUI(machineModel, machineModel.getRootGroups());
        machineModel.addModelChangeListener(machineGrid);
        machineTable = new TableGroupList(accessPanelListener);
        machineModel.addModelChangeListener(machineTable);
        contentsCardLayout = new CardLayout();
        cardPanel = new JPanel(contentsCardLayout);
        // one card per view
        cardPanel.add(machineGrid.getRootComponent(), "GRID");
        cardPanel.add(machineTable.getRootComponent(), "TABLE");
        // Must be set before initButtonPanel so updateSelectedView has a view to hide.
        currentContentsPanel = machineTable;

        initButtonPanel();
        // add the panels to the root comp
        rootComponent.add(cardPanel, BorderLayout.CENTER);
        rootComponent.add(buttonPanel, BorderLayout.NORTH);

        // install the listeners
        toggleTableGridButton.addActionListener(buttonListener);
        toggleDetailsButton.addActionListener(buttonListener);
        // updateSelectedView has already initialised the table with selectedGroups, which is still
        // null here; this call gives it the root groups instead.
        machineTable.initUI(machineModel, machineModel.getRootGroups());
        setSelectedMachines(MachineSelection.EMPTY);
    }

    /**
     * Lays out one GridBag row with columns 0, 1 and 2; only the search field has horizontal
     * weight 1 and an EAST anchor, so it sits at the right edge while the buttons stay left.
     */
    private void initButtonPanel() {
        // create the button panel
        buttonPanel = new GbPanel(new Insets(3, 3, 3, 3));
        buttonPanel.setBackground(AccessStyle.GRID_BACKGROUND);
        buttonPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
                AccessStyle.GROUP_TITLE_BORDER_TOP));
        // create the buttons
        toggleTableGridButton = new JButton(ImageLoader.getImageIcon("images/16/general/grid.png"));
        toggleDetailsButton = new JToggleButton(ImageLoader.getImageIcon("images/16/general/details.png"));
        toggleDetailsButton.setSelected(true);
        setDetailsButtonTooltip();

        // updateSelectedView sets the icon and tooltip of toggleTableGridButton, so it must run
        // after the button is created.
        isTableSelected = true;
        updateSelectedView();
        filterField = new JSearchTextField(Language.get("SEARCH_TREE_TEXT"));
        // The clear icon and the search icon carry the ids "CLEAR" and "SEARCH"; the click
        // listener below acts only on "SEARCH".
        filterField.addIcon(ImageLoader.getImageIconLighter("images/16/general/cross.png", true), true, true, "CLEAR");

        filterField.addIcon(ImageLoader.getImageIconLighter("images/16/general/magnifyingglass.png", true), false, false, "SEARCH");
        filterField.setFilterListener(this);
        filterField.addIconClickListener(new JIconTextField.IconClickListener() {
            public void iconClicked(String id) {
                // Clicking the search icon with text present saves the current search: the results
                // group moves to the model's last child and is marked non-temporary, and a fresh
                // results group takes over for later searches.
                if (id.equals("SEARCH")) {
                    if (filterField.getText().length() > 0) {
                        MachineGroup groupToSave = resultsGroup;
                        // Swapped before the model is touched, so any filtering that follows
                        // targets the new group and not the saved one.
                        resultsGroup = FilterResultsGroup.newResultsGroup(Language.get("SEARCH_RESULTS"));

                        machineModel.moveGroupToFinalChild(groupToSave);
                        if (groupToSave instanceof FilterResultsGroup)
                        ((FilterResultsGroup)groupToSave).setTemporary(false);
                        filterField.setText(null);
                        filterField.changeIcon(ImageLoader.getImageIconLighter("images/16/general/magnifyingglass.png", true), "SEARCH");
                        filterField.repaint();
                        accessPanelListener.renameSelectedNode(groupToSave);
                        machineModel.notifyFilterProcessorChange();
                    }
                }
            }
        });
        filterField.setSize(250, 24);
        filterField.setPreferredSize(new Dimension(250, 24));
        SwingUtil.setWidth(filterField, 250);
        // Column counter for the toolbar row.
        int X = 0;
        buttonPanel.add(toggleTableGridButton, X++, 0, 1, 1, 0, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3));

        buttonPanel.add(toggleDetailsButton, X++, 0, 1, 1, 0, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3));
        buttonPanel.add(filterField, X++, 0, 1, 1, 1, 1,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 0, 3, 3));
    }

    /**
     * Arrays.equals compares element by element and treats two nulls as equal, so a repeat of the
     * same groups does nothing. The Runnable reads the field when it runs, so if several calls
     * queue up from other threads, each applies the latest selection.
     */
    public void setSelectedGroups(final MachineGroup[] selectedGroups) {
        if (Arrays.equals(selectedGroups, this.selectedGroups)) {
            return;
        }

        this.selectedGroups = selectedGroups;

        Runnable work = new Runnable() {
            public void run() {
                currentContentsPanel.initUI(machineModel, MachineContentsPanel.this.selectedGroups);
            }
        };

        // The view must be re-initialised on the event thread; it runs directly when already
        // there, otherwise it is queued.
        if (SwingUtilities.isEventDispatchThread()) {
            work.run();
        } else {
            SwingUtilities.invokeLater(work);
        }
    }

    public void setSelectedGroup(MachineGroup selectedGroup) {
        setSelectedGroups(new MachineGroup[] {selectedGroup});
    }

    /**
     * The details toggle forwards the button's new selected state rather than a stored flag, so a
     * click always matches what the button shows.
     */
    class ButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (source == toggleTableGridButton) {
                isTableSelected = !isTableSelected;
                updateSelectedView();
            } else if (source == toggleDetailsButton) {
                boolean shouldShowDetails = toggleDetailsButton.isSelected();
                accessPanelListener.setDetailsPanelVisiblity(shouldShowDetails);
                setDetailsButtonTooltip();
            }
        }
    }

    /**
     * Fetches a machine's service logs off the event thread and starts itself from the constructor
     * when the machine is non-null. It tries without a password first; on
     * PasswordRequiredException it asks for one in a glass dialog and retries once. Any failure
     * prints a stack trace and leaves result null, so nothing is saved.
     */
    class RequestLogsThread extends Thread {
        private Machine machine;

        public RequestLogsThread(Machine machine) {
            super("RequestLogsThread - " + machine.getMachineName());
            this.machine = machine;
            if (machine != null) {
                start();
            }
        }

        public void run() {
            byte[] result = null;
            try {
                try {
                    result = accessPanelListener.getServiceLogsFor(machine, null);
                } catch (TechClient.PasswordRequiredException e) {
                    // The dialog is hosted by the window holding this panel's root pane.
                    RootPaneContainer rootPaneContainer = (RootPaneContainer) SwingUtilities
                            .getRootPane(rootComponent).getParent();
                    String password = GlassOptionPane.showInputDialog(rootPaneContainer,
                            Language.get("COMPUTER_REQUIRES_PASSWORD"), null, ImageLoader
                                    .getImageIcon("images/48/general/padlock.png"), Language
                                    .get("LOGIN"), null);
                    result = accessPanelListener.getServiceLogsFor(machine, password);
                }
            } catch (SecMsgDecryptionError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The user picks a directory, starting at the home folder; if the selection is not a
            // directory its parent is used. The bytes are written to servicelogs.zip there,
            // replacing any existing file, and write errors are shown in an error dialog.
            if (result != null) {
                JFileChooser chooser = new SafeJFileChooser();
                chooser.setCurrentDirectory(new File(System.getProperty("user.home")));
                chooser.setDialogTitle(Language.get("LOGS_SAVE_FOLDER"));
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setAcceptAllFileFilterUsed(false);
                int showSaveDialog = chooser.showSaveDialog(rootComponent);
                if (showSaveDialog == JFileChooser.APPROVE_OPTION) {
                    File target = chooser.getSelectedFile();
                    if (!target.isDirectory()) {
                        target = target.getParentFile();
                    }

                    try {
                        BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(
                                new File(target, "servicelogs.zip")));

                        try {
                            bout.write(result);
                        } finally {
                            bout.close();
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        JOptionPane.showMessageDialog(rootComponent, t.toString(), null,
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }
    }

    /**
     * Shows the card matching isTableSelected, repoints currentContentsPanel and sets the toggle
     * to offer the other view. For example, with isTableSelected false the "GRID" card shows and
     * the button gets table.png and the SWITCH_TABLE_VIEW tooltip. The view is re-initialised with
     * selectedGroups because the two views do not share state.
     */
    public void updateSelectedView() {
        currentContentsPanel.setVisible(false);
        if (!isTableSelected) {
            contentsCardLayout.show(cardPanel, "GRID");
            currentContentsPanel = machineGrid;
            toggleTableGridButton.setIcon(ImageLoader.getImageIcon("images/16/general/table.png"));
            toggleTableGridButton.setToolTipText(Language.get("SWITCH_TABLE_VIEW"));
            toggleTableGridButton.repaint();
            currentContentsPanel.initUI(machineModel, selectedGroups);
        } else {
            contentsCardLayout.show(cardPanel, "TABLE");
            currentContentsPanel = machineTable;
            toggleTableGridButton.setIcon(ImageLoader.getImageIcon("images/16/general/grid.png"));
            toggleTableGridButton.setToolTipText(Language.get("SWITCH_GRID_VIEW"));
            toggleTableGridButton.repaint();
            currentContentsPanel.initUI(machineModel, selectedGroups);

        }
        currentContentsPanel.setVisible(true);

    }

    /**
     * The tooltip describes what a click will do: while the button is selected the details are
     * showing, so it offers to hide them.
     */
    public void setDetailsButtonTooltip() {
        if (toggleDetailsButton.isSelected()) {
            toggleDetailsButton.setToolTipText(Language.get("HIDE_DETAILS_TOOLTIP"));
        } else {
            toggleDetailsButton.setToolTipText(Language.get("SHOW_DETAILS_TOOLTIP"));
        }
    }

    /**
     * Called for each change in the search field. A pending FilterSetter only gets the new text
     * and deadline; otherwise a new thread starts. Holding the lock ensures a setter that has
     * already committed, and cleared delayedFilterSetter under the same lock, is never reused.
     */
    public void setFilter(String filter, boolean pressedEnter) {
        synchronized (setFilterLock) {
            if (delayedFilterSetter != null) {
                delayedFilterSetter.setFilter(filter, pressedEnter);
            } else {
                delayedFilterSetter = new FilterSetter(filter, pressedEnter);
            }
        }
    }

    /**
     * One-shot debounce thread: it waits until endTime, starting the wait again whenever setFilter
     * pushes the deadline out, then applies the latest text once and ends.
     */
    class FilterSetter extends Thread {
        private long endTime;
        private String filter;

        /**
         * Runs while the outer setFilter holds setFilterLock, so run blocks until that call
         * returns and sees both fields set.
         */
        public FilterSetter(String filter, boolean pressedEnter) {
            super("FilterSetter");
            setFilter(filter, pressedEnter);
            start();
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        /**
         * Typing moves the deadline 500 ms ahead and Enter sets it to now; notify wakes run so it
         * can recompute the remaining wait. Example: keystrokes at t=0 and t=300 ms apply the
         * filter at about t=800 ms.
         */
        public void setFilter(String filter, boolean pressedEnter) {
            synchronized (setFilterLock) {
                this.filter = filter;
                if (!pressedEnter) {
                    this.endTime = System.currentTimeMillis() + 500;
                } else {
                    this.endTime = System.currentTimeMillis();
                }
                setFilterLock.notify();
            }
        }

        public void run() {
            synchronized (setFilterLock) {
                while (true) {
                    // The deadline is checked again after every wakeup, because notify or a
                    // spurious wakeup can end the wait early.
                    if (System.currentTimeMillis() < endTime) {
                        try {
                            setFilterLock.wait(endTime - System.currentTimeMillis());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    String[] newFilter = null;
                    // Null or blank text means no filter. Otherwise the text is lowercased and
                    // split on runs of whitespace, so "Web  Server" becomes the terms "web" and
                    // "server".
                    if (filter != null && filter.trim().length() != 0) {
                        newFilter = filter.toLowerCase().split("\\s+");
                        for (int i = 0; i < newFilter.length; i++) {
                            newFilter[i] = newFilter[i].trim();
                        }
                    }

                    // An empty filter clears the results, detaches the filter from the results
                    // group and restores the magnifying-glass icon.
                    if (newFilter == null) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                clearSearchResults();
                                machineModel.removeFilter(resultsGroup);

                                filterField.changeIcon(ImageLoader.getImageIconLighter("images/16/general/magnifyingglass.png", true), "SEARCH");
                                filterField.repaint();
                            }
                        });
                        // Cleared under the lock so the next setFilter call starts a fresh thread.
                        delayedFilterSetter = null;
                        return;
                    }

                    final String[] finalFilter = newFilter;

                    // Changes to the model and the UI, including removing old results, are
                    // handed to the event thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        // The star icon marks an active search that can be saved by clicking it.
                        // The results group is emptied before the filter processor is added, so
                        // matches from the previous terms never remain. Selecting the group makes
                        // the listener show the results.
                        public void run() {
                            clearSearchResults();
                            filterField.changeIcon(ImageLoader.getImageIcon("images/16/general/star.png"), "SEARCH");
                            filterField.repaint();
                            machineModel.removeAllGroupsAndMachines(resultsGroup);
                            searchFilter.setRootGroup(resultsGroup);
                            searchFilter.setConjunctionFilters(finalFilter);
                            machineModel.addFilterProcessor(searchFilter, resultsGroup, true);
                            accessPanelListener.setSelectedGroups(MachineContentsPanel.this,
                                    new MachineGroup[] {resultsGroup});
                            // Uses whatever selectedGroups holds when this runs on the event
                            // thread.
                            currentContentsPanel.initUI(machineModel, selectedGroups);
                        }
                    });

                    delayedFilterSetter = null;
                    return;
                }
            }
        }
    }

    /**
     * Removes the child groups of the results group; getGroupsIn returning null means there is
     * nothing to remove.
     */
    public void clearSearchResults() {
        MachineGroup[] groupsIn = machineModel.getGroupsIn(resultsGroup);
        if (groupsIn != null)
        machineModel.removeGroups(groupsIn);
    }

    /**
     * Reloads only when the change lies in a selected group or below one.
     */
    public void groupsRemoved(MachineGroup parentGroup, MachineGroup[] removedChildren,
                              int[] removedIndices) {
        if (isSelectedGroup(parentGroup)) {
            refreshSelectedGroups();
        }
    }

    /**
     * Nulling the field first makes the equality check in setSelectedGroups fail, so the same
     * groups are reloaded.
     */
    private void refreshSelectedGroups() {
        MachineGroup[] groups = selectedGroups;
        selectedGroups = null;
        setSelectedGroups(groups);
    }

    public void groupsAdded(MachineGroup parentGroup, MachineGroup[] insertedChildren,
                            int[] insertedIndices) {
        if (isSelectedGroup(parentGroup)) {
            refreshSelectedGroups();
        }
    }

    /**
     * True when the group equals a selected group or any of its ancestors does, checked by
     * recursing through getParent until a null parent returns false. Example: with [A] selected
     * and C a child of B, which is a child of A, C and B fail the match, A matches, so the result
     * is true.
     */
    private boolean isSelectedGroup(TreeGroup<Machine> group) {
        if (selectedGroups == null || group == null) {
            return false;
        }

        for (MachineGroup selectedGroup : selectedGroups) {
            if (selectedGroup.equals(group)) {
                return true;
            }

            if (isSelectedGroup(group.getParent())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Machine and session changes need no action here; only changes to the group structure cause a
     * reload.
     */
    public void machinesChanged(MachineGroup parent, Machine[] inserted, Machine[] removed,
                                Machine[] updated, Machine.MachineChanges updateResults) {
    }

    public void sessionsAdded(MachineGroup parentGroup, Machine machine, AbstractSession[] added) {
    }

    public void sessionsRemoved(MachineGroup parentGroup, Machine machine, AbstractSession[] added) {
    }

    /**
     * The cast requires a MachineSelection; any other TreeSelection throws ClassCastException.
     */
    public void setSelectedMachines(TreeSelection<MachineGroup, Machine> selection) {
        this.selection = (MachineSelection)selection;
    }

    public void actionPerformed(ActionEvent e) {
    }

    public void filterProcessorChanged() {
    }

    /**
     * True only when exactly one machine is selected and it equals the argument; a multi-machine
     * selection that includes it still gives false.
     */
    public boolean isMachineSelected(Machine machine) {
        if (selection.getMachineCount() == 1) {
            if (selection.getAllElements()[0].equals(machine)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The group is selected through the listener first with a null source, then the visible view
     * selects the machine within it.
     */
    public void ensureMachineIsSelected(MachineGroup group, Machine machine) {
        accessPanelListener.setSelectedGroup(null, group);
        currentContentsPanel.ensureMachineIsSelected(group, machine);
    }

    /**
     * Goes through the normal typing path, so the filter applies after the 500 ms delay.
     */
    public void debugSetSearchString(String s) {
        filterField.setText(s);
        setFilter(s, false);
    }
}
