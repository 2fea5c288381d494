/*
 * Builds a Swing toolbox panel that lists groups of runnable tools and slides between five views:
 * the group list, an item editor, a run result, a group's sharing settings, and an import table of
 * groups shared by others. Subclasses supply how an item runs, what happens to an item's resources
 * after an edit, and how shared groups are fetched; the rest of the class drives these from
 * buttons and mouse events. load rebuilds the group list from a ToolBox, and each change to the
 * model is followed by a queued or immediate save through one SaverUtil. Item runs and the
 * shared-group query each start a background thread and hand their results back to the Swing event
 * thread with invokeLater. The edit flag given to the constructor decides whether groups can be
 * edited, or whether a click runs an item and a batch slider is shown.
 */
package com.syrorio.shelp.tech.toolbox;

import com.syrorio.shelp.mdupload.fs.FSPane.DoTransition;
import aurelienribon.slidinglayout.SLAnimator;
import aurelienribon.slidinglayout.SLConfig;
import aurelienribon.slidinglayout.SLKeyframe;
import aurelienribon.slidinglayout.SLPanel;
import aurelienribon.slidinglayout.SLSide;
import aurelienribon.slidinglayout.SLTransition;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxGroup;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;
import com.syrorio.shelp.tech.utils.SavingLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import utils.progtools.SaverUtil;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JEditableLabel;
import utils.swing.components.JSearchTextField;
import utils.swing.components.JWrapLabel;
import utils.swing.components.MessageTextArea;
import utils.swing.components.MessageTextField;
import utils.swing.components.RadialProgressBar;
import utils.swing.components.SHJTable;
import utils.swing.components.animated.arrow.ArrowedProgressBar;
import utils.swing.components.reorderablepanel.ReorderablePanel;
import utils.swing.components.reorderablepanel.ReorderablePanelDropTargetListener;
import utils.swing.components.reorderablepanel.ReorderablePanelList;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;

/**
 * Listens to its own add-group and import buttons and share combo box as an ActionListener, and to
 * the share description area as a KeyListener. It is also handed to its SaverUtil as the save
 * listener.
 */
public abstract class ToolBoxUI implements ActionListener, SaverUtil.SaveListener, KeyListener {
	
	/**
	 * Border colour of each group box. INNER_COLOUR is the background of a group's header bar;
	 * both hold the same style colour.
	 */
	private static final Color OUTER_COLOUR = SHStyle.JPANEL_BACKGROUND_COLOR_BLUE_DARKER;
	private static final Color INNER_COLOUR = SHStyle.JPANEL_BACKGROUND_COLOR_BLUE_DARKER;

	private final JPanel rootPanel = new JPanel();

	/**
	 * Column of group boxes, one per grid row. load fills it in this order: the header row (edit
	 * mode only), one box per group, the filler, then the batch slider (run mode only).
	 */
	private final GbPanel toolBoxPanel = new GbPanel();

	/**
	 * Scroll pane that the main sliding configuration places, so the whole group column scrolls as
	 * one.
	 */
	private JScrollPane toolBoxPanelScroller = new JScrollPane(toolBoxPanel);
	private GbPanel toolBoxHeaderPanel = new GbPanel();

	private final JPanel editPanel = new JPanel(new BorderLayout());
	private EditUIHeaderPanel editUIHeaderPanel = new EditUIHeaderPanel();
	/**
	 * Item editor. It is loaded by switchToEdit, and its fields are written back into
	 * itemBeingEdited when the edit header's back button is pressed.
	 */
	private final ToolBoxItemUI editUI = new ToolBoxItemUI();
    
	private final JPanel resultPanel = new JPanel(new BorderLayout());
	private HeaderPanel resultUIHeaderPanel = new HeaderPanel();
	/**
	 * Shows one ToolBoxResult. A row's results button loads it before the view slides to the
	 * result panel.
	 */
	private final ToolBoxResultUI resultUI = new ToolBoxResultUI();

	private JScrollPane resultScroller = new JScrollPane(resultUI.rootComponent);

	private final JPanel sharePanel = new JPanel(new BorderLayout());
	private HeaderPanel shareUIHeaderPanel = new HeaderPanel();
	/**
	 * Form built by initSharePanel. It edits the sharing mode and description of groupBeingShared.
	 */
	private GbPanel shareConfigurationPanel = new  GbPanel(new Insets(3,3,3,3));

	private final JPanel importPanel = new JPanel(new BorderLayout());
	private ImportHeaderPanel importUIHeaderPanel = new ImportHeaderPanel();
	private GbPanel importToolboxPanel = new  GbPanel(new Insets(3,3,3,3));
	/**
	 * One entry per shared group returned by the server query. The imported flag on each entry is
	 * the tick state shown in the first table column.
	 */
	private SimpleList<SelectedToolBoxGroup> importedToolBoxesList = new SimpleList<ToolBoxUI.SelectedToolBoxGroup>();
	/**
	 * The import table's model reads through this wrapper, so the filter text narrows the rows,
	 * and table row indexes are indexes into this wrapper rather than into the full list.
	 */
	private FilterWrapper<SelectedToolBoxGroup> filteredWrapper = new FilterWrapper<ToolBoxUI.SelectedToolBoxGroup>(importedToolBoxesList);

	private SimpleTableModel tableModel = null;
	private SHJTable toolBoxImportTable;
	private ToolBoxImportRenderer toolBoxImportRenderer;

	private JButton addGroupButton = new JButton(Language.get("TOOLBOX_CREATE_NEW")); 
	private JButton importButton = new JButton(Language.get("TOOLBOX_IMPORT"));

	private ToolBox toolBox;
	private JPanel filler = new JPanel(); // fills the bottom of the ToolBoxUI panel when there are not enough groups to do so

	private SLPanel containerSliding = new SLPanel();

	private SLConfig mainConfig, itemEditConfig, resultConfig, shareConfig, importConfig;
	private int addToolButtonWidth = -1;

	/**
	 * Set by switchToEdit. The edit header saves into it and then clears it to null when the back
	 * button is pressed.
	 */
	private ToolBoxItem itemBeingEdited;
	/**
	 * Group boxes in the order they were added. removeItem and reloadAllItemNames walk this list,
	 * and load clears it before rebuilding.
	 */
	private ArrayList<ToolBoxGroupUI> allGroupUIs = new ArrayList<ToolBoxGroupUI>();
	/**
	 * True only after the latest server query returned a non-null array. The import header's back
	 * action does not reconcile anything while it is false.
	 */
	private boolean importListLoaded;

	private SaverUtil saverUtil;
	private boolean showEditUI;
	/**
	 * Each row item registers itself here in its constructor. The synchronisation callbacks use
	 * this map to find the row for an item.
	 */
	private HashMap<ToolBoxItem, ToolBoxRowItem> itemToUIMap = new HashMap<ToolBoxItem, ToolBoxRowItem>();
	private int[] targetOSes; // target operating system types - used to work out which groups and items are shown
	/**
	 * The inverse of showEditUI. It decides whether load appends a ToolBoxRunnerSlider below the
	 * groups.
	 */
	private boolean showBatchSlider;
	/**
	 * Recreated on every load when showBatchSlider is set, and null while the edit view is in use.
	 */
	private ToolBoxRunnerSlider slider;
	private int machineCount;

	private MessageTextArea shareDescriptionArea;

	private JComboBox shareField;

	protected SavingLabel savingLabel;


	/*************************************************************************
	 * Abstract Methods
	 *************************************************************************/

	public abstract ToolBoxResult runItem(ToolBoxItem item);
	/**
	 * Called by the edit header's back action after the editor has written into the item and the
	 * toolbox has been saved. The public start, progress and end synchronisation methods update
	 * that item's progress dial.
	 */
	public abstract void synchroniseResources(ToolBoxUI toolBoxPanel, ToolBoxItem itemBeingEdited);
	/**
	 * Called on the background thread of QueryServerForToolboxes. If it throws or returns null,
	 * the import list stays empty and importListLoaded stays false.
	 */
	public abstract ToolBoxGroup[] getSharedToolboxGroups() throws Exception;

	public JComponent getRootComponent() {return rootPanel;}

	/**
	 * Passes a machine count of 0, which is what the batch slider receives when this constructor
	 * is used.
	 */
	public ToolBoxUI(boolean showEditUI, int[] targetOSes) {
		this(showEditUI, targetOSes, 0);
	}

	/**
	 * The flags must be set before initUI and load, because load and every row and group box read
	 * showEditUI and targetOSes while they are built. initUI must run before load, because load
	 * adds the header panel and the filler that initUI prepares. Starting with an empty ToolBox
	 * means toolBox is non-null once construction ends.
	 */
	public ToolBoxUI(boolean showEditUI, int[] targetOSes, int machineCount) {
		this.showEditUI = showEditUI;
		this.targetOSes = targetOSes;
		this.showBatchSlider = !showEditUI;
		this.machineCount = machineCount;

		saverUtil = new SaverUtil("ToolBox", 3000, this);

		initUI();
		load(new ToolBox());
	}

	/**
	 * Shared cache for getButtonWidth; -1 means the width has not been measured yet.
	 */
	static int buttonWidth = -1;
	
	// widest preferred width among the small action buttons, computed once
	private static int getButtonWidth() {
		// Measured once, then reused by every group and row so their buttons line up.
		if(buttonWidth != -1) return buttonWidth;
		JButton[] buttons = new JButton[] {
				new JButton(Language.get("TOOLBOX_IMPORT")),
				new JButton(Language.get("TOOLBOX_SHARE")),
				new JButton(Language.get("TOOLBOX_SHARE_FORGET")),
				new JButton(Language.get("REMOVE")),
				new JButton(Language.get("EDIT"))
		};
		// Keeps the largest preferred width among the five captions. Every small button gets the
		// width of the longest caption in the current language.
		for (int i = 0; i < buttons.length; i++) {
			buttonWidth = Math.max(buttonWidth, buttons[i].getPreferredSize().width);
		}
		return buttonWidth;
	}

	/**
	 * Delegates to the batch slider, which load creates only when the edit view is off.
	 */
	public int getSessionsToUse() {
		return slider.getSessionsToUse();
	}

	public ToolBox getToolBox() {
		return toolBox;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The combo box index is stored as the sharing mode byte (0 not shared, 1 our group, 2 all
		// technicians). The group label is then refreshed so the Shared suffix appears or
		// disappears.
		if(e.getSource() == shareField) {
			groupBeingShared.setSharingMode((byte) shareField.getSelectedIndex());
			groupBeingSharedUI.updateGroupLabel();
		} else if(e.getSource() == importButton) {
			switchToImportView();
		} else if(e.getSource() == addGroupButton) {
			// The new group's ID is taken from the toolbox, so it does not clash with the groups
			// already present.
			ToolBoxGroup group = new ToolBoxGroup(toolBox.getUniqueNewGroupID());
			group.setName(Language.get("TOOLBOX_NEW_GROUP_NAME")); 
			toolBox.addToolBoxGroup(group);
			ToolBoxGroupUI groupUI = new ToolBoxGroupUI(group);
			addToolBoxGroupUI(groupUI);
			toolBoxPanel.revalidate();
			toolBoxPanel.repaint();
		}
		// Every handled action, including a change of share mode, queues a save rather than saving
		// at once.
		saverUtil.queueSave();
	}

	public void startSynchronisation(ToolBoxItem item) {
		// The item must already have a row; the lookup uses the map that each row constructor
		// fills.
		ToolBoxRowItem toolBoxRowItem = itemToUIMap.get(item);
		toolBoxRowItem.startSynchronisation();
	}

	public void synchronisationProgress(ToolBoxItem item, double percentage) {
		ToolBoxRowItem toolBoxRowItem = itemToUIMap.get(item);
		toolBoxRowItem.synchronisationProgress(percentage);
	}

	public void endSynchronisation(ToolBoxItem item) {
		ToolBoxRowItem toolBoxRowItem = itemToUIMap.get(item);
		toolBoxRowItem.endSynchronisation();
	}

	/**
	 * Header for the edit view. Its back button copies the editor's fields into the item, saves at
	 * once, lets the subclass synchronise the item's resources, clears the edit target, and
	 * refreshes every row's name. The order matters: the save and the synchronisation must both
	 * see the edited values, and a renamed item only shows its new name after the final reload.
	 */
	private class EditUIHeaderPanel extends HeaderPanel {
		private EditUIHeaderPanel() {
			super();
		}
		
		@Override
		protected void saveSettings() {
			editUI.save(itemBeingEdited);
			super.saveSettings();
			synchroniseResources(ToolBoxUI.this, itemBeingEdited);
			itemBeingEdited = null;
			reloadAllItemNames();
		}
	}

	/**
	 * Header for the import view. It adds a search field on its east side, and the text typed
	 * there filters the table of shared groups without regard to case.
	 */
	private class ImportHeaderPanel extends HeaderPanel implements MessageTextField.FilterListener {
		private JSearchTextField filterField = new JSearchTextField(Language.get("FILTER_TOOLBOX_IMPORTS"));

		public ImportHeaderPanel() {
			super();

			// The cross icon is given the CLEAR action and the magnifying glass the SEARCH action;
			// the field reports text changes to setFilter below.
			filterField.addIcon(ImageLoader.getImageIconLighter("images/16/general/cross.png", true), true, true, "CLEAR");
			filterField.addIcon(ImageLoader.getImageIconLighter("images/16/general/magnifyingglass.png", true), false, false, "SEARCH");
			filterField.setFilterListener(this);
			filterField.setSize(250, 24);
			filterField.setPreferredSize(new Dimension(250, 24));
			SwingUtil.setWidth(filterField, 250);
			add(filterField, BorderLayout.EAST);
		}

		@Override
		public void setFilter(String filter, boolean immediately) {
			// The immediately flag is not used; every call applies the filter straight to the
			// wrapper.
			filteredWrapper.setCaseSensitive(false);
			filteredWrapper.setFilterText(filter);
		}

		/**
		 * Reconciles the toolbox with the ticked rows. Ticked groups are marked imported and added
		 * if absent. Previously imported groups not ticked or not listed are removed. Nothing is
		 * reconciled until the server query has returned a list.
		 */
		@Override
		protected void saveSettings() {
			// While the query is still pending or has failed there is nothing to reconcile, so the
			// back action only saves.
			if(!importListLoaded) {
				super.saveSettings();
				return;
			}
			ArrayList<ToolBoxGroup> newImportedGroups = new ArrayList<ToolBoxGroup>();
			ArrayList<ToolBoxGroup> existingImportedGroups = new ArrayList<ToolBoxGroup>();

			// Find all imported toolbox groups
			for (SelectedToolBoxGroup g : importedToolBoxesList) {
				// Each ticked group is flagged as imported even when the toolbox already holds it;
				// only groups not yet present are queued for adding.
				if(g.imported) {
					existingImportedGroups.add(g.group);
					g.group.setImported(true);
					if(toolBox.containsGroup(g.group)) {
						// don't do anything, exists
					} else {
						// add it
						newImportedGroups.add(g.group);
					}
				}
			}

			// remove all toolbox groups not in our new list of imported groups
			ArrayList<ToolBoxGroup> removedGroups = new ArrayList<ToolBoxGroup>();
			Iterator<ToolBoxGroup> it = toolBox.getGroupIterator();
			while(it.hasNext()) {
				ToolBoxGroup g = it.next();
				// Only groups flagged as imported are candidates here, so the user's own groups
				// are never removed by the import view. For example, if the toolbox holds own
				// group A and imported groups B and C, and rows B and D are ticked, then C is
				// removed, D is added, and the view is rebuilt.
				if(g.isImported() && existingImportedGroups.contains(g) == false) {
					removedGroups.add(g);
				}
			}	

			boolean changed = false;
			for (ToolBoxGroup g : removedGroups) {
				changed = true;
				toolBox.removeToolBoxGroup(g);
			}

			for (ToolBoxGroup g : newImportedGroups) {
				changed = true;
				toolBox.addToolBoxGroup(g);
			}

			// The toolbox is saved before the view is rebuilt, so the save already holds the
			// reconciled groups.
			super.saveSettings();

			if(changed) {
				// now re-draw view
				load(toolBox);
			}
		}
	}

	/*************************************************************************
	 * Shared simple components for ToolBoxUI HeaderPanels
	 *************************************************************************/
	private class HeaderPanel extends JPanel implements ActionListener {
		JButton backButton = new JButton(Language.get("TOOLBOX_BACK")); 

		public HeaderPanel() {
			setLayout(new BorderLayout());
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
			setBackground(Color.WHITE);
			add(backButton, BorderLayout.WEST);
			backButton.addActionListener(this);
		}

		public void actionPerformed(ActionEvent e) {
			saveSettings();
			switchToToolBoxView();
		}

		protected void saveSettings() {
			// Saves at once rather than queueing, so changes made in a secondary view are written
			// when the user leaves it.
			saverUtil.saveNow();
		}
	}

	/**
	 * Builds the top header, puts the sliding container in the root panel, and assembles the edit,
	 * result, share and import panels. The sliding configurations are created last because they
	 * place these finished panels.
	 */
	private void initUI() {

		toolBoxPanelScroller.setBorder(BorderFactory.createEmptyBorder());
		resultScroller.setBorder(BorderFactory.createEmptyBorder());

		// very top header
		SwingUtil.setHeight(toolBoxHeaderPanel, 30);

		savingLabel = new SavingLabel();
		
		// The left buffer stays empty. Both buffers are given the same width so the add-group
		// button between them stays centred, with the import button on the right.
		JPanel leftBuffer = new JPanel(new GridLayout(1,1));
		JPanel rightBuffer = new JPanel(new GridLayout(1,1));
		rightBuffer.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
		rightBuffer.add(importButton); // put 'import' in the east buffer, for symmetry
		SwingUtil.setWidth(importButton, getButtonWidth());
		int maxWidthForBuffers = Math.max(rightBuffer.getPreferredSize().width, leftBuffer.getPreferredSize().width);
		SwingUtil.setWidth(leftBuffer, maxWidthForBuffers);
		SwingUtil.setWidth(rightBuffer, maxWidthForBuffers);

		toolBoxHeaderPanel.add(leftBuffer, 0, 1, 1, 1, 0, 1, 10, 0);
		toolBoxHeaderPanel.add(addGroupButton, 1, 1, 1, 1, 1, 1, 10, 0);
		toolBoxHeaderPanel.add(rightBuffer, 2, 1, 1, 1, 0, 1, 10, 0);

		addGroupButton.addActionListener(this);
		importButton.addActionListener(this);

		// the sliding container holds all the views
		rootPanel.setLayout(new GridLayout());
		rootPanel.add(containerSliding);

		editPanel.add(editUIHeaderPanel, BorderLayout.NORTH);
		editPanel.add(editUI.getRootComponent(), BorderLayout.CENTER);

		resultPanel.add(resultUIHeaderPanel, BorderLayout.NORTH);
		resultPanel.add(resultScroller, BorderLayout.CENTER);

		initSharePanel();
		sharePanel.add(shareUIHeaderPanel, BorderLayout.NORTH);
		sharePanel.add(shareConfigurationPanel, BorderLayout.CENTER);

		initImportPanel();
		importPanel.add(importUIHeaderPanel, BorderLayout.NORTH);
		importPanel.add(importToolboxPanel, BorderLayout.CENTER);

		// This must follow the panel assembly above, because each configuration places one of
		// those panels and the container starts on mainConfig.
		initSlidingConfigs();

		// Grid rows below the last group would otherwise show the panel's default background.
		filler.setBackground(Color.white);

	}

	private void initImportPanel() {

		// Four columns: tick box, toolbox name, description and owner. The first column has an
		// empty header.
		TableStructure ts = TableStructure.createTableStructure(ToolBoxGroup.class, new String[] {"", "", "", ""},
				new String[] {"", Language.get("TOOLBOX_NAME"), Language.get("DESCRIPTION"), Language.get("OWNER")}); 

		// The model reads the filter wrapper, not the raw list, so filtering changes which rows
		// the table shows.
		tableModel = new SimpleTableModel(filteredWrapper, ts);
		toolBoxImportTable = new SHJTable(tableModel);
		toolBoxImportTable.setShowHorizontalLines(true);

		// mouse listener toggles whether a toolbox group is imported
		toolBoxImportTable.addMouseListener(new ImportTableMouseListener());

		toolBoxImportTable.setRowHeight(26);

		toolBoxImportRenderer = new ToolBoxImportRenderer();
		// One renderer is used for every column type.
		toolBoxImportTable.setDefaultRenderer(Object.class, toolBoxImportRenderer);

		// The tick column is fixed at 30 pixels and the owner column at 150; -1 leaves that limit
		// unset.
		ts.setMinWidths(new int[] {30, 100, -1, 150});
		ts.setMaxWidths(new int[] {30, -1, -1, 150});
		ts.initTableDimensions(toolBoxImportTable);
		
		JScrollPane tableScroller = new JScrollPane(toolBoxImportTable);

		importToolboxPanel.add(tableScroller, 0, 0, 1, 1, 1, 1, 10, 1);
	}

	/**
	 * Static, so the captions are looked up once when the class is loaded. The position of each
	 * caption is the sharing mode value it stands for.
	 */
	static final String[] shareOptions = new String[] {
			Language.get("TOOLBOX_SHARE_NONE"), 
			Language.get("TOOLBOX_SHARE_GROUP"), 
			Language.get("TOOLBOX_SHARE_ALL_TECHNICIANS"), 
	};

	private void loadSharePanel(ToolBoxGroup group) {
		// Selecting an index can fire the combo box's action event, which actionPerformed handles
		// by writing the mode to groupBeingShared. That field must therefore already be set, as
		// switchToShareView does before calling this method.
		shareField.setSelectedIndex(group.getSharingMode());
		// A null description clears the area.
		if(group.getSharingDescription() != null) {
			shareDescriptionArea.setText(group.getSharingDescription());
		} else {
			shareDescriptionArea.setText("");
		}
	}

	private void initSharePanel() {

		// The "<html>" prefix makes the label render as HTML, so the description text wraps.
		JWrapLabel descLabel = new JWrapLabel(new StringBuilder("<html>").append(Language.get("TOOLBOX_SHARE_DESC")).toString());
		JLabel shareLabel = new JLabel(Language.get("TOOLBOX_SHARE_WITH")); 
		JLabel summaryLabel = new JLabel(Language.get("TOOLBOX_SHARE_SUMMARY")); 

		// 0 = not shared
		// 1 = shared with our group
		// 2 = shared with all technicians
		shareField = new JComboBox(shareOptions);
		shareField.setSelectedIndex(0);

		shareDescriptionArea = new MessageTextArea(Language.get("TOOLBOX_SHARE_DESCRIPTION"), null);
		JScrollPane scroller = new JScrollPane(shareDescriptionArea);
		SwingUtil.setHeight(scroller, 100);

		shareField.addActionListener(this);
		shareDescriptionArea.addKeyListener(this);

		// Y counts grid rows. The last row holds an empty panel with full weight, which soaks up
		// the spare height and keeps the form at the top.
		int Y = 0;
		shareConfigurationPanel.add(descLabel, 0, Y++, 2,1,1,0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);
		shareConfigurationPanel.add(shareLabel, 0, Y,1,1,0,0,GridBagConstraints.EAST, GridBagConstraints.NONE);
		shareConfigurationPanel.add(shareField, 1, Y++,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		shareConfigurationPanel.add(summaryLabel, 0, Y,1,1,0,0,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE);
		shareConfigurationPanel.add(scroller, 1, Y++,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		shareConfigurationPanel.add(new JPanel(), 0, Y++, 2,1,1,1,GridBagConstraints.WEST, GridBagConstraints.BOTH);
	}

	/*************************************************************************
	 * 
	 * @param toolBox
	 *************************************************************************/
	public void load(ToolBox toolBox) {

		this.toolBox = toolBox;
		toolBoxPanel.removeAll();
		allGroupUIs.clear();

		if(showEditUI) {
			// Put 'Add Tool Group' button at top.
			toolBoxPanel.add(toolBoxHeaderPanel, 0, 0, 1, 1, 1, 0, 10, 1);
		}
		// A null toolbox gives a list with only the header row, the filler and the slider.
		if(toolBox != null) {

			Iterator<ToolBoxGroup> iterator = toolBox.getGroupIterator();
			while(iterator.hasNext()) {
				ToolBoxGroup group = iterator.next();

				// outside the edit view, skip groups with no items for the target OS
				if(!showEditUI && !group.containsAnItemForThisOS(targetOSes)) {
					continue;
				}

				ToolBoxGroupUI groupUI = new ToolBoxGroupUI(group);
				addToolBoxGroupUI(groupUI);
			}
		}

		// The filler takes the next grid row with vertical weight, so it absorbs the spare height
		// and pushes the groups to the top.
		toolBoxPanel.add(filler, 0, toolBoxPanel.getComponentCount(), 1, 1, 1, 1, 10, 1);

		// A new slider is built on every load and placed in the row after the filler.
		if(showBatchSlider) {
			slider = new ToolBoxRunnerSlider(machineCount);
			toolBoxPanel.add(slider.getRootComponent(), 0, toolBoxPanel.getComponentCount(), 1, 1, 1, 0, 10, 1);
		}
	}

	/*************************************************************************
	 * 
	 * @param groupUI
	 *************************************************************************/
	private void removeToolBoxGroupUI(ToolBoxGroupUI groupUI) {
		allGroupUIs.remove(groupUI);
		for(Component c : toolBoxPanel.getComponents()) {
			if(c == groupUI.rootComponent) {
				toolBoxPanel.remove(c);
				toolBoxPanel.revalidate();
				toolBoxPanel.repaint();
				return;
			}
		}
	}

	/*************************************************************************
	 * 
	 * @param groupUI
	 *************************************************************************/
	private void addToolBoxGroupUI(ToolBoxGroupUI groupUI) {
		allGroupUIs.add(groupUI);
		boolean lastComponentIsFiller = toolBoxPanel.getComponentCount() > 0 && toolBoxPanel.getComponent(toolBoxPanel.getComponentCount() - 1) == filler;
		if(lastComponentIsFiller) {
			toolBoxPanel.remove(filler);
		}
		// Each box uses the current child count as its grid row, so boxes stack in the order they
		// are added.
		toolBoxPanel.add(groupUI.rootComponent, 0, toolBoxPanel.getComponentCount(), 1, 1, 1, 0, 10, 2);
		if(lastComponentIsFiller) {
			toolBoxPanel.add(filler, 0, toolBoxPanel.getComponentCount(), 1, 1, 1, 1, 10, 1);
		}
	}

	/*************************************************************************
	 * 
	 * @param item
	 * @param isImported 
	 *************************************************************************/
	private void switchToEdit(ToolBoxItem item, boolean isImported) {
		this.itemBeingEdited = item;
		this.editUI.load(item, isImported);

		switchToEditView();
	}

	private void reloadAllItemNames() {
		for (ToolBoxGroupUI groupUI : allGroupUIs) {
			groupUI.reloadAllItemNames();
		}
	}

	/**
	 * One row per tool item: a name label with a status icon, a synchronisation progress dial, a
	 * running arrow and a results button, plus edit and remove buttons in edit mode. The row
	 * listens to mouse events on itself and on its buttons. Clicking the row opens the editor in
	 * edit mode; otherwise the click runs the item.
	 */
	class ToolBoxRowItem extends ReorderablePanel implements MouseListener, ActionListener {

		private ToolBoxItem item;
		private JLabel toolBoxLabel = new JLabel();
		
		private RadialProgressBar progressPanel = new RadialProgressBar();
		
		private ArrowedProgressBar bar = new ArrowedProgressBar();
		private boolean running;
		private JButton resultButton;
		private ToolBoxResult result;
		private JButton removeButton = new JButton();
		private JButton editButton = new JButton();
		private ToolBoxGroup group;

		public ToolBoxRowItem(ToolBoxGroup group, ToolBoxItem item) {
			super(showEditUI);
			addMouseListener(this);
			setCursor (Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			initUI();
			// Registers the row under its item so the synchronisation callbacks can find it.
			load(group, item);
			itemToUIMap.put(item, this);
		}

		public void endSynchronisation() {
			progressPanel.setVisible(false);
			repaint();
		}

		public void startSynchronisation() {
			// Resets the dial to 0 each time it is shown, so a new synchronisation does not start
			// from the last one's percentage.
			progressPanel.setPercentageComplete(0);
			progressPanel.setVisible(true);
			repaint();
		}

		public void synchronisationProgress(double progress) {
			progressPanel.setPercentageComplete(progress);
		}


		private void initUI() {
			toolBoxLabel.setBorder(BorderFactory.createEmptyBorder(0,6,0,0));
			toolBoxLabel.setIconTextGap(10);
			toolBoxLabel.setIcon(ImageLoader.getImageIcon("images/16/general/spanner.png"));			
			progressPanel.setVisible(false);
			progressPanel.setToolTipText(Language.get("TOOLBOX_SYNCHING"));

			GbPanelWrapper gbWrapper = new  GbPanelWrapper(this,  new Insets(3,3,3,3));
			int X = 0;

			// Hidden and disabled until the first run finishes. After that it is enabled only
			// while the pointer is over the row.
			resultButton = new JButton(Language.get("TOOLBOX_RESULTS_VIEW")); 
			resultButton.setVisible(false);
			resultButton.setEnabled(false);
			resultButton.addMouseListener(this);
			resultButton.setFont(SHStyle.smallerFont);

			gbWrapper.add(toolBoxLabel, 	X++, 0, 	1, 1, 		1, 1, 		GridBagConstraints.WEST, 	GridBagConstraints.BOTH);
			gbWrapper.add(progressPanel, 	X++, 0, 	1, 1, 		0, 0, 		GridBagConstraints.CENTER, 	GridBagConstraints.NONE);

			gbWrapper.add(bar.getRootComponent(),			X++, 0, 1, 1, 0, 0, 
					GridBagConstraints.CENTER, 	GridBagConstraints.NONE);

			gbWrapper.add(resultButton, 	X++, 0, 	1, 1, 		0, 0, 		GridBagConstraints.CENTER, 	GridBagConstraints.NONE);

			// Outside edit mode the edit and remove buttons are never added to the row, so they do
			// not appear.
			if(showEditUI) {
				removeButton.setText(Language.get("REMOVE")); 
				removeButton.setFont(SHStyle.smallerFont);
				removeButton.addMouseListener(this);
				removeButton.setEnabled(false);
				removeButton.addMouseListener(this);
				SwingUtil.setHeight(removeButton, 20);
				SwingUtil.setWidth(removeButton, getButtonWidth());
				SHButtonUI.makeButtonRed(removeButton);
				
				editButton.setText(Language.get("EDIT")); 
				editButton.setFont(SHStyle.smallerFont);
				editButton.addMouseListener(this);
				editButton.setEnabled(false);
				editButton.addMouseListener(this);
				SwingUtil.setHeight(editButton, 20);
				SwingUtil.setWidth(editButton, getButtonWidth());

				gbWrapper.add(editButton, 	X++, 0, 	1, 0, 		0, 1, 		GridBagConstraints.WEST, 	GridBagConstraints.HORIZONTAL);
				gbWrapper.add(removeButton, 	X++, 0, 	1, 0, 		0, 1, 		GridBagConstraints.WEST, 	GridBagConstraints.HORIZONTAL);
			}
			resultButton.addActionListener(this);

			setBackground(SHStyle.TOOLBOX_ITEM_BACKGROUND);
			SwingUtil.setHeight(this, 30);

			SwingUtil.setSize(progressPanel, 24, 24);
			SwingUtil.setSize(bar.getRootComponent(), 16, 16);
			bar.setVisible(false);
		}

		/**
		 * Refreshes only the name; the status icon and the last result are kept.
		 */
		public void reload() {
			toolBoxLabel.setText(item.getName());
		}

		public void load(ToolBoxGroup group, ToolBoxItem item) {
			this.item = item;
			this.group = group;
			toolBoxLabel.setText(item.getName());

			// Items of an imported group cannot be removed, and their edit button reads VIEW
			// instead.
			removeButton.setVisible(!group.isImported());
			if(group.isImported()) {
				editButton.setText(Language.get("VIEW"));
			}
		}

		/**
		 * The status icon is not reset here, so the tick or warning from the previous run stays
		 * until this run finishes.
		 */
		private void toolStart() {
			resultButton.setEnabled(false);
			resultButton.setVisible(false);
			running = true;
			bar.setVisible(true);
			bar.on();
		}

		private void toolFinished(ToolBoxResult result) {
			this.result = result;
			// A null result, or a return code the item does not count as success, shows the
			// warning icon.
			if(result != null && item.isReturnCodeSuccess(result.returnCode)) {
				toolBoxLabel.setIcon(ImageLoader.getImageIcon("images/16/general/tick.png"));
			} else {
				toolBoxLabel.setIcon(ImageLoader.getImageIcon("images/16/general/warning.png"));
			}

			resultButton.setVisible(true);
			running = false;
			bar.setVisible(false);
			bar.off();
		}

		/****************************************************************************
		 * MouseListener Methods
		 ****************************************************************************/

		@Override
		public void mouseClicked(MouseEvent e) {}
		@Override
		public void mousePressed(MouseEvent e) {}

		@Override
		public void mouseReleased(MouseEvent e) {
			// Remove, edit, or start running the selected toolbox item
			if(e.getSource() == removeButton) {
				removeItem(item);
			} else if(e.getSource() == editButton) {
				switchToEdit(item, group.isImported());
			} else if(e.getSource() instanceof JButton) {
				// Don't do anything as it's the result button
			} else {
				if(showEditUI) {
					switchToEdit(item, group.isImported());
				} else { 

					// running is set on the event thread before the worker thread starts, so a
					// second click that arrives before toolStart has run is still ignored.
					if(running == true) {
						return; // already running
					}

					System.out.println("[ToolBoxUI] Asked to run toolbox item " + item.getName());
					running = true;

					// runItem runs on this worker thread, so a slow tool does not block the UI.
					// Both UI updates are queued with invokeLater, so toolStart always runs before
					// toolFinished, which receives the result.
					new Thread() {
						public void run() {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									toolStart();
								}
							});
							final ToolBoxResult runItem = runItem(item);
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									toolFinished(runItem);
								}
							});

						}
					}.start();
				}
			}

		}
		@Override
		public void setBackground(Color c) {
			// The field checks cover calls made while the superclass constructor runs, before this
			// class's field initialisers have set the progress dial and the arrow.
			super.setBackground(c);
			if(progressPanel != null) progressPanel.setBackground(c);
			if(bar != null) bar.setBackground(c);
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			// In run mode, hovering highlights the row and enables its results button. In edit
			// mode, hovering enables the edit and remove buttons instead.
			if(!showEditUI) {
				resultButton.setEnabled(true);
				editButton.setEnabled(true);
				setBackground(SHStyle.TOOLBOX_ITEM_BACKGROUND_SELECTED);
				repaint();
			} else {
				removeButton.setEnabled(true);
				removeButton.repaint();
				editButton.setEnabled(true);
				editButton.repaint();
			}
		}
		@Override
		public void mouseExited(MouseEvent e) {
			if(!showEditUI) {
				resultButton.setEnabled(false);
				editButton.setEnabled(false);
				setBackground(SHStyle.TOOLBOX_ITEM_BACKGROUND);
				repaint();
			} else {
				removeButton.setEnabled(false);
				removeButton.repaint();
				editButton.setEnabled(false);
				editButton.repaint();
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Shows the result stored by the last finished run.
			if(e.getSource() == resultButton) {
				resultUI.load(result);
				switchToResultsView();
			}
		}
	}

	/**
	 * Tries every group box, starting from the last, until one holds the item. A group left with
	 * no items loses both its box and its place in the toolbox. Walking the list backwards means
	 * removing a box from allGroupUIs does not skip the next one.
	 */
	private void removeItem(ToolBoxItem item) {
		for (int i = allGroupUIs.size() -1 ; i >= 0; i--) {
			ToolBoxGroupUI groupUI = allGroupUIs.get(i);
			boolean success = groupUI.removeItem(item);
			if(success) {
				// a group left without items is removed as well
				boolean isEmpty = groupUI.group.getToolBoxItems().hasNext() == false;
				if(isEmpty) {
					removeToolBoxGroupUI(groupUI);
					toolBox.removeToolBoxGroup(groupUI.group);
				}
			}
			saverUtil.queueSave();
		}
	}

	/**
	 * Box for one group: a header with an icon, an editable name label and, in edit mode,
	 * add-tool, share, remove and forget buttons, above a reorderable list of row items. Renames,
	 * reorders and button actions change the ToolBoxGroup directly and then save.
	 */
	class ToolBoxGroupUI extends MouseAdapter implements JEditableLabel.EditListener, ActionListener, ReorderablePanelDropTargetListener.ReorderNotifier {

		private JPanel rootComponent = new JPanel(new BorderLayout());
		private JEditableLabel groupEditableLabel = new JEditableLabel(false) {
			// The first 6 characters are the "<html>" prefix. The rest is cut at the shared/owner
			// suffix, e.g. "<html>Tools&nbsp;&nbsp;...<font ...> Shared" gives "Tools". A name
			// that itself contains "<font" or "&nbsp;" is truncated at that point.
			@Override
			protected String removeHTML(String labelText) {
				String s = labelText.substring(6);
				int index = s.indexOf("<font");
				if(index > -1) {
					s = s.substring(0, index);
				}
				index = s.indexOf("&nbsp;");
				if(index > -1) {
					s = s.substring(0, index);
				}
				return s;
			}
			// Rebuilds the label from the edited name, adding the Shared suffix when the group's
			// sharing mode is not 0.
			@Override
			protected String addBackHTML(String labelText) {
				return getSharedLabel(labelText, group.getSharingMode() != 0);
			}
		};

		private JButton addToolButton = new JButton();
		private JButton shareButton = new JButton(Language.get("TOOLBOX_SHARE")); 
		private JButton removeGroupButton = new JButton(Language.get("REMOVE")); 
		private JButton forgetButton = new JButton(Language.get("TOOLBOX_SHARE_FORGET")); 
		@SuppressWarnings("serial")
		private ReorderablePanelList itemList = new ReorderablePanelList() {
			@Override
			public void relayout() {
				super.relayout();
				updateItemListBackgrounds();
			};
		};

		private ToolBoxGroup group;
		private JPanel topPanel;
		private JLabel iconLabel;
		
		/**
		 * initUI must run before load, because load sets the icon on the iconLabel that initUI
		 * creates.
		 */
		public ToolBoxGroupUI(ToolBoxGroup group) {
			itemList.setReorderNotifier(this);
			this.group = group;

			initUI();
			load(group);
		}

		@Override
		public void reorderHappened() {
			// Writes each row's on-screen position back into the group's item order, then saves at
			// once.
			List<ReorderablePanel> panels = itemList.getReorderablePanels();
			for (int i = 0; i < panels.size(); i++) {
				ToolBoxRowItem item = (ToolBoxRowItem) panels.get(i);
				group.setToolBoxItemIndex(item.item, i);
			}
			saverUtil.saveNow();
		}

		protected String getSharedLabel(String labelText, boolean shared) {
			boolean isShared = shared;
			if(isShared) {
				// For a shared group named Tools the label is "<html>Tools", five &nbsp; spaces,
				// then a light-grey font with the SHARED text. removeHTML cuts this suffix off
				// again when editing starts.
				return new StringBuilder("<html>").append(labelText).append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<font color=#DDDDDD> " + Language.get("SHARED") + "").toString();
			}
			return new StringBuilder("<html>").append(labelText).toString();
		}

		protected String getImportedLabel(String groupName, String ownerName) {
			return new StringBuilder("<html>").append(groupName).append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<font color=#DDDDDD> " + Language.get("SHARED_BY") + " " + ownerName).toString();
		}

		public void updateGroupLabel() {
			// An imported group shows its owner's name; the user's own groups show the Shared
			// suffix only when their sharing mode is not 0.
			if(group.isImported()) { // shared group, shared by another user
				groupEditableLabel.setText(getImportedLabel(group.getName(), group.getSharedOwnerName()));
			} else {
				groupEditableLabel.setText(getSharedLabel(group.getName(), group.getSharingMode() != 0));
			}
		}

		/**
		 * Items are matched by identity. Returns false without changing anything when the item is
		 * not in this group, which lets removeItem try each group in turn.
		 */
		public boolean removeItem(ToolBoxItem item) {
			List<ReorderablePanel> reorderablePanels = itemList.getReorderablePanels();
			ReorderablePanel removeItem = null;
			for (ReorderablePanel panel : reorderablePanels) {
				ToolBoxRowItem itemUI = (ToolBoxRowItem)panel;
				if(itemUI.item == item) {
					removeItem = panel;
					break;
				}
			}

			if(removeItem != null) {
				group.removeToolBoxItem(item);
				reorderablePanels.remove(removeItem);
				itemList.relayout();
				rootComponent.revalidate();
				rootComponent.repaint();
				return true;
			}
			return false;
		}

		public void reloadAllItemNames() {
			for (ReorderablePanel panel : itemList.getReorderablePanels()) {
				ToolBoxRowItem itemUI = (ToolBoxRowItem) panel;
				itemUI.reload();
			}
		}

		private void load(ToolBoxGroup group) {
			SwingUtil.setWidth(forgetButton, getButtonWidth());
			SwingUtil.setWidth(shareButton, getButtonWidth());
			SwingUtil.setWidth(removeGroupButton, getButtonWidth());
			
			// An imported group shows only the forget button. An own group always shows add-tool,
			// shows share only when it has items, and shows remove only when it is empty. These
			// counts include items hidden on the target OS.
			forgetButton.setVisible(group.isImported());
			shareButton.setVisible(!group.isImported() && group.getItemCount() > 0);
			removeGroupButton.setVisible(!group.isImported() && group.getItemCount() == 0);
			addToolButton.setVisible(!group.isImported());
			if(group.isImported()) {
				iconLabel.setIcon(ImageLoader.getImageIcon("images/24/general/toolbox-import.png"));
			}
			updateGroupLabel();
			itemList.removeAll();

			Iterator<ToolBoxItem> items = group.getToolBoxItems();
			while(items.hasNext()) {
				ToolBoxItem item = items.next();
				// Outside edit mode, items that are not meant for any of the target OSes get no
				// row.
				if(showEditUI || item.showOnThisOS(targetOSes)) {
					ToolBoxRowItem itemUI = new ToolBoxRowItem(group, item);
					itemUI.setDragDropListener(itemList.demoPanelDropTargetListener);
					itemList.getReorderablePanels().add(itemUI);
				}
			}

			itemList.relayout();
		}

		private void updateItemListBackgrounds() {
			// Rows alternate starting with white: the first row is white, the second gets the band
			// colour, and so on.
			boolean isWhite = true;
			List<ReorderablePanel> reorderablePanels = itemList.getReorderablePanels();
			for (ReorderablePanel panel : reorderablePanels) {
				ToolBoxRowItem itemUI = (ToolBoxRowItem) panel;
				if(isWhite == false) {
					itemUI.setBackground(SHStyle.TABLE_ROW_BAND_COLOR);
				} else {
					itemUI.setBackground(Color.WHITE);
				}
				isWhite = !isWhite;
			}
			rootComponent.repaint();
		}

		public void initUI() {

			rootComponent.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(3,3,10,3), BorderFactory.createMatteBorder(1,1,1,1,OUTER_COLOUR)));

			forgetButton.addActionListener(this);
			forgetButton.setFont(SHStyle.smallerFont);

			shareButton.addActionListener(this);
			shareButton.setFont(SHStyle.smallerFont);

			removeGroupButton.addActionListener(this);
			removeGroupButton.setFont(SHStyle.smallerFont);

			addToolButton.setFont(SHStyle.smallerFont);
			addToolButton.setText(Language.get("TOOLBOX_ADD_TOOL")); 
			addToolButton.addActionListener(this);
			SwingUtil.setHeight(groupEditableLabel, 30);

			// Measured once, from the first group box built.
			if(addToolButtonWidth == -1) addToolButtonWidth = addToolButton.getPreferredSize().width;

			// The header is built as a ColorPropagatingPanel.
			topPanel =  new ColorPropagatingPanel(new BorderLayout());
			
			// Icon next to the editable group name
			JPanel iconAndEditLabel = new JPanel(new BorderLayout());
			iconLabel = new JLabel(ImageLoader.getImageIcon("images/24/general/toolbox-plain.png"));
			iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
			iconAndEditLabel.add(iconLabel, BorderLayout.WEST);
			iconAndEditLabel.add(groupEditableLabel, BorderLayout.CENTER);
			
			topPanel.add(iconAndEditLabel, BorderLayout.CENTER);

			if(showEditUI) {
				GbPanel rightPanel = new GbPanel();
				rightPanel.add(addToolButton, 	0, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3,3,3,3));
				rightPanel.add(shareButton, 	1, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3,3,3,3));
				rightPanel.add(removeGroupButton, 	2, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3,3,3,3));
				rightPanel.add(forgetButton, 	3, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3,3,3,3));
				topPanel.add(rightPanel, BorderLayout.EAST);
			}

			rootComponent.add(topPanel, BorderLayout.NORTH);
			rootComponent.add(itemList, BorderLayout.CENTER);

			// Set colours
			// Topmost and bottomost - white, INNER - inner colour
			rootComponent.setBackground(Color.white);
			topPanel.setBackground(INNER_COLOUR);
			groupEditableLabel.setBackground(INNER_COLOUR);
			groupEditableLabel.setForeground(Color.white);

			// Group names can be renamed only in edit mode.
			groupEditableLabel.setIsEditable(showEditUI);
			groupEditableLabel.addListener(this);
		}

		/****************************************************************************
		 * JEditableListner methods
		 ****************************************************************************/

		@Override
		public void editableLabelStartEdit() {
		}

		@Override
		public void editableLabelValueSet(String newValue) {
			group.setName(newValue);
			saverUtil.queueSave();
		}

		/****************************************************************************
		 * MouseListener Methods
		 ****************************************************************************/

		@Override
		public void mouseReleased(MouseEvent e) {
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if(e.getSource() == addToolButton) {
				// The group is about to hold an item, so remove is hidden and share is shown,
				// which matches the rules in load. The new item then opens straight in the editor.
				removeGroupButton.setVisible(false);
				shareButton.setVisible(true);
				ToolBoxItem item = new ToolBoxItem();
				item.setName(Language.get("TOOLBOX_NEW_TOOL")); 
				group.addToolBoxItem(item);
				ToolBoxRowItem itemUI = new ToolBoxRowItem(group, item);
				itemUI.setDragDropListener(itemList.demoPanelDropTargetListener);
				itemList.getReorderablePanels().add(itemUI);
				itemList.relayout();
				toolBoxPanel.revalidate();
				toolBoxPanel.repaint();

				switchToEdit(item, group.isImported());

				saverUtil.queueSave();
			} else if(e.getSource() == forgetButton) {
				// Forgetting an imported group removes it from the model and the view, then saves
				// at once.
				toolBox.removeToolBoxGroup(group);
				removeToolBoxGroupUI(this);
				saverUtil.saveNow();
			} else if(e.getSource() == shareButton) {
				switchToShareView(this, group);
			} else if(e.getSource() == removeGroupButton) {
				removeToolBoxGroupUI(this);
				toolBox.removeToolBoxGroup(group);
				saverUtil.queueSave();
			}

		}

	}

	private void initSlidingConfigs() {
		// One configuration per view. Each one fills the single cell of the sliding container with
		// one panel, and the container starts on the group list.
		mainConfig = new SLConfig(containerSliding)
			.gap(0,0)
			.col(1f).row(1f)
			.place(0,0,toolBoxPanelScroller);

		itemEditConfig = new SLConfig(containerSliding)
			.gap(0,0)
			.col(1f).row(1f)
			.place(0,0,editPanel);

		resultConfig = new SLConfig(containerSliding)
			.gap(0,0)
			.col(1f).row(1f)
			.place(0,0,resultPanel);

		shareConfig = new SLConfig(containerSliding)
			.gap(0,0)
			.col(1f).row(1f)
			.place(0,0,sharePanel);

		importConfig = new SLConfig(containerSliding)
			.gap(0,0)
			.col(1f).row(1f)
			.place(0,0,importPanel);

		containerSliding.setTweenManager(SLAnimator.createTweenManager());
		containerSliding.initialize(mainConfig);

	}


	/**
	 * The order of these values sets the slide direction: a view with a higher number enters from
	 * the right, and one with a lower number enters from the left.
	 */
	final int mode_MAIN = 0;
	final int mode_EDIT = 1;
	final int mode_RESULT = 2;
	final int mode_SHARE = 3;
	final int mode_IMPORT = 4;

	//our transition duration
	float modeTime = 0.5f;

	//will remember the mode we're currently in
	int modeCurrent = mode_MAIN;
	private ToolBoxGroup groupBeingShared;
	private ToolBoxGroupUI groupBeingSharedUI;


	/**
	 * Switching to the view already shown does nothing. For example, going from MAIN (0) to RESULT
	 * (2) slides the result panel in from the right, and going back to MAIN slides the group list
	 * in from the left. The transition is started through DoTransition.
	 */
	private void switchToNewView(SLConfig myConfig, int myMode, Component myComponent) {

		//verify we're not already in the mode we're switching to
		if(modeCurrent!=myMode) {

			//save the side from which to go
			SLSide mySide = myMode > modeCurrent ? SLSide.RIGHT : SLSide.LEFT;

			//create the transition
			SLTransition trans = containerSliding.createTransition()
					.push(new SLKeyframe(myConfig, 0.5f)
							.setStartSide(mySide, myComponent));

			new DoTransition(trans).start();

			//update the current mode
			modeCurrent = myMode;
		}

	}

	public void switchToEditView() {
		switchToNewView(itemEditConfig, mode_EDIT, editPanel);
	}

	public void switchToToolBoxView() {
		// Clears the share target when returning to the list; groupBeingSharedUI is left as it is.
		if(groupBeingShared != null ) {
			// reset sharing state!
			groupBeingShared = null;
		}
		switchToNewView(mainConfig, mode_MAIN, toolBoxPanelScroller);
	}

	public void switchToResultsView() {
		switchToNewView(resultConfig, mode_RESULT, resultPanel);
	}

	public void switchToShareView(ToolBoxGroupUI toolBoxGroupUI, ToolBoxGroup group) {
		// The target is set before loadSharePanel, because selecting the combo box index can fire
		// actionPerformed, which writes to groupBeingShared.
		groupBeingShared = group;
		groupBeingSharedUI = toolBoxGroupUI;
		loadSharePanel(group);
		switchToNewView(shareConfig, mode_SHARE, sharePanel);
	}

	public void switchToImportView() {
		// The flag is reset and a fresh query started on every visit. A back press made before the
		// reply arrives therefore only saves and changes no groups.
		switchToNewView(importConfig, mode_IMPORT, importPanel);
		importListLoaded = false;
		new QueryServerForToolboxes();
	}

	/**
	 * Passes the flag to the root, group list and edit panels only.
	 */
	public void setEnabled(boolean enabled) {
		rootPanel.setEnabled(enabled);
		toolBoxPanel.setEnabled(enabled);
		editPanel.setEnabled(enabled);
	}

	public void setRemoteOperatingSystems(int[] targetOSes) {
		this.targetOSes = targetOSes;
		// Rebuilds the list so the group and item OS filters are applied again for the new
		// targets.
		if(toolBox != null) {
			// then we will need to reload all data (UI)
			load(toolBox);
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {}
	@Override
	public void keyPressed(KeyEvent e) {}

	@Override
	public void keyReleased(KeyEvent e) {
		// Writes the whole text on every key release; the toolbox is saved when the share header's
		// back button calls saveNow.
		if(e.getSource() == shareDescriptionArea) {
			// update description
			groupBeingShared.setSharingDescription(shareDescriptionArea.getText());
		}
	}

	/**
	 * Starts itself from its constructor, so creating it is enough to run the query. The list is
	 * refilled on the event thread.
	 */
	class QueryServerForToolboxes extends Thread {
		public QueryServerForToolboxes() {
			start();
		}

		@Override
		public void run() {

			ToolBoxGroup[] sharedGroups = null;
			try {
				sharedGroups = getSharedToolboxGroups();
			} catch (Throwable t) {
				t.printStackTrace();
			}

			final ToolBoxGroup[] sharedGroupsTmp = sharedGroups;
			
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					// The list is cleared even when the query failed, so the table shows no stale
					// rows.
					importedToolBoxesList.clear(); 
					importedToolBoxesList.startBatch();
					if(sharedGroupsTmp != null) {
						for (ToolBoxGroup g : sharedGroupsTmp) {
							SelectedToolBoxGroup newWrapper = new SelectedToolBoxGroup();
							newWrapper.group = g;
							// Groups the toolbox already holds start ticked.
							newWrapper.imported = toolBox.containsGroup(g);
							importedToolBoxesList.add(newWrapper);
						}
					}	
					importedToolBoxesList.endBatch();
					// An empty array still counts as loaded. A back press then finds nothing
					// ticked and removes every imported group.
					importListLoaded = sharedGroupsTmp != null;
				}
			});
		}
	}

	/**
	 * One row of the import table. imported is the tick state, which changes the toolbox only when
	 * the import header's back action reconciles it.
	 */
	class SelectedToolBoxGroup {
		ToolBoxGroup group;
		boolean imported;
		
		@Override
		public String toString() {
			return group.toString();
		}
	}

	class ImportTableMouseListener extends MouseAdapter {
		@Override
		public void mouseReleased(MouseEvent e) {
			// row is a view index; it is looked up in the filter wrapper that backs the table
			// model.
			int row = toolBoxImportTable.rowAtPoint(e.getPoint());
			int column = toolBoxImportTable.columnAtPoint(e.getPoint());
			if(row == -1) return;

			SelectedToolBoxGroup toolBoxGroup = filteredWrapper.get(row);
			// Only a click in the first column toggles the tick; clicks elsewhere in the row are
			// ignored. fireCellChanged redraws the cell with its new state.
			if(toolBoxGroup != null && column == 0) {
				// toggle
				toolBoxGroup.imported = !toolBoxGroup.imported;
				tableModel.fireCellChanged(row, column);
			}
		}
	}
}
