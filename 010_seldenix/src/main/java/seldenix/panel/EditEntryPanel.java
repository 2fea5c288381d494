/*
 * A panel for editing an existing tree entry. The constructor copies the entry Node's name, icon
 * index, field names and field data into its own vectors. updateView then builds a grid inside the
 * scroll pane: an icon combo followed by one label and text field per field. AddFieldDialog and
 * OrganizeFieldDialog change those public vectors through Main.treePanel.editEntryPanel and ask
 * for a rebuild. Save copies the typed text back, confirms any value over 50 characters and
 * requires a non-blank first field. It then writes everything into the Node, shows a
 * ViewEntryPanel in the main frame and clears Main.treePanel.editEntryPanel.
 */
package seldenix.panel;

import hkutil.SpringUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.SpringLayout;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import seldenix.App;
import seldenix.Main;
import seldenix.obj.Node;

public class EditEntryPanel extends JPanel implements KeyListener{

	/**
	 * One icon per entry of iconStrings at the same index, reloaded on every updateView; a slot
	 * stays null when its image resource is missing.
	 */
	ImageIcon images[];
	/**
	 * Twenty entries: combo index i loads /images/(i+1).png and is stored in the Node as image
	 * index i+1.
	 */
	String iconStrings[] = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20"};
	/**
	 * Its user object must be a Node; the constructor, updateView and save all cast it.
	 */
	DefaultMutableTreeNode oriTreeNode = null;
	JScrollPane scrollPane = new JScrollPane();
	JComboBox comboIconList = null;
	/**
	 * Replaced by a new panel on each updateView, so outside code must read it again after a
	 * rebuild.
	 */
	public JPanel springPanel = null;
	/**
	 * fieldNames and fieldData are parallel: index i of each describes one field. They are
	 * separate containers from the Node's vectors until a save.
	 */
	public Vector fieldNames = new Vector();
	public Vector fieldData = new Vector();
	
	BorderLayout borderLayout1 = new BorderLayout();
	JToolBar jToolBar1 = new JToolBar();
	JButton butAddField = new JButton();
	JButton butOrganizeField = new JButton();
	JPanel jPanel1 = new JPanel();
	JLabel lblEntryLabel = new JLabel();
	JPanel jPanel2 = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	/**
	 * Replaced in initComponents with a 4-pixel strut before it is added.
	 */
	Component component1 = Box.createHorizontalStrut(8);
	JButton butSaveEntry = new JButton();

	public EditEntryPanel(DefaultMutableTreeNode oTreeNode) {
		oriTreeNode = oTreeNode;
		try {
			initComponents();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		Node n_node = (Node)oriTreeNode.getUserObject();
		this.lblEntryLabel.setText(n_node.getName());
		// The icon path comes from the stored 1-based index; e.g. index 3 loads /images/3.png.
		this.lblEntryLabel.setIcon(this.createImageIcon("/images/"+n_node.getImageIndex()+".png"));
		
		//set the field names and field data
		//put in the vector
		for (int i=0;i<n_node.getFieldNames().size();i++){
			this.fieldNames.add(new String((String)n_node.getFieldNames().elementAt(i)));
			this.fieldData.add(new String((String)n_node.getFieldDatas().elementAt(i)));
		}
		
		this.updateView();
	}
	
	/**
	 * Renders each combo item from its Integer value, which indexes both images and iconStrings.
	 */
	class ComboBoxRenderer extends JLabel implements ListCellRenderer {
		private Font uhOhFont;

		public ComboBoxRenderer() {
			setOpaque(true);
			setHorizontalAlignment(CENTER);
			setVerticalAlignment(CENTER);
		}

		/*
		 * This method finds the image and text corresponding
		 * to the selected value and returns the label, set up
		 * to display the text and image.
		 */
		public Component getListCellRendererComponent(
				JList list,
				Object value,
				int index,
				boolean isSelected,
				boolean cellHasFocus) {
			//Get the selected index. (The index param isn't
			//always valid, so just use the value.)
			int selectedIndex = ((Integer)value).intValue();

			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			//Set the icon and text.  If icon was null, say so.
			ImageIcon icon = images[selectedIndex];
			String iconString = iconStrings[selectedIndex];
			setIcon(icon);
			// A missing image shows fallback text in italics, e.g. "7 (no image available)".
			if (icon != null) {
				setText(iconString);
				setFont(list.getFont());
			} else {
				setUhOhText(iconString + " (no image available)",
						list.getFont());
			}

			return this;
		}

		//Set the font and text when no image was found.
		protected void setUhOhText(String uhOhText, Font normalFont) {
			// The italic font is derived once from the first list font and reused after that.
			if (uhOhFont == null) {
				uhOhFont = normalFont.deriveFont(Font.ITALIC);
			}
			setFont(uhOhFont);
			setText(uhOhText);
		}
	}
	
	/**
	 * Keeps the chosen icon across rebuilds. On the first call it comes from the Node's 1-based
	 * image index minus one (e.g. 5 gives 4); later calls take it from the previous combo.
	 */
	public void updateView(){
		int selectedIndex = 0;
		//set the icon	
		if (comboIconList!=null){
			selectedIndex = this.comboIconList.getSelectedIndex();
		}else{
			selectedIndex = (((Node)oriTreeNode.getUserObject()).getImageIndex())-1;
		}
		this.images = new ImageIcon[this.iconStrings.length];
		Integer[] intArray = new Integer[this.iconStrings.length];
		for (int i = 0; i < this.iconStrings.length; i++) {
			intArray[i] = new Integer(i);
			this.images[i] = createImageIcon("/images/"+(i+1)+".png");
			if (this.images[i] != null) {
				this.images[i].setDescription(this.iconStrings[i]);
			}
		}		
		// A new combo replaces the old one on each rebuild, which is why the selection is read
		// before this point.
		this.comboIconList = new JComboBox(intArray);
		ComboBoxRenderer renderer = new ComboBoxRenderer();
		this.comboIconList.setRenderer(renderer);
		this.comboIconList.setMaximumRowCount(8);
		this.comboIconList.setSelectedIndex(selectedIndex);
		//end of setting icon
		
		
		//show the field names and field data
		this.springPanel = new JPanel(new SpringLayout());
		this.springPanel.setLayout(new SpringLayout());

		JLabel icon = new JLabel("Icon", JLabel.TRAILING);
		this.springPanel.add(icon);
		// The holder keeps the combo at its preferred width on the left of its grid cell.
		JPanel holder = new JPanel(new BorderLayout());
		holder.add(this.comboIconList,BorderLayout.WEST);
		holder.setBackground(new Color(255,255,255));
		holder.setMaximumSize(new Dimension(500,20));
		holder.setPreferredSize(new Dimension(200,20));
		icon.setLabelFor(holder);
		this.springPanel.add(holder);	
		
		// Each field adds a label and a text field, so the grid below has fieldNames.size()+1 rows
		// (the extra row is the icon) by 2 columns.
		for (int i=0;i<this.fieldNames.size();i++){
			JLabel l = new JLabel((String)this.fieldNames.elementAt(i), JLabel.TRAILING);
			this.springPanel.add(l);
			JTextField textField = new JTextField((String)this.fieldData.elementAt(i));
			textField.setMaximumSize(new Dimension(200,24));
			textField.setPreferredSize(new Dimension(200,24));
			l.setLabelFor(textField);
			this.springPanel.add(textField);
			//if this is the last field, then add key listener
			if (i==this.fieldNames.size()-1){
				textField.addKeyListener(this);
				textField.setFocusTraversalKeysEnabled(false);
			}
		}
		
		//Lay out the panel.
		SpringUtilities.makeCompactGrid(this.springPanel,
				this.fieldNames.size()+1, 2,	//rows, cols
				6, 6,		//initX, initY
				6, 6);

		this.springPanel.setBackground(new Color(255,255,255));

		// Swaps the rebuilt panel into the scroll pane's viewport, dropping the previous one.
		this.scrollPane.getViewport().removeAll();
		this.scrollPane.getViewport().add(this.springPanel);
	}

	private void initComponents() throws Exception{
		this.component1 = Box.createHorizontalStrut(4);
		this.setLayout(borderLayout1);
		butAddField.setText(" Add Field ");
		butAddField.addActionListener(new EditEntryAddFieldListener(this));
		butOrganizeField.setText("Manage Fields");
		butOrganizeField.addActionListener(new EditEntryOrganizeFieldListener(this));
		jToolBar1.setFloatable(false);
		lblEntryLabel.setText("Folder Name here.....");
		jPanel2.setLayout(borderLayout2);
		butSaveEntry.setIcon(null);
		butSaveEntry.setText("Save");
		butSaveEntry.addActionListener(new EditEntrySaveListener(this));
		// BorderLayout keeps one component per region, so the scroll pane added to CENTER at the
		// end takes this slot.
		this.add(jPanel1, BorderLayout.CENTER);
		jToolBar1.add(butAddField);
		jToolBar1.add(butOrganizeField);
		jToolBar1.add(butSaveEntry);
		jPanel2.add(lblEntryLabel, BorderLayout.CENTER);
		jPanel2.add(jToolBar1, BorderLayout.EAST);
		this.add(jPanel2, BorderLayout.NORTH);
		jPanel2.add(component1, BorderLayout.WEST);

		butAddField.setIcon(App.createImageIcon("/images/plus.png"));
		butSaveEntry.setIcon(App.createImageIcon("/images/save_entry.png"));
		butOrganizeField.setIcon(App.createImageIcon("/images/organise.png"));


		this.add(this.scrollPane, BorderLayout.CENTER);
	}
	// Returns an ImageIcon, or null if the path was invalid.
	protected static ImageIcon createImageIcon(String path) {
		// A path starting with "/" resolves from the classpath root through App's class loader.
		java.net.URL imgURL = seldenix.App.class.getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL);
		} else {
			System.err.println("Couldn't find file: " + path);
			return null;
		}
	}	
	
	/**
	 * Scans the springPanel of Main.treePanel.editEntryPanel and returns its last JTextField, or
	 * null when it has none.
	 */
	public JTextField getLastTextField(){
		JTextField lastTextField = null;
		Component c;
		int compCount = Main.treePanel.editEntryPanel.springPanel.getComponentCount();
		for(int i = 0; i < compCount; i++ ) {
			c = Main.treePanel.editEntryPanel.springPanel.getComponent(i);
			if(c.getClass() == classForName( "javax.swing.JTextField" ) ) {
				JTextField tf = (JTextField) c;
				lastTextField = tf;
			} 
		}	
		return lastTextField;
	}

	public void butAddField_actionPerformed(ActionEvent e) {
		// The dialog targets this edit panel only when Main.treePanel.addEntryPanel is null.
		AddFieldDialog p = new AddFieldDialog(App.MainFrame , "Add Field", true);
		p.setVisible(true);
	}

	public void butOrganizeField_actionPerformed(ActionEvent e) {
		OrganizeFieldDialog p = new OrganizeFieldDialog(App.MainFrame, "Field Organizer", true);
		p.setVisible(true);		
	}

	public void butSaveEntry_actionPerformed(ActionEvent e) {
		//copy all data
		Component c;
		// Writes text fields back into fieldData by position, in the same way as AddFieldDialog's
		// OK handler.
		int compCount = Main.treePanel.editEntryPanel.springPanel.getComponentCount();
		int count = 0;
		for(int i = 0; i < compCount; i++ ) {
			c = Main.treePanel.editEntryPanel.springPanel.getComponent(i);
			if(c.getClass() == classForName( "javax.swing.JTextField" ) ) {
				JTextField tf = (JTextField) c;
				//prompt message when length of data > 50
				if (tf.getText().length()>50){
					int selected = JOptionPane.showConfirmDialog(App.MainFrame, "This field contain data length > 50 characters, it will be truncated to 50\n" +
							"characters if sync to your mobile phone, do you want to continue?",
							"Data Length Too Long", JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);
					if (selected==JOptionPane.NO_OPTION){
						JOptionPane.showMessageDialog(App.MainFrame, "Entry not saved !", "Information", JOptionPane.INFORMATION_MESSAGE);						
						return;
					}
				}
				Main.treePanel.editEntryPanel.fieldData.setElementAt(tf.getText(), count++);
			} 
		}	
		
		//first field cannot be empty
		if (this.fieldData.elementAt(0).equals("")){
			JOptionPane.showMessageDialog(App.MainFrame, "The first field should not be blank !", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		//update node
		//put new data into Node	
		Node n_node = (Node)oriTreeNode.getUserObject();
		// Converts the 0-based combo index back to the 1-based index used for the image file
		// names.
		n_node.setImageIndex(this.comboIconList.getSelectedIndex()+1);
		// New Vector copies give the Node its own containers, so later edits in the panel's
		// vectors do not reach it.
		Vector v_names = new Vector(Main.treePanel.editEntryPanel.fieldNames);
		Vector v_data = new Vector(Main.treePanel.editEntryPanel.fieldData);
		n_node.setFieldNames(v_names);
		n_node.setFieldData(v_data);
		n_node.setName((String)Main.treePanel.editEntryPanel.fieldData.elementAt(0));

		oriTreeNode.setUserObject(n_node);
		
		// Replaces the editor in the right panel with a read-only view of the updated Node.
		ViewEntryPanel viewEntry = new ViewEntryPanel(n_node);
		App.MainFrame.rightPanel.removeAll();
		App.MainFrame.rightPanel.add(viewEntry, BorderLayout.CENTER);
		App.MainFrame.validate();
		// Scrolls to the node, refreshes the tree so a changed name shows, and reselects the node.
		Main.treePanel.tree.scrollPathToVisible(new TreePath(oriTreeNode.getPath()));
		Main.treePanel.tree.updateUI();
		Main.treePanel.tree.setSelectionPath(new TreePath(oriTreeNode.getPath()));
		// Code that reaches the edit panel through Main.treePanel.editEntryPanel no longer finds
		// this one after the save.
		Main.treePanel.editEntryPanel = null;
	}

	// This method returns a Class object for the String
	// passed as a parameter.
	static Class classForName( String s1 ) {
		try {
			// Turns the checked exception into an Error so callers need no throws clause.
			return Class.forName( s1 );
		} catch( ClassNotFoundException e ) {
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}


	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		// Fires only from the last text field, whose Tab key no longer moves focus; it opens the
		// same dialog as the Add Field button.
		if (e.getKeyCode()==KeyEvent.VK_TAB){
			//call add field function
			AddFieldDialog p = new AddFieldDialog(App.MainFrame , "Add Field", true);
			p.setVisible(true);
		}
	}

	public void keyReleased(KeyEvent e) {
	}
	
}
