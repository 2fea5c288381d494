/*
 * Shows a glass dialog that lists technician groups and technicians as check-box rows, filled by a
 * background thread that queries a TechClient, and lets callers read back which rows are checked.
 * Each row is an OptionWrapper kept in a SimpleList sorted by creation order. A FilterWrapper
 * narrows that list from the search field and feeds the JList through a SimpleListModel. The first
 * row is an all-technicians group: while it is checked, the shared allTechniciansSelected flag
 * locks every other row and greys it out. Separator rows split the all-technicians row, the groups
 * and the technicians, and stay visible under any filter.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TransientTechGroup;
import com.syrorio.shelp.proxy.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.RootPaneContainer;

import testing.classes.access.AccessPanelTester;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JSearchTextField;
import utils.swing.components.MessageTextField;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.glassdialog.OKCancelGlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jlist.SimpleListModel;
import utils.swing.simplelist.wrapper.SortWrapper;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;

/**
 * Implements FilterListener so that text typed in the search field reaches setFilter.
 */
public class TechnicianPicker extends OKCancelGlassDialog implements MessageTextField.FilterListener
{
	/**
	 * Holds every row in the dialog: the loading thread adds to it, and the getters iterate it
	 * directly rather than through the filter wrapper.
	 */
	private SimpleList<OptionWrapper> optionList;
	
	private JPanel rootComponent;
	private JList optionJList;
	private SimpleListModel optionListModel;
	private JSearchTextField filterField;
	/**
	 * Filtered view over optionList that feeds optionListModel; setFilter changes its text.
	 */
	private FilterWrapper optionWrapper;
	
	class TechGroupComparator implements Comparator<OptionWrapper>
	{
		/**
		 * Options sort in the order they were created, which the loading thread makes the
		 * intended row order.
		 */
		public int compare(OptionWrapper o1, OptionWrapper o2)
		{
			if(o1.order == o2.order)
				return 0;
			
			return o1.order < o2.order ? -1 : 1;
		}
	}
	
	/**
	 * Mirrors whether the all-technicians row is checked; the click handler and the renderer read
	 * it to lock the other rows. It is set from notifyAll at construction, so the lock holds even
	 * before that row has loaded.
	 */
	private boolean allTechniciansSelected = false;
	/**
	 * Shared counter that each OptionWrapper instance initializer reads and then increments, so
	 * rows get increasing order values in the order they are built.
	 */
	private int nextOrder;
	/**
	 * Sentinel group for the all-technicians row; the click handler, the renderer and
	 * notifyAllTechnicians find it by identity (==), not by ID or name.
	 */
	private static final TransientTechGroup ALL_TECHS = new TransientTechGroup(-1, Language.get("ALL_TECHNICIANS"));
	
	/**
	 * Opens with no groups or technicians preselected; when notifyAll is true, the all-technicians
	 * row starts checked and every other row is locked.
	 */
	public TechnicianPicker(RootPaneContainer rootPane, TechClient techClient, boolean notifyAll)
	{
		this(rootPane, techClient, notifyAll, null, null);
	}
	
	/**
	 * Preselects the groups and technicians whose unique IDs appear in the arrays; either array
	 * may be null, which means none.
	 */
	public TechnicianPicker(RootPaneContainer rootPane, TechClient techClient, int[] selectedTechIDs, int[] selectedGroupIDs)
	{
		this(rootPane, techClient, false, selectedTechIDs, selectedGroupIDs);
	}
	
	private TechnicianPicker(RootPaneContainer rootPane, TechClient techClient, boolean notifyAll, int[] selectedTechIDs, int[] selectedGroupIDs)
	{        
		super(rootPane, 500, 500, Language.get("TECHNICIAN_PICKER_TITLE"), false);
		
		allTechniciansSelected = notifyAll;
		// Loading starts at once on its own thread and the constructor does not wait for it, so
		// rows appear as the queries return; run() needs optionList to have been created by
		// initContent before it adds rows.
		new QueryServerForTechs(techClient, selectedTechIDs, selectedGroupIDs, notifyAll);
	}
	
	class OptionWrapper
	{
		boolean selected;
		/**
		 * Field initializers run before the subclass constructor body, so each option takes the
		 * next counter value at the moment it is created.
		 */
		final int order = nextOrder++;
	}
	
	/**
	 * Separator row that carries no data; the renderer draws it as a horizontal line.
	 */
	class LineOption extends OptionWrapper
	{
	}
	
	class TechOption extends OptionWrapper
	{
		TransientTechUser techUser;
		
		public TechOption(TransientTechUser techUser, boolean selected)
		{
			this.selected = selected;
			this.techUser = techUser;
		}
		
		public String toString()
		{
			return techUser.displayName;
		}
	}
	
	class GroupOption extends OptionWrapper
	{
		TransientTechGroup group;
		
		public GroupOption(TransientTechGroup group, boolean selected)
		{
			this.selected = selected;
			this.group = group;
		}
		
		public String toString()
		{
			return group.name;
		}
	}
	
	@Override
	protected void initContent(JPanel userPanel)
	{
		rootComponent = new JPanel(new BorderLayout(10,10));
		rootComponent.setBackground(Color.white);
		
			optionList = new SimpleList<OptionWrapper>(new TechGroupComparator());
		
		// Lets LineOption separators through every filter text; all other rows are judged by the
		// default FilterWrapper rule.
		optionWrapper = new FilterWrapper(optionList)
		{
			@Override
			protected boolean isIncluded(Object object)
			{
				if(object instanceof LineOption)
					return true;
				else
					return super.isIncluded(object);
			}
		};
		
		optionJList = new JList();
		optionJList.setCellRenderer(new PickerListCellRenderer());
		optionJList.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
		optionJList.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				JList list = (JList)e.getSource();
				int index = list.locationToIndex(e.getPoint());
				
				if(index != -1)
				{
					Object it = list.getModel().getElementAt(index);
					OptionWrapper o = (OptionWrapper)it;
					
					// Rows other than all-technicians toggle only while the lock is off, and
					// clicking them while locked does nothing; only the clicked cell is repainted.
					if(!(o instanceof GroupOption && ((GroupOption)o).group == ALL_TECHS))
					{
						if(!allTechniciansSelected)
						{
							o.selected = !o.selected;
							list.repaint(list.getCellBounds(index, index));
						}
					}
					else
					{
						// Toggling all-technicians flips the lock and repaints the whole list so
						// every other row is re-rendered as disabled or enabled. The other rows
						// keep their own checked state underneath, and the getters still report
						// it.
						o.selected = !o.selected;
						
						if(o.selected)
							allTechniciansSelected = true;
						else
							allTechniciansSelected = false;
						
						list.repaint();
					}
				}
			}
		});
		
		// A fixed height spares the JList from measuring each row through the renderer.
		optionJList.setFixedCellHeight(20);
		
		optionListModel = new SimpleListModel(optionWrapper);
		optionJList.setModel(optionListModel);
		
		filterField = new JSearchTextField(Language.get("SEARCH_TREE_TEXT"));
		filterField.addIcon(ImageLoader.getImageIconLighter("images/16/general/cross.png", true), true, true, "CLEAR");
		
		filterField.addIcon(ImageLoader.getImageIconLighter("images/16/general/magnifyingglass.png", true), false, false, "SEARCH");
		filterField.setFilterListener(this);
		
		JPanel filterPanel = new JPanel(new GridLayout(1, 1));
		filterPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.BORDER_COLOR_LIGHT), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		filterPanel.add(filterField);
		SwingUtil.setHeight(filterField, 25);
		
		JScrollPane pane = new JScrollPane(optionJList);
		pane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.BORDER_COLOR_LIGHT));
		
		rootComponent.add(filterPanel, BorderLayout.NORTH);
		rootComponent.add(pane, BorderLayout.CENTER);
		
		userPanel.setLayout(new GridLayout(1, 1));
		userPanel.add(rootComponent);
	}
	
	/**
	 * A single renderer panel is reused for every tech and group row, while separators get a new
	 * HorizontalLineLabel on each call.
	 */
	class PickerListCellRenderer extends ColorPropagatingPanel implements ListCellRenderer
	{
		private JCheckBox box;
		private JLabel label;
		
		public PickerListCellRenderer()
		{
			box = new JCheckBox();
			label = new JLabel();
			
			initUI();
		}
		
		private void initUI()
		{
			setLayout(new BorderLayout());
			
			add(box, BorderLayout.WEST);
			add(label, BorderLayout.CENTER);
		}
		
		public void setEnabled(boolean b)
		{
			super.setEnabled(b);
			
			box.setEnabled(b);
			label.setEnabled(b);
		}
		
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// The all-technicians row follows only the list's enabled state; every other row is
			// also disabled while the lock is on.
			if(value instanceof GroupOption && ((GroupOption)value).group == ALL_TECHS)
				setEnabled(list.isEnabled());
			else
				setEnabled(!allTechniciansSelected && list.isEnabled());
			
			// The check box shows the option's own selected flag; the JList selection only changes
			// the background colour.
			box.setSelected(isObjectSelected(value));
			
			setFont(list.getFont());
			
			if(isSelected)
				setBackground(SHStyle.LIST_BACKGROUND_SELECTED);
			else
				setBackground(list.getBackground());
			
			if(value != null)
			{
				if(value instanceof TechOption)
				{
					label.setIcon(ImageLoader.getImageIcon("images/16/people/user.png"));
					label.setText(((TechOption)value).techUser.displayName);
				}
				else
				{
					if(value instanceof GroupOption)
					{
						label.setIcon(ImageLoader.getImageIcon("images/16/people/group.png"));
						label.setText(((GroupOption)value).group.name);
					}
					else
					{
						// Any value that is neither a TechOption nor a GroupOption, here a
						// LineOption, is drawn as a separator sized like this panel.
						HorizontalLineLabel lineLabel = new HorizontalLineLabel();
						lineLabel.setSize(getSize());
						lineLabel.setPreferredSize(getPreferredSize());
						return lineLabel;
					}
				}
			}
			else
				label.setIcon(null);
			
			return this;
		}
		
		/**
		 * Casts without checking, so the value must be an OptionWrapper, which is all the list
		 * holds.
		 */
		public boolean isObjectSelected(Object it)
		{
			return ((OptionWrapper)it).selected;
		}
	}
	
	@Override
	protected String getOKButtonText()
	{
		return Language.get("CLOSE");
	}
	
	@Override
	protected String getCancelButtonText()
	{
		return null;
	}
	
	/**
	 * Loader thread that starts itself from its constructor and adds rows in display order:
	 * all-technicians, separator, groups, separator, technicians.
	 */
	class QueryServerForTechs extends Thread
	{
		private TechClient techClient;
		private int[] selectedGroupIDs;
		private int[] selectedTechIDs;
		private boolean notifyAllTechnicins;
		
		public QueryServerForTechs(TechClient techClient, int[] selectedTechIDs, int[] selectedGroupIDs, boolean notifyAllTechnicins)
		{
			this.techClient = techClient;
			this.selectedTechIDs = selectedTechIDs;
			this.selectedGroupIDs = selectedGroupIDs;
			this.notifyAllTechnicins = notifyAllTechnicins;
			start();
		}
		
		/**
		 * Linear scan for the ID; a null array means nothing is preselected.
		 */
		private boolean isAlreadySelected(int id, int[] array)
		{
			if(array == null)
				return false;
			
			for(int i : array)
				if(id == i)
					return true;
			return false;
		}
		
		public void run()
		{
			// The all-technicians row and the first separator are added before any server call, so
			// they appear even if both queries fail.
			optionList.add(new GroupOption(ALL_TECHS, notifyAllTechnicins));
			optionList.add(new LineOption());
			
			try
			{
				TransientTechGroup[] groups = techClient.getVisibleGroups();
				// Sorted by name ignoring case before adding, because the list orders rows by
				// creation, not by name.
				Arrays.sort(groups, SortWrapper.LEXICAL_COMPARATOR_IGNORE_CASE);
				
				for(TransientTechGroup group : groups)
					optionList.add(new GroupOption(group, !notifyAllTechnicins && isAlreadySelected(group.uniqueID, selectedGroupIDs)));
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
			
			optionList.add(new LineOption());

			try
			{
				TransientTechUser[] technicians = techClient.getVisibleTechnicians();
				Arrays.sort(technicians, SortWrapper.LEXICAL_COMPARATOR_IGNORE_CASE);
				
				for(TransientTechUser user : technicians)
					optionList.add(new TechOption(user, !notifyAllTechnicins && isAlreadySelected(user.uniqueID, selectedTechIDs)));
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Reports the checked state of the identity-matched all-technicians row, or false if that row
	 * has not loaded yet.
	 */
	public boolean notifyAllTechnicians()
	{
		for(OptionWrapper wrapper : optionList)
		{
			if(wrapper instanceof TechnicianPicker.GroupOption)
			{
				if(((GroupOption)wrapper).group == ALL_TECHS && wrapper.selected)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The all-technicians row is also a GroupOption, so its translated name is included when it is
	 * checked.
	 */
	public String[] getGroupNames()
	{
		ArrayList<String> result = new ArrayList<String>();
		
		for(OptionWrapper wrapper : optionList)
		{
			if(wrapper instanceof TechnicianPicker.GroupOption)
				if(wrapper.selected)
					result.add(((GroupOption)wrapper).group.name);
		}
		
		return result.toArray(new String[0]);
	}
	
	public String[] getTechNames()
	{
		ArrayList<String> result = new ArrayList<String>();
		
		for(OptionWrapper wrapper : optionList)
		{
			if(wrapper instanceof TechnicianPicker.TechOption)
			{
				if(wrapper.selected)
				{
					String displayName = ((TechOption)wrapper).techUser.displayName;
					String loginName = ((TechOption)wrapper).techUser.username;
					
					// Falls back to the login name when the display name is null or empty.
					if(displayName == null || displayName.length() == 0)
						result.add(loginName);
					else
						result.add(displayName); 
				}
			}
		}
		
		return result.toArray(new String[0]);
	}
	
	/**
	 * Copies the boxed IDs into a primitive array in list order; returns an empty array when
	 * nothing is checked.
	 */
	public int[] getChosenTechnicians()
	{
		ArrayList<Integer> result = new ArrayList<Integer>();
		
		for(OptionWrapper wrapper : optionList)
		{
			if(wrapper instanceof TechnicianPicker.TechOption)
			{
				if(wrapper.selected)
					result.add(((TechOption)wrapper).techUser.uniqueID);
			}
		}
		
		int[] resultArray = new int[result.size()];
		
		for(int i = 0; i < result.size(); i++)
			resultArray[i] = result.get(i);
		
		return resultArray;
	}
	
	/**
	 * Works like getChosenTechnicians; a checked all-technicians row contributes its group's
	 * uniqueID as well.
	 */
	public int[] getChosenGroups()
	{
		ArrayList<Integer> result = new ArrayList<Integer>();
		
		for(OptionWrapper wrapper : optionList)
		{
			if(wrapper instanceof TechnicianPicker.GroupOption)
			{
				if(wrapper.selected)
					result.add(((GroupOption)wrapper).group.uniqueID);
			}
		}
		
		int[] resultArray = new int[result.size()];
		
		for(int i = 0; i < result.size(); i++)
			resultArray[i] = result.get(i);
		
		return resultArray;
	}
	
	private class HorizontalLineLabel extends JLabel
	{
		public void paintComponent(Graphics g)
		{
			// Draws one line across the vertical middle, at y = 10 for the 20-pixel row height.
			int y = getHeight() / 2;
			
			g.setColor(SHStyle.LIGHT_GRAY_HORIZONTAL_LINE);
			g.drawLine(0, y, getWidth(), y);
		}
	};
	
	/**
	 * Matching is case-insensitive, and the text goes straight to the wrapper.
	 */
	public void setFilter(String filter, boolean immediately)
	{
		optionWrapper.setCaseSensitive(false);
		optionWrapper.setFilterText(filter);
	}
	
	/**
	 * Manual harness: it shows the picker, then reopens it with the first dialog's choices, or in
	 * notify-all mode if that row was checked.
	 */
	public static void main(String[] args) throws Exception
	{
		Language.loadTranslations();
		
		TechClient techClient = AccessPanelTester.getTechClient();
		
		SimpleHelpLiquidLnfFrame frame = SimpleHelpLiquidLnfFrame.getTestFrame();
		frame.setVisible(true);
		
		TechnicianPicker dialog = new TechnicianPicker(SwingUtil.getRootPaneContainer(frame), techClient, (int[])null, (int[])null);
		dialog.showDialog();
		
		if(dialog.notifyAllTechnicians())
			dialog = new TechnicianPicker(SwingUtil.getRootPaneContainer(frame), techClient, true);
		else
			dialog = new TechnicianPicker(SwingUtil.getRootPaneContainer(frame), techClient, dialog.getChosenTechnicians(), dialog.getChosenGroups());
		
		dialog.showDialog();
	}
}
