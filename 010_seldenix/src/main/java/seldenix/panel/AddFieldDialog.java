/*
 * A modal dialog that adds a new, empty field to whichever entry form is open, inserting it after
 * a field the user picks. The constructor chooses the target panel: the add-entry panel when
 * Main.treePanel.addEntryPanel is non-null, otherwise the edit-entry panel. It then fills the
 * combo with that panel's fieldNames. On OK, the typed text in every field of the panel is first
 * written back into its fieldData. The new name and an empty value are then inserted into the two
 * parallel vectors, the panel rebuilds itself with updateView, and the dialog closes.
 */
package seldenix.panel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import seldenix.Main;

public class AddFieldDialog extends JDialog{
	/**
	 * 0 means the add-entry panel is the target and 1 means the edit-entry panel; set once in the
	 * constructor and read again by the OK handler.
	 */
	int callBy;

	JLabel jLabel1 = new JLabel();
	JTextField txtFieldName = new JTextField();
	JComboBox comboInsertAfter = new JComboBox();
	JButton jButton1 = new JButton();
	JPanel jPanel1 = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel2 = new JPanel();
	JButton butOK = new JButton();
	JButton butCancel = new JButton();
	JPanel jPanel3 = new JPanel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JLabel jLabel2 = new JLabel();

	public AddFieldDialog(JFrame frame, String title, boolean modal) {
		super(frame, title, modal);
		try {
			this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			initComponents();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// Centers the dialog on screen using the size set in initComponents, so this must run
		// after it. The size is clamped to the screen so the offsets never go negative; e.g. a
		// 1920x1080 screen and a 320x140 dialog give location (800, 470).
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension k = this.getSize();
		if (k.height > d.height) k.height = d.height;
		if (k.width > d.width) k.width = d.width;
		this.setLocation((d.width - k.width)/2, (d.height - k.height)/2);
		
		//check from where it is called
		int size = 0;
		// The target is chosen only by whether addEntryPanel is non-null; when it is null,
		// editEntryPanel is used without a further check.
		if (Main.treePanel.addEntryPanel!=null){
			callBy = 0;
		}else{
			callBy = 1;
		}
		if (callBy==0){
			//it is called by Add Entry Panel
			size = Main.treePanel.addEntryPanel.fieldNames.size();			
			for (int i=0;i<size;i++){
				String name = (String)Main.treePanel.addEntryPanel.fieldNames.elementAt(i);
				// Combo index i matches fieldNames index i, so the selected index plus one becomes
				// the insert position in the OK handler.
				this.comboInsertAfter.insertItemAt(name, i);
			}	
		}else{
			//it is called by Edit Entry Panel
			size = Main.treePanel.editEntryPanel.fieldNames.size();			
			for (int i=0;i<size;i++){
				String name = (String)Main.treePanel.editEntryPanel.fieldNames.elementAt(i);
				this.comboInsertAfter.insertItemAt(name, i);
			}	
		}
		// Preselects the last field so the default is to append at the end. With no fields, size-1
		// is -1, which leaves nothing selected and makes OK refuse.
		this.comboInsertAfter.setSelectedIndex(size-1);
	}

	private void initComponents() throws Exception{
		this.getContentPane().setLayout(borderLayout1);
		jLabel1.setHorizontalAlignment(SwingConstants.TRAILING);
		jLabel1.setText("New Field Name :");
		txtFieldName.setText("");
		butOK.setText("  OK  ");
		butOK.addActionListener(new AddFieldOkListener(this));
		butCancel.setText("Cancel");
		butCancel.addActionListener(new AddFieldCancelListener(this));
		jPanel3.setLayout(gridBagLayout1);
		jLabel2.setHorizontalAlignment(SwingConstants.TRAILING);
		jLabel2.setText("Insert After :");
		this.setResizable(false);
		this.setTitle("Add Field");
		jPanel2.add(butOK);
		jPanel2.add(butCancel);
		// Labels go in column 0 and inputs in column 1, on grid rows 0 and 2; row 1 holds nothing.
		jPanel3.add(jLabel2,                new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 20), 0, 0));
		this.getContentPane().add(jPanel2, BorderLayout.SOUTH);
		jPanel3.add(jLabel1,                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 0, 20), 0, 0));
		this.getContentPane().add(jPanel3, BorderLayout.CENTER);
		jPanel3.add(comboInsertAfter,                new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
		// The ipadx of 120 widens the text field, which would otherwise be as narrow as its empty
		// text.
		jPanel3.add(txtFieldName, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 120, 2));
		this.setSize(320, 140);

		// Makes Enter anywhere in the dialog trigger OK.
		this.getRootPane().setDefaultButton(this.butOK); 
	}

	public void butOK_actionPerformed(ActionEvent e) {
		// Only a completely empty name is rejected; a name of spaces passes because the text is
		// not trimmed.
		if (this.txtFieldName.getText().equals("")){
			JOptionPane.showMessageDialog(this, "Please enter the field name !", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// -1 occurs when the combo has no items, i.e. the target panel has no fields.
		if (this.comboInsertAfter.getSelectedIndex()==-1){
			JOptionPane.showMessageDialog(this, "Please select where to insert this new field !", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (callBy==0){
			
			//first copy all edited data
			Component c;
			// Text fields are matched to fieldData by order: the n-th JTextField child of
			// springPanel writes fieldData[n]. This works because the icon combo sits inside a
			// holder panel rather than directly in springPanel. Without this copy, updateView
			// would rebuild the fields from fieldData and lose any unsaved typing.
			int compCount = Main.treePanel.addEntryPanel.springPanel.getComponentCount();
			int count = 0;
			for(int i = 0; i < compCount; i++ ) {
				c = Main.treePanel.addEntryPanel.springPanel.getComponent(i);
				// Compares exact classes, so only plain JTextField instances are counted, not
				// subclasses.
				if(c.getClass() == classForName( "javax.swing.JTextField" ) ) {
					JTextField tf = (JTextField) c;
					Main.treePanel.addEntryPanel.fieldData.setElementAt(tf.getText(), count++);
				} 
			}	

			
			//then add the new field name and an empty value
			Main.treePanel.addEntryPanel.fieldNames.insertElementAt(new String(this.txtFieldName.getText()), this.comboInsertAfter.getSelectedIndex()+1);
			Main.treePanel.addEntryPanel.fieldData.insertElementAt("", this.comboInsertAfter.getSelectedIndex()+1);
			Main.treePanel.addEntryPanel.updateView();
			// After the rebuild, focus goes to the last text field; this is the new field only
			// when it was inserted at the end.
			Main.treePanel.addEntryPanel.getLastTextField().requestFocus();
		}else{
			//first copy all edited data
			Component c;
			int compCount = Main.treePanel.editEntryPanel.springPanel.getComponentCount();
			int count = 0;
			for(int i = 0; i < compCount; i++ ) {
				c = Main.treePanel.editEntryPanel.springPanel.getComponent(i);
				if(c.getClass() == classForName( "javax.swing.JTextField" ) ) {
					JTextField tf = (JTextField) c;
					Main.treePanel.editEntryPanel.fieldData.setElementAt(tf.getText(), count++);
				} 
			}	

			
			//then add the new field name and an empty value
			Main.treePanel.editEntryPanel.fieldNames.insertElementAt(new String(this.txtFieldName.getText()), this.comboInsertAfter.getSelectedIndex()+1);
			Main.treePanel.editEntryPanel.fieldData.insertElementAt("", this.comboInsertAfter.getSelectedIndex()+1);
			Main.treePanel.editEntryPanel.updateView();
			Main.treePanel.editEntryPanel.getLastTextField().requestFocus();
			
		}
		// Reached only after a successful insert; the validation returns above leave the dialog
		// open.
		this.dispose();
	}

	public void butCancel_actionPerformed(ActionEvent e) {
		this.dispose();
	}
	
	// This method returns a Class object for the String
	// passed as a parameter.
	static Class classForName( String name ) {
		// Turns the checked ClassNotFoundException into an Error so that callers inside listeners
		// need no throws clause.
		try {
			return Class.forName( name );
		} catch( ClassNotFoundException e ) {
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}
	
}
