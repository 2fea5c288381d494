/*
 * Builds the main window, a split pane with a tree of entries on the left and an entry view on the
 * right, and handles its menu actions. Saving numbers the tree depth-first, writes every non-root
 * node into an entries XML document, encrypts it with a confirmed password and writes it to a
 * file. Loading reverses this: it decrypts the file, parses each entry element into a Node, then
 * rebuilds the tree by parent id under a fresh TreeViewPanel. The static treePanel and
 * strPasswordDialog fields are shared state: the first holds the current tree, the second carries
 * each password prompt's answer back.
 */
package seldenix;

import hkutil.MyEncryptor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import seldenix.helper.MyFileFilter;
import seldenix.obj.Node;
import seldenix.panel.AboutLicense;
import seldenix.panel.PromptPasswordDialog;
import seldenix.panel.TreeViewPanel;
import seldenix.panel.ViewEntryPanel;

import nanoxml.kXMLElement;

public class Main extends JFrame {
	JPanel contentPane;
	BorderLayout borderLayout1 = new BorderLayout();
	JMenuBar jMenuBar1 = new JMenuBar();
	JMenu jMenuFile = new JMenu();
	JMenuItem jMenuFileExit = new JMenuItem();
	JMenu jMenu2 = new JMenu();
	JMenuItem mnuAbout = new JMenuItem();
	JMenu jMenu3 = new JMenu();
	JMenuItem mnuItemLoadFile = new JMenuItem();
	JMenu jMenu4 = new JMenu();
	JMenuItem mnuItemSaveFile = new JMenuItem();
	JSplitPane jSplitPane1 = new JSplitPane();
	public JPanel leftPanel = new JPanel();
	public JPanel rightPanel = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	JMenuItem mnuCreateNew = new JMenuItem();
	BorderLayout borderLayout3 = new BorderLayout();
	/**
	 * Shared by every Main instance; stays null until Create New or a load builds the first tree,
	 * and each reset replaces it with a new panel rather than clearing the old one.
	 */
	public static TreeViewPanel treePanel=null;
	
	
	/**
	 * Next depth-first id handed out by visitAllNodes; reset to 0 at the start of each save.
	 */
	int curIndexId;
	/**
	 * Nodes collected in visit order during a save, root excluded; buildEntriesXml writes them in
	 * exactly this order.
	 */
	Vector vAllNodesWhenSave;
	/**
	 * Carries the password back from PromptPasswordDialog: it is read right after each prompt's
	 * setVisible returns, and null there means no password was given.
	 */
	public static String strPasswordDialog=null;
	/**
	 * Target id and result of the search done by findNodeByParentId, kept in fields so the
	 * recursive searchForParent can see the target and stop once a match is set.
	 */
	int parentIDtoSearch__when_load_from_file;
	DefaultMutableTreeNode parentTreeNode__when_load_from_file;
	JMenuItem mnuLicense = new JMenuItem();
	JPanel jPanel1 = new JPanel();
	JLabel jLabel1 = new JLabel();
	BorderLayout borderLayout4 = new BorderLayout();

	//Construct the frame
	public Main() {
		// A failure while building the components is only printed, so the frame is still created
		// and still gets its icon.
		try {
			this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Resolved on the class path relative to App; the loaded image becomes the window icon.
		URL url = App.class.getResource("/images/99.png");
		ImageIcon img=new ImageIcon(url);
		this.setIconImage(img.getImage());
	}

	//Component initialization
	private void initComponents() throws Exception  {
		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout( borderLayout1);
		this.setSize(new Dimension(640, 480));
		this.setTitle("Mobile Secretary for Desktop 1.0 :: http://www.product.example");
		this.addWindowListener(new MainWindowListener(this));
		jMenuFile.setActionCommand("Database");
		jMenuFile.setText("Database");
		jMenuFileExit.setText("Exit");
		jMenuFileExit.addActionListener(new ExitListener(this));
		jMenu2.setText("Help");
		mnuAbout.setText("About");
		mnuAbout.addActionListener(new AboutListener(this));
		jMenu3.setText("Load");
		mnuItemLoadFile.setText("From File");
		mnuItemLoadFile.addActionListener(new LoadFileListener(this));
		jMenu4.setActionCommand("Save");
		jMenu4.setText("Save");
		mnuItemSaveFile.setText("To File");
		mnuItemSaveFile.addActionListener(new SaveFileListener(this));
		leftPanel.setLayout(borderLayout2);
		mnuCreateNew.addActionListener(new CreateNewListener(this));
		mnuCreateNew.setActionCommand("Create New");
		mnuCreateNew.setText("Create New");
		rightPanel.setLayout(borderLayout3);
		mnuLicense.setText("License");
		mnuLicense.addActionListener(new LicenseListener(this));
		jLabel1.setHorizontalTextPosition(SwingConstants.LEADING);
		jLabel1.setText(" Export/import data to/from your mobile phone securely? Visit http://www.product.example for more details..");
		jPanel1.setLayout(borderLayout4);
		jMenuBar1.add(jMenuFile);
		jMenuBar1.add(jMenu2);
		jMenu2.add(mnuAbout);
		jMenu2.add(mnuLicense);
		jMenuFile.add(mnuCreateNew);
		jMenuFile.add(jMenu3);
		jMenuFile.add(jMenu4);
		jMenuFile.add(jMenuFileExit);
		jMenu3.add(mnuItemLoadFile);
		jMenu4.add(mnuItemSaveFile);
		contentPane.add(jSplitPane1, BorderLayout.CENTER);
		jSplitPane1.add(rightPanel, JSplitPane.RIGHT);
		// The left side later receives the tree panel; the 200-pixel divider sets its starting
		// width.
		jSplitPane1.setDividerLocation(200);
		jSplitPane1.add(leftPanel, JSplitPane.LEFT);
		contentPane.add(jPanel1, BorderLayout.SOUTH);
		jPanel1.add(jLabel1, BorderLayout.CENTER);
		this.setJMenuBar(jMenuBar1);
	}

	//File | Exit action performed
	void jMenuFileExit_actionPerformed(ActionEvent e) {
		// Ends the JVM at once with status 0; nothing is saved first.
		System.exit(0);
	}


	public void mnuCreateNew_actionPerformed(ActionEvent e) {
		
		// First use installs a fresh tree panel without asking, since there is no tree to lose.
		if(treePanel == null){
			treePanel = new TreeViewPanel();
			leftPanel.removeAll();
			leftPanel.add(treePanel, BorderLayout.CENTER);
			this.validate();
		}else{
			// A tree with no entries under its root is left as it is and no confirmation is shown.
			if(((DefaultMutableTreeNode) treePanel.treeModel.getRoot()).getChildCount() == 0)return;
			int choice = JOptionPane.showConfirmDialog(
					App.MainFrame,
					"This will reset the current tree list, are you sure?",
					"Confirm Reset", JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			if(choice == JOptionPane.YES_OPTION){
				// On Yes the old panel is discarded whole; the new root is selected and its
				// ViewEntryPanel replaces whatever the right side showed.
				treePanel = new TreeViewPanel();
				leftPanel.removeAll();
				leftPanel.add(treePanel, java.awt.BorderLayout.CENTER);

				//show the root entry panel
				DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)treePanel.treeModel.getRoot();
				treePanel.tree.setSelectionPath(new TreePath(rootNode.getPath()));
				ViewEntryPanel p = new ViewEntryPanel((Node)rootNode.getUserObject());
				App.MainFrame.rightPanel.removeAll();
				App.MainFrame.rightPanel.add(p, java.awt.BorderLayout.CENTER);
				App.MainFrame.validate();
				this.validate();
			}
		}
		
	}

	
	/**
	 * Asks twice for the lock password and returns it only when both entries are non-empty and
	 * equal; every other outcome shows an error where needed and returns null, which the caller
	 * treats as cancelling the save.
	 */
	private String promptConfirmedPassword(){
		PromptPasswordDialog ppDialog;
		String passwordFirstEntry = null;
		String passwordConfirm=null;
		
		ppDialog = new PromptPasswordDialog(App.MainFrame,
				"Lock File",true);
		ppDialog.setVisible(true);
		passwordFirstEntry= strPasswordDialog;
		if(passwordFirstEntry == null){
			return null; //cancel is pressed, the strPasswordDialog must be null
		}else if(passwordFirstEntry.equals("")){
			JOptionPane.showMessageDialog(this, "You need to provide the password to lock this file !","Error", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
		ppDialog = new PromptPasswordDialog(App.MainFrame,
				"Lock File - Please Confirm Again",true);
		ppDialog.setVisible(true);
		passwordConfirm= strPasswordDialog;
		if(passwordConfirm == null){
			return null; //cancel is pressed, the strPasswordDialog must be null
		}else if(passwordConfirm.equals("")){
			JOptionPane.showMessageDialog(this, "You need to provide the password to lock this file !","Error", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		// Exact, case-sensitive comparison: entering "abc" and then "abC" is rejected.
		if(!passwordConfirm.equals(passwordFirstEntry)){
			JOptionPane.showMessageDialog(this, "Password miss match !","Error", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		return passwordFirstEntry;
	}
	

	public void mnuItemSaveFile_actionPerformed(ActionEvent e) {
		// Nothing is saved unless a tree exists and its root has at least one child, because the
		// root itself is never written.
		if(treePanel !=null){
			DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)treePanel.treeModel.getRoot();
			if(rootNode.getChildCount() == 0){
				JOptionPane.showMessageDialog(this, "Nothing to save !","Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}else{
			JOptionPane.showMessageDialog(this, "Nothing to save !","Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		
		
		JFileChooser  fc = new JFileChooser();
		MyFileFilter filter = new MyFileFilter();
		fc.setFileFilter(filter);
		int returnVal = fc.showSaveDialog(this);
		if(returnVal == JFileChooser.APPROVE_OPTION){
			File returnFile=fc.getSelectedFile();
			
			//ask for the password to lock the file
			String passwordFirstEntry = promptConfirmedPassword();
			if(passwordFirstEntry == null){
				JOptionPane.showMessageDialog(this, "File not saved !","Warning", JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			String xmlEnrties = buildEntriesXml();
			byte[] encryptedBytes={};
			// The XML text is encoded with the platform default charset before encryption.
			encryptedBytes = xmlEnrties.getBytes();
			try{
				// Any exception from the encryptor stops the save before the output file is
				// opened, so an existing file is left untouched.
				MyEncryptor encryptor = new MyEncryptor(passwordFirstEntry);
				encryptedBytes = encryptor.encrypt(encryptedBytes);
			}catch(Exception er){
				er.printStackTrace();
				JOptionPane.showMessageDialog(this, "Error while encrypting file !\nFile not saved !","Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			String filename="";
			FileOutputStream fout = null;
			try
			{

				// A missing or different extension gets ".xat" appended: "notes" becomes
				// "notes.xat" and "notes.txt" becomes "notes.txt.xat", while "notes.xat" is kept
				// as chosen.
				String ext=MyFileFilter.getExtension(returnFile);
				if(ext == null || !ext.equals("xat")){
					filename=returnFile.getAbsolutePath()+".xat";
				}else{
					filename=returnFile.getAbsolutePath();
				}

				fout = new FileOutputStream(filename);
				ByteArrayInputStream bais = new ByteArrayInputStream(encryptedBytes);
				// Copies the encrypted array to the file in 512-byte chunks; read returns -1 at
				// the end of the array, which ends the loop.
				byte[]temp = new byte[512];
				int readcount=0;
				while((readcount=bais.read(temp))>0)
				{
					fout.write(temp,0,readcount);
				}
				fout.flush();
				fout.close();
			}catch(Exception ex){
				ex.printStackTrace();
				// Closes the stream before reporting the error; the file may already be partly
				// written.
				if(fout != null){
					try{ fout.close(); }catch(Exception ce){}
				}
				JOptionPane.showMessageDialog(this,
	                    "Error while saving file !\nError message:\n"+ex.toString(),
				    "Error",JOptionPane.ERROR_MESSAGE);
				return;
			}
			JOptionPane.showMessageDialog(this,
                    "File \""+filename+"\" saved !",
                    "Sucess",JOptionPane.INFORMATION_MESSAGE);
		}else{
			return;
		}
		
	}
	
	/**
	 * Needs treePanel to be non-null, which the save handler checks first. Numbers the tree, then
	 * emits one entry element per collected node with children in the order id, parent, image,
	 * name, fields; the loader relies on image coming before fields.
	 */
	private String buildEntriesXml(){

		
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)treePanel.treeModel.getRoot();
		

		//walk through all nodes and assign index
		curIndexId=0;
		vAllNodesWhenSave = new Vector();
		// Starting at the root with parent 0 gives the root id 0, so it is numbered but left out
		// of the output.
		visitAllNodes(rootNode,0);
		
		//Build XML
		kXMLElement xmlEntries = new kXMLElement();
		kXMLElement xmlEntry;
		kXMLElement xmlId;
		kXMLElement xmlParent;
		kXMLElement xmlImage;
		kXMLElement xmlName;
		kXMLElement xmlFields;
		kXMLElement xmlField;
		kXMLElement xmlFieldName;
		kXMLElement xmlFieldData;
		
		xmlEntries.setTagName("entries");
		for(int i=0;i<vAllNodesWhenSave.size();i++){
			Node curnode = (Node)vAllNodesWhenSave.elementAt(i);
			
			
			xmlEntry = new kXMLElement();
			xmlEntry.setTagName("entry");

			xmlId = new kXMLElement();
			xmlId.setTagName("id");
			xmlId.setContent(String.valueOf(curnode.getNodeId()));
			xmlEntry.addChild(xmlId);
			
			xmlParent = new kXMLElement();
			xmlParent.setTagName("parent");
			xmlParent.setContent(String.valueOf(curnode.getParentId()));
			xmlEntry.addChild(xmlParent);
			
			xmlImage = new kXMLElement();
			xmlImage.setTagName("image");
			xmlImage.setContent(String.valueOf(curnode.getImageIndex()));
			xmlEntry.addChild(xmlImage);
			
			xmlName = new kXMLElement();
			xmlName.setTagName("name");
			xmlName.setContent(curnode.getName());
			xmlEntry.addChild(xmlName);
			
			xmlFields = new kXMLElement();
			xmlFields.setTagName("fields");
			Vector vFieldNames = curnode.getFieldNames();
			Vector vFieldDatas = curnode.getFieldDatas();
			
			// Nodes with image index 0 get an empty fields element; for the rest, each field takes
			// the name and data at the same index, looping over the data vector's size.
			if(curnode.getImageIndex() != 0){
				for(int j=0;j<vFieldDatas.size();j++){
					xmlField = new kXMLElement();
					xmlField.setTagName("field");
					
					xmlFieldName = new kXMLElement();
					xmlFieldName.setTagName("name");
					xmlFieldName.setContent((String)vFieldNames.elementAt(j));
					xmlField.addChild(xmlFieldName);
					
					xmlFieldData = new kXMLElement();
					xmlFieldData.setTagName("data");
					xmlFieldData.setContent((String)vFieldDatas.elementAt(j));
					xmlField.addChild(xmlFieldData);

					xmlFields.addChild(xmlField);
				}
			}
			
			xmlEntry.addChild(xmlFields);
			
			xmlEntries.addChild(xmlEntry);
		}
		
		return xmlEntries.toString();
	}
	
	/**
	 * Pre-order numbering: each node gets the counter as its id plus its parent's id, and the
	 * counter advances before its children are visited. For root with children A (child A1) and B,
	 * ids are root 0, A 1 (parent 0), A1 2 (parent 1), B 3 (parent 0); saved order is A, A1, B.
	 * Each parent thus has a smaller id than its children.
	 */
	public void visitAllNodes(DefaultMutableTreeNode rootNode, int parentId) {
		//set id and parent id
		Node n = (Node)rootNode.getUserObject();
		n.setNodeId(curIndexId);
		n.setParentId(parentId);
		
		if (curIndexId != 0) {
			vAllNodesWhenSave.add(n);
		}

		// Post-increment: child calls receive this node's id while the counter already points at
		// the next free id.
		int preParentIdForChild = curIndexId++;

		if (rootNode.getChildCount() >= 0) {
			for (Enumeration e = rootNode.children(); e.hasMoreElements();) {
				DefaultMutableTreeNode n2 = (DefaultMutableTreeNode) e
						.nextElement();
				this.visitAllNodes(n2, preParentIdForChild);
			}
		}
	}

	
	/**
	 * Reads the whole chosen file, decrypts it with a single password entry, parses it into Node
	 * objects and rebuilds the tree; reading and parsing finish before the user is asked whether
	 * to reset a non-empty tree.
	 */
	public void mnuItemLoadFile_actionPerformed(ActionEvent e) {
		JFileChooser  fc = new JFileChooser();
		MyFileFilter filter = new MyFileFilter();
		fc.setFileFilter(filter);
		int returnVal = fc.showOpenDialog(this);
		if(returnVal == JFileChooser.APPROVE_OPTION){
			File returnFile=fc.getSelectedFile();
			
			//prompt for password dialog
			PromptPasswordDialog ppDialog;
			ppDialog = new PromptPasswordDialog(App.MainFrame,
					"Unlock File",true);
			ppDialog.setVisible(true);
			String passwordFromUser= strPasswordDialog;
			// Null means the prompt gave no password; loading stops without any message.
			if(passwordFromUser == null){
				return;
			}else if(passwordFromUser.equals("")){
				JOptionPane.showMessageDialog(this, "You need to provide the password to open this file !","Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			byte[]tempin=null;
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(returnFile.getAbsolutePath());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[]temp = new byte[512];
				int readcount=0;
				// Gathers the whole file in memory in 512-byte chunks before decryption.
				while((readcount=fis.read(temp))>0)
				{
					baos.write(temp,0,readcount);
				}
				fis.close();
				tempin=baos.toByteArray();
				
			}catch(Exception ex){
				ex.printStackTrace();
				if(fis != null){
					try{ fis.close(); }catch(Exception ce){}
				}
				JOptionPane.showMessageDialog(this, "Error while reading file !\nError message:\n"+ex.toString(),"Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			byte[] decryptedBytes;
			// Any exception from decryption is reported as a wrong password, and its cause is not
			// printed.
			try{
				MyEncryptor encryptor = new MyEncryptor(passwordFromUser);
				decryptedBytes = encryptor.decrypt(tempin);
			}catch(Exception er){
				JOptionPane.showMessageDialog(this, "Password Error !","Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			StringBuffer sb=new StringBuffer();
			// Each decrypted byte becomes one char by a plain cast, so the text is rebuilt one
			// byte per character.
			for(int i=0;i<decryptedBytes.length;i++){
				sb.append((char)decryptedBytes[i]);
			}
			
			String importedXML=sb.toString();
			
			
			kXMLElement xmlEntries = new kXMLElement();
			kXMLElement xmlEntry = null;
			kXMLElement xmlCurChild = null;
			
			xmlEntries.parseString(importedXML);
			
			Vector vNodesFromXml = new Vector();
			
			// Each child of the root element is read as one entry; unknown tags are ignored and
			// missing ones leave the Node's defaults.
			for(Enumeration e1 = xmlEntries.enumerateChildren();e1.hasMoreElements();){
				xmlEntry=(kXMLElement)e1.nextElement();
				Node oneNode = new Node();
				Vector children =xmlEntry.getChildren();
				for(int j=0;j<children.size();j++){
					xmlCurChild = (kXMLElement)children.elementAt(j);
					String shortName = xmlCurChild.getTagName();
					
					if(shortName.equals("id")){
						oneNode.setNodeId(Integer.parseInt(xmlCurChild.getContents()));
					}else if(shortName.equals("parent")){
						oneNode.setParentId(Integer.parseInt(xmlCurChild.getContents()));
					}else if(shortName.equals("image")){
						oneNode.setImageIndex(Integer.parseInt(xmlCurChild.getContents()));
					}else if(shortName.equals("name")){
						oneNode.setName(xmlCurChild.getContents());
					}else if(shortName.equals("fields")){
						// Fields are read only when the image tag came earlier and was non-zero,
						// matching the writer, which emits image before fields and writes no
						// fields for image index 0.
						if(oneNode.getImageIndex() != 0){
							Vector fldNames = new Vector();
							Vector fldDatas = new Vector();
							Vector childrenFromFields = xmlCurChild.getChildren();
							for(int k=0;k<childrenFromFields.size();k++){
								xmlCurChild = (kXMLElement) childrenFromFields.elementAt(k);
								Vector childrenOne = xmlCurChild.getChildren();
								// Within each field element the first child is taken as the name
								// and the second as the data, by position rather than by tag.
								fldNames.addElement(((kXMLElement)childrenOne.elementAt(0)).getContents());
								fldDatas.addElement(((kXMLElement)childrenOne.elementAt(1)).getContents());
							}
							oneNode.setFieldNames(fldNames);
							oneNode.setFieldData(fldDatas);
						}
					}
					
				}
				vNodesFromXml.addElement(oneNode);
			}
			// With no tree, or a tree whose root has no children, the loaded nodes go straight
			// into a new panel without confirmation.
			if(treePanel == null){
				treePanel = new TreeViewPanel();
				leftPanel.removeAll();
				leftPanel.add(treePanel, BorderLayout.CENTER);
				this.validate();
				
				insertIntoTree(vNodesFromXml);
				
			}else{
				DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)treePanel.treeModel.getRoot();
				if(rootNode.getChildCount() == 0){
					treePanel = new TreeViewPanel();
					leftPanel.removeAll();
					leftPanel.add(treePanel, BorderLayout.CENTER);
					this.validate();
					
					insertIntoTree(vNodesFromXml);

				}else if(rootNode.getChildCount()>0){
					
					int choice = JOptionPane.showConfirmDialog(
							App.MainFrame,
							"This will reset the current tree list, are you sure?",
							"Confirm Reset", JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);
					// If the user declines, the parsed nodes are dropped and the current tree
					// stays.
					if(choice == JOptionPane.YES_OPTION){
						treePanel = new TreeViewPanel();
						leftPanel.removeAll();
						leftPanel.add(treePanel, java.awt.BorderLayout.CENTER);

						//show the root entry panel
						DefaultMutableTreeNode rootNode2 = (DefaultMutableTreeNode)treePanel.treeModel.getRoot();
						treePanel.tree.setSelectionPath(new TreePath(rootNode2.getPath()));
						ViewEntryPanel p = new ViewEntryPanel((Node)rootNode2.getUserObject());
						App.MainFrame.rightPanel.removeAll();
						App.MainFrame.rightPanel.add(p, java.awt.BorderLayout.CENTER);
						App.MainFrame.validate();
						this.validate();
						
						insertIntoTree(vNodesFromXml);

					}
				}
			}
			
		}else{
			return;
		}

	}
	
	/**
	 * Orders the loaded nodes by parent id, then inserts each under its parent. Repeated passes
	 * collect nodes whose parent is 0, then 1, and so on until all are taken: saved A (id 1,
	 * parent 0), A1 (2, parent 1), B (3, parent 0) come out as A, B, A1. Since saved parents have
	 * smaller ids than their children, each parent is already in the tree when its children
	 * arrive.
	 */
	public void insertIntoTree(Vector vNodesFromXml){
		
		Vector vSortedByParentChild = new Vector();
		int theParentIdNeedToAdd = 0;
		while(vNodesFromXml.size() != vSortedByParentChild.size()){
			for(int k=0;k<vNodesFromXml.size();k++){
				Node onenode = (Node)vNodesFromXml.elementAt(k);
				if(onenode.getParentId() == theParentIdNeedToAdd){
					vSortedByParentChild.add(onenode);
				}
			}
			theParentIdNeedToAdd++;
		}
		
		//insert it to tree
		for(int k=0;k<vSortedByParentChild.size();k++){
			Node nodeExisting = (Node)vSortedByParentChild.elementAt(k);
			DefaultMutableTreeNode newEntry = new DefaultMutableTreeNode(nodeExisting);
			
			// The parent is found by matching nodeId in a depth-first search of the live tree, so
			// inserted nodes must keep the ids they were loaded with.
			DefaultMutableTreeNode targeParent = findNodeByParentId((DefaultMutableTreeNode)treePanel.treeModel.getRoot(),nodeExisting.getParentId());
			
			//need to insert into a suitable place
			int theIndexShouldLocate=targeParent.getChildCount();
			// Image-index-0 nodes go among the leading image-0 children in name order: with
			// existing children a, c (image 0) then x, inserting b stops at c and lands at index
			// 1.
			if(nodeExisting.getImageIndex() == 0){
				//put the folder at top
				int totalChildcount = targeParent.getChildCount();
				int shouldAt=0;
				if(totalChildcount != 0){
					for(Enumeration e = targeParent.children();e.hasMoreElements();){
						DefaultMutableTreeNode oneExistingChild = (DefaultMutableTreeNode)e.nextElement();
						Node oneExistingChildNode = (Node)oneExistingChild.getUserObject();
						if(oneExistingChildNode.getImageIndex() ==0){
							// String.compareTo orders by character code, so the ordering is
							// case-sensitive and uppercase names sort before lowercase ones.
							if(((Node)oneExistingChild.getUserObject()).getName().compareTo(nodeExisting.getName())>0){
								break;
							}
							shouldAt++;
						}else{
							//not a folder, stop and must locate after "shouldAt"
							break;
						}
						
					}
					theIndexShouldLocate = shouldAt;
				}
			}else{
				//put the entry after the folders, sorted by name
				int totalChildcount = targeParent.getChildCount();
				// Other nodes go after every image-0 child, in name order among the rest: with a
				// (image 0), m, z, inserting p counts a and m, stops at z and lands at index 2.
				int shouldAt=0;
				if(totalChildcount != 0){
					for(Enumeration e = targeParent.children();e.hasMoreElements();){
						DefaultMutableTreeNode oneExistingChild = (DefaultMutableTreeNode)e.nextElement();
						Node oneExistingChildNode = (Node)oneExistingChild.getUserObject();
						if(oneExistingChildNode.getImageIndex() !=0){
							if(((Node)oneExistingChild.getUserObject()).getName().compareTo(nodeExisting.getName())>0){
								break;
							}
							shouldAt++;
						}else{
							//a folder, skip it
							shouldAt++;
							continue;
						}
						
					}
					theIndexShouldLocate = shouldAt;
				}
			}
			
			
			
			treePanel.treeModel.insertNodeInto(newEntry, targeParent, theIndexShouldLocate);

			// Scrolls each new node into view, which also expands its ancestors in the JTree.
			treePanel.tree.scrollPathToVisible(new TreePath(newEntry.getPath()));

			
		}
	}


	/**
	 * Returns the first node, in depth-first order from rootNode, whose Node id equals id, or null
	 * when none matches; the shared result is cleared first so an earlier search cannot leak
	 * through.
	 */
	private DefaultMutableTreeNode findNodeByParentId(DefaultMutableTreeNode rootNode, int id){
		parentIDtoSearch__when_load_from_file = id;
		parentTreeNode__when_load_from_file = null;
		searchForParent(rootNode);
		return parentTreeNode__when_load_from_file;
	}
	private void searchForParent(DefaultMutableTreeNode rootNode) {
		//check what we will found
		Node nn = (Node)rootNode.getUserObject();
		if(nn.getNodeId() == parentIDtoSearch__when_load_from_file){
			parentTreeNode__when_load_from_file = rootNode;
			return;
		}

		if (rootNode.getChildCount() >= 0) {
			for (Enumeration e = rootNode.children(); e.hasMoreElements();) {
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) e
						.nextElement();
				// Each node is checked before its children; once a child call sets the result, the
				// loop returns so later subtrees are not visited.
				this.searchForParent(n);	
				//check if found
				if(parentTreeNode__when_load_from_file != null){
					return;
				}
			}
		}
	}

    
    public void mnuAbout_actionPerformed(ActionEvent e) {
		JOptionPane.showMessageDialog(this,
	                    "Mobile Secretary for Desktop\n"+
	                    "version 1.0\n"+
	                    "Copyright Sample Software 2006\n"+
	                    "http://www.product.example",	                    
			    "About",JOptionPane.INFORMATION_MESSAGE,null);
	}

	public void mnuLicense_actionPerformed(ActionEvent e) {
		AboutLicense aboutDialog = new AboutLicense(App.MainFrame,"License",true);
		aboutDialog.setVisible(true);
	}
	
	public void this_windowClosing(WindowEvent e) {
		//if user close the frame,just close,no other action
	}
}
