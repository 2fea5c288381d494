/*
 * Builds the form for creating a new entry under a given folder node. Two parallel Vectors,
 * fieldNames and fieldData, start with a single "Name" field. updateView rebuilds a SpringLayout
 * grid from them: an icon combo box row, then one label and text-field row per field, placed in
 * the scroll pane. Saving reads the text fields back into fieldData in order and builds a Node
 * from them. It inserts the Node into the folder at a name-sorted position, shows it in a
 * ViewEntryPanel and clears Main.treePanel.addEntryPanel. Several methods reach the form through
 * that static field, so this panel must be the one stored there while it is in use.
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
import java.net.URL;
import java.util.Enumeration;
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

public class AddEntryPanel extends JPanel implements KeyListener {
    /**
     * Rebuilt by every updateView call; the combo renderer indexes it by the combo's Integer
     * value.
     */
    ImageIcon[] images;
    /**
     * String i labels the image "/images/<i+1>.png"; combo value i is saved as image index i+1,
     * giving indexes 1 to 20.
     */
    String[] iconStrings = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
                               "11", "12", "13", "14", "15", "16", "17", "18", "19", "20"};
    /**
     * The folder the new entry goes under; its user object must be a Node, whose id becomes the
     * entry's parent id.
     */
    DefaultMutableTreeNode nodeTreeFolder = null;
    JScrollPane scrollPane = new JScrollPane();
    JComboBox comboIconList = null;
    public JPanel springPanel = null;
    /**
     * Parallel with fieldData; index 0 is the field whose data becomes the entry's name.
     */
    public Vector fieldNames = new Vector();
    public Vector fieldData = new Vector();
    public Component lastFocusComponent;
    BorderLayout borderLayout1 = new BorderLayout();
    JToolBar jToolBar1 = new JToolBar();
    JButton butAddField = new JButton();
    JButton butOrganizeField = new JButton();
    JPanel jPanel1 = new JPanel();
    JLabel lblEntryLabel = new JLabel();
    JPanel jPanel2 = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    Component component1 = Box.createHorizontalStrut(8);
    JButton butSaveEntry = new JButton();

    public AddEntryPanel(DefaultMutableTreeNode nodeFolder) {
        nodeTreeFolder = nodeFolder;
        try {
            this.initLayout();
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        Node entry = (Node)nodeTreeFolder.getUserObject();
        this.lblEntryLabel.setText(entry.getName());
        // The header shows the folder's own name and icon, so the user sees which folder the entry
        // is being added to.
        this.lblEntryLabel.setIcon(createImageIcon("/images/" + String.valueOf(entry.getImageIndex()) + ".png"));

        // Every new entry starts with one "Name" field holding empty data.
        fieldNames.add(new String("Name"));
        fieldData.add(new String(""));
        this.updateView();

    }

    public void updateView() {

        // The selected icon is read from the old combo before it is replaced, so a rebuild keeps
        // the choice; on the first call there is no combo yet, and index 0 is used.
        int iconIndex = 0;
        if( comboIconList != null) {
            iconIndex = comboIconList.getSelectedIndex();
        }
         images = new ImageIcon[iconStrings.length];
         Integer[] intArray = new Integer[iconStrings.length];
         for (int i = 0; i < iconStrings.length; i++) {
             intArray[i] = new Integer(i);
             images[i] = createImageIcon("/images/" + String.valueOf(i + 1) + ".png");
             if (images[i] != null) {
                 images[i].setDescription(iconStrings[i]);
             }
         }

         //Create the combo box, keeping the previously selected icon.
         comboIconList = new JComboBox(intArray);
         ComboBoxRenderer renderer = new ComboBoxRenderer();
         comboIconList.setRenderer(renderer);
         comboIconList.setMaximumRowCount(8);
         comboIconList.setSelectedIndex(iconIndex);

        springPanel = new JPanel(new SpringLayout());

        //Lay out the panel.
        springPanel.setLayout(new SpringLayout());
        JLabel l = new JLabel("Icon", JLabel.TRAILING);
        springPanel.add(l);
        JPanel iconPanel = new JPanel(new BorderLayout());
        iconPanel.add(comboIconList,BorderLayout.WEST);
        iconPanel.setBackground(new Color(255,255,255));
        iconPanel.setMaximumSize(new Dimension(500,20));
        iconPanel.setPreferredSize(new Dimension(200,20));


        l.setLabelFor(iconPanel);
        springPanel.add(iconPanel);



        // Each field adds a label and a text field in order, and the icon row adds two more, so
        // the grid below gets fieldNames.size() + 1 rows of 2 columns. With 3 fields, that is 4
        // rows and 8 components.
        for (int i=0; i <  fieldNames.size(); i++) {
           JLabel label = new JLabel( (String) fieldNames.elementAt(i), JLabel.TRAILING);

           springPanel.add(label);
           JTextField textField  = new JTextField( (String) fieldData.elementAt(i));
           textField.setMaximumSize(new Dimension(200,24));
           textField.setPreferredSize(new Dimension(200,24));

           label.setLabelFor(textField);

           springPanel.add(textField);
           // Only the last text field takes this panel's key listener and has focus traversal keys
           // turned off, so Tab there reaches keyPressed instead of moving focus; earlier fields
           // keep normal Tab.
           if (i == fieldNames.size()-1) {

               textField.addKeyListener(this);
               textField.setFocusTraversalKeysEnabled(false);
           }
        }

        //Lay out the panel.
        SpringUtilities.makeCompactGrid(springPanel,
                                        fieldNames.size() + 1, 2, //rows, cols
                                        6, 6, //initX, initY
                                        6, 6); //xPad, yPad
        springPanel.setBackground(new Color(255,255,255));

        // Emptying the viewport first leaves only the newly built grid visible.
        scrollPane.getViewport().removeAll();
        scrollPane.getViewport().add(springPanel);


    }

    private void initLayout() throws Exception {
        // This 4-pixel strut replaces the 8-pixel one made at field initialisation and sits to the
        // left of the folder label.
        component1 = Box.createHorizontalStrut(4);
        this.setLayout(borderLayout1);
        butAddField.setText(" Add Field ");
        butAddField.addActionListener(new AddEntryAddFieldListener(this));
        butOrganizeField.setText("Manage Fields");
        butOrganizeField.addActionListener(new AddEntryOrganizeFieldListener(this));
        jToolBar1.setFloatable(false);
        lblEntryLabel.setText("Folder Name here.....");
        jPanel2.setLayout(borderLayout2);
        butSaveEntry.setIcon(null);
        butSaveEntry.setText("Save");
        butSaveEntry.addActionListener(new AddEntrySaveListener(this));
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

        // BorderLayout keeps one component per region, so the scroll pane added here takes the
        // CENTER region that jPanel1 was given earlier.
        this.add(scrollPane, BorderLayout.CENTER);



    }

    //Returns an ImageIcon, or null if the path was invalid.
       protected static ImageIcon createImageIcon(String path) {
           URL imgURL = App.class.getResource(path);
           if (imgURL != null) {
               return new ImageIcon(imgURL);
           } else {
               System.err.println("Couldn't find file: " + path);
               return null;
           }
       }

    /**
     * Scans the grid in add order and keeps the last component whose class is exactly JTextField,
     * which is the text field of the last field row. It returns null if the grid has none.
     */
    public JTextField getLastTextField() {
        JTextField lastTextField = null;
        int compCount = Main.treePanel.addEntryPanel.springPanel.getComponentCount();
        for(int i=0;i<compCount;i++) {
            if (Main.treePanel.addEntryPanel.springPanel.getComponent(i).getClass() == JTextField.class){
                    lastTextField = (JTextField)Main.treePanel.addEntryPanel.springPanel.getComponent(i);
            }
        }
       return lastTextField;
    }
    /**
     * Shows each Integer value of the icon combo as the matching image and label; if the image
     * failed to load, it shows the label followed by "(no image available)" in italics.
     */
    class ComboBoxRenderer extends JLabel implements ListCellRenderer {
       private Font uhOhFont;

       public ComboBoxRenderer() {
           setOpaque(true);
           setHorizontalAlignment(CENTER);
           setVerticalAlignment(CENTER);
       }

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
           // The italic font is derived once and reused on later calls.
           if (uhOhFont == null) { //lazily create this font
               uhOhFont = normalFont.deriveFont(Font.ITALIC);
           }
           setFont(uhOhFont);
           setText(uhOhText);
       }
   }

   /**
    * The dialog is modal, so setVisible blocks until it is closed.
    */
   public void butAddField_actionPerformed(ActionEvent e) {

         AddFieldDialog adf = new AddFieldDialog(App.MainFrame,"Add Field",true);
         adf.setVisible(true);
   }

      public void butOrganizeField_actionPerformed(ActionEvent e) {

            OrganizeFieldDialog odf = new  OrganizeFieldDialog(App.MainFrame,"Field Organizer",true);
            odf.setVisible(true);
      }
   public void butSaveEntry_actionPerformed(ActionEvent e) {
       // The k-th JTextField in add order is written to fieldData index k. This relies on
       // updateView adding one text field per field, in fieldData order.
       int compCount = Main.treePanel.addEntryPanel.springPanel.getComponentCount();
       int counter = 0;
       for(int i=0;i<compCount;i++) {
            if (Main.treePanel.addEntryPanel.springPanel.getComponent(i).getClass() == JTextField.class){
                JTextField fieldText = (JTextField)Main.treePanel.addEntryPanel.springPanel.getComponent(i);
                // A value over 50 characters asks for confirmation. Answering No returns before
                // any Node is built, but text fields earlier in the grid have already been copied
                // into fieldData. Closing the question dialog returns CLOSED_OPTION, not
                // NO_OPTION, so saving continues.
                if ( fieldText.getText().length()>50) {
                  int ans = JOptionPane.showConfirmDialog(App.MainFrame,"This field contain data length > 50 characters, it will be truncated to 50\ncharacters if sync to your mobile phone, do you want to continue?","Data Length Too Long",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE );
                  if (ans == JOptionPane.NO_OPTION){
                     JOptionPane.showMessageDialog(App.MainFrame,"Entry not saved !", "Information", JOptionPane.INFORMATION_MESSAGE );
                     return;
                  }
                }
                Main.treePanel.addEntryPanel.fieldData.setElementAt(fieldText.getText(), counter);
                counter = counter + 1;
            }

       }

       // The first field's data becomes the entry name, so it must not be empty.
       if (this.fieldData.elementAt(0).equals("")) {
           JOptionPane.showMessageDialog(App.MainFrame,"The first field should not be blank !", "Error", JOptionPane.ERROR_MESSAGE );
           return;
       }
       // The blank field that the constructor adds is replaced below by the copied Vectors; a
       // combo selection of 0 becomes image index 1.
       Node int_node = new Node(((Node)nodeTreeFolder.getUserObject()).getNodeId(),true);
       int_node.setImageIndex(this.comboIconList.getSelectedIndex()+1);
       Vector copyName = new Vector(Main.treePanel.addEntryPanel.fieldNames);
       Vector copyData = new Vector(Main.treePanel.addEntryPanel.fieldData);
       int_node.setFieldNames(copyName);
       int_node.setFieldData(copyData);
       int_node.setName((String)Main.treePanel.addEntryPanel.fieldData.elementAt(0));
       DefaultMutableTreeNode mynode = new DefaultMutableTreeNode(int_node);

       int index = 0;

       // comparing to determine location of entry to be insert
       int ChildCount = nodeTreeFolder.getChildCount();
       if (ChildCount != 0) {
           DefaultMutableTreeNode tnode;
           Enumeration e1 = nodeTreeFolder.children();
           while (e1.hasMoreElements()) {
               tnode = (DefaultMutableTreeNode)e1.nextElement();
               Node nodeToAdd = (Node)tnode.getUserObject();

               if (nodeToAdd.getImageIndex() != 0) {
                    String cmpName = ((Node)tnode.getUserObject()).getName();

                    if( cmpName.compareTo(int_node.getName() )  > 0 ) {
                       break;
                   }

                    index++;
               }else {
                   index++;
               }
           }
       }

       // Inserting through the model notifies the tree, so the new row appears without a reload;
       // it is then scrolled into view and selected.
       Main.treePanel.treeModel.insertNodeInto(mynode,nodeTreeFolder, index);
       Main.treePanel.tree.scrollPathToVisible(new TreePath(mynode.getPath()));
       Main.treePanel.tree.setSelectionPath(new TreePath(mynode.getPath()));

       ViewEntryPanel viewEntryPanel = new ViewEntryPanel(int_node);
       // The form is swapped for a read-only view of the saved entry.
       App.MainFrame.rightPanel.removeAll();
       App.MainFrame.rightPanel.add(viewEntryPanel,BorderLayout.CENTER);
       App.MainFrame.validate();
       // The static reference is cleared only after all reads through it above are done.
       Main.treePanel.addEntryPanel = null;

   }

    public void keyTyped(KeyEvent e) {

    }

    public void keyPressed(KeyEvent e) {
      // Tab on the last text field opens the Add Field dialog, since that field's focus traversal
      // keys are turned off.
      if( e.getKeyCode() == KeyEvent.VK_TAB) {
         AddFieldDialog adf = new AddFieldDialog(App.MainFrame,"Add Field",true);
         adf.setVisible(true);
      }
    }

    public void keyReleased(KeyEvent e) {

    }

}
