/*
 * Shows a small dialog that lets the user reorder or delete the fields of the entry currently
 * being added or edited in the tree panel. The constructor picks the add panel if it exists,
 * otherwise the edit panel, and copies that panel's field names into the list. Each move or remove
 * button then changes the list model and the panel's fieldNames and fieldData vectors at the same
 * indices, and calls updateView so the panel redraws at once. All three sequences must stay
 * index-aligned, since every handler uses one selected index for all of them.
 */
package seldenix.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import seldenix.App;
import seldenix.Main;

public class OrganizeFieldDialog extends JDialog{

  JPanel panel1 = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel jPanel1 = new JPanel();
  JButton butClose = new JButton();
  JPanel jPanel2 = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  JPanel jPanel3 = new JPanel();
  JButton butRemove = new JButton();
  GridLayout gridLayout1 = new GridLayout();
  JButton butMoveDown = new JButton();
  JButton butMoveUp = new JButton();
  JScrollPane jScrollPane1 = new JScrollPane();
  JList listFields = new JList();
  DefaultListModel listModel;
  JLabel jLabel1 = new JLabel();
  JLabel jLabel2 = new JLabel();
  /**
   * 0 means the dialog works on the add panel and 1 means the edit panel; the constructor sets it
   * once and every handler branches on it.
   */
  int callBy;
  public OrganizeFieldDialog(Frame frame, String title, boolean modal) {

    super(frame, title, modal);
    try
    {
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      initComponents();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }

    // The add panel takes precedence; the edit panel is used only when the add panel reference is
    // null.
    if(Main.treePanel.addEntryPanel != null)
     callBy = 0;
    else
     callBy = 1;

    if(callBy == 0)
    {
     // Names are copied in their vector order, so list row i always stands for fieldNames and
     // fieldData element i.
     listModel = new DefaultListModel();
     for(int i=0; i< Main.treePanel.addEntryPanel.fieldNames.size(); i++)
       listModel.addElement(Main.treePanel.addEntryPanel.fieldNames.elementAt(i));
    }
    else
    {
     listModel = new DefaultListModel();
     for(int i=0; i< Main.treePanel.editEntryPanel.fieldNames.size(); i++)
       listModel.addElement(Main.treePanel.editEntryPanel.fieldNames.elementAt(i));
    }

    listFields.setModel(listModel);

    // With a single field there is nothing to reorder, and removing it would leave an empty entry,
    // so every button is disabled from the start.
    if(listModel.size() == 1)
    {
      butRemove.setEnabled(false);
      butMoveUp.setEnabled(false);
      butMoveDown.setEnabled(false);
    }

    // Centers on screen using the 220x220 size set in initComponents; on a 1024x768 screen that
    // gives location (402, 274). Width and height are first clamped so the offsets never go
    // negative.
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = getSize();
    if (frameSize.height > screenSize.height)
      frameSize.height = screenSize.height;
    if (frameSize.width > screenSize.width)
      frameSize.width = screenSize.width;
      setLocation((screenSize.width - frameSize.width)/2, (screenSize.height - frameSize.height)/2);

  }
private void initComponents()
      throws Exception
  {

    panel1.setLayout(borderLayout1);
    butClose.setText("  Close  ");
    // Each button gets its own listener object built with this dialog, so the listeners can reach
    // the handler methods below.
    butClose.addActionListener(new OrganizeFieldCloseListener(this));
    jPanel2.setLayout(borderLayout2);
    jPanel3.setLayout(gridLayout1);
    // Five rows in one column: the two empty labels sit above and below the three buttons as
    // spacers.
    gridLayout1.setColumns(1);
    gridLayout1.setHgap(8);
    gridLayout1.setRows(5);
    gridLayout1.setVgap(8);

    this.setResizable(false);

    butMoveUp.addActionListener(new OrganizeFieldMoveUpListener(this));
    butMoveDown.addActionListener(new OrganizeFieldMoveDownListener(this));
    butRemove.addActionListener(new OrganizeFieldRemoveListener(this));
    // Single selection guarantees each handler deals with exactly one index.
    listFields.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    this.getContentPane().add(panel1);
    panel1.add(jPanel2, BorderLayout.CENTER);
    jPanel2.add(jScrollPane1, BorderLayout.CENTER);
    jScrollPane1.getViewport().add(listFields);
    this.getContentPane().add(jPanel1, BorderLayout.SOUTH);
    jPanel1.add(butClose);
    panel1.add(jPanel3, BorderLayout.EAST);
    jPanel3.add(jLabel1);
    jPanel3.add(butMoveUp);
    jPanel3.add(butMoveDown);
    jPanel3.add(butRemove);
    jPanel3.add(jLabel2);
    // Fixed size; the constructor's centering reads it through getSize, so it has to be set here
    // first.
    setSize(220,220);
    butMoveUp.setIcon(App.createImageIcon("/images/field_move_up.png"));
    butMoveDown.setIcon(App.createImageIcon("/images/field_move_down.png"));
    butRemove.setIcon(App.createImageIcon("/images/field_del.png"));

    // Pressing Enter anywhere in the dialog triggers Close.
    this.getRootPane().setDefaultButton(butClose);

  }

 public void butMoveUp_actionPerformed(ActionEvent e)
 {
   int selectedPos;

   // The top row cannot move up, and -1 means nothing is selected; both cases leave everything
   // unchanged.
   if((selectedPos=listFields.getSelectedIndex()) == 0 || selectedPos ==-1)
    return;

   if(callBy == 0)
   {

     String selectedItem =(String) listModel.elementAt(selectedPos);
     String prevItem = (String) listModel.elementAt(selectedPos-1);
     String selectedName = new String((String) Main.treePanel.addEntryPanel.fieldNames.elementAt(selectedPos));
     String prevName = new String((String) Main.treePanel.addEntryPanel.fieldNames.elementAt(selectedPos-1));
     String selectedData = new String((String) Main.treePanel.addEntryPanel.fieldData.elementAt(selectedPos));
     String prevData = new String((String) Main.treePanel.addEntryPanel.fieldData.elementAt(selectedPos-1));

     // Swaps the row with the one above in the list model, then in fieldNames and fieldData. For
     // example, with A, B, C and index 2 selected, all three become A, C, B.
     listModel.setElementAt(prevItem,selectedPos);
     listModel.setElementAt(selectedItem,selectedPos-1);
     Main.treePanel.addEntryPanel.fieldNames.setElementAt(prevName,selectedPos);
     Main.treePanel.addEntryPanel.fieldNames.setElementAt(selectedName,selectedPos-1);
     Main.treePanel.addEntryPanel.fieldData.setElementAt(prevData,selectedPos);
     Main.treePanel.addEntryPanel.fieldData.setElementAt(selectedData,selectedPos-1);
     // Selection follows the moved field, so repeated clicks keep moving the same field upward.
     listFields.setSelectedIndex(selectedPos-1);
     // Redraws the add panel so its field order matches the new vectors.
     Main.treePanel.addEntryPanel.updateView();
     return;
   }
   else
   {
     String selectedItem =(String) listModel.elementAt(selectedPos);
     String prevItem = (String) listModel.elementAt(selectedPos-1);
     String selectedName = new String((String) Main.treePanel.editEntryPanel.fieldNames.elementAt(selectedPos));
     String prevName = new String((String) Main.treePanel.editEntryPanel.fieldNames.elementAt(selectedPos-1));
     String selectedData = new String((String) Main.treePanel.editEntryPanel.fieldData.elementAt(selectedPos));
     String prevData = new String((String) Main.treePanel.editEntryPanel.fieldData.elementAt(selectedPos-1));

     listModel.setElementAt(prevItem,selectedPos);
     listModel.setElementAt(selectedItem,selectedPos-1);
     Main.treePanel.editEntryPanel.fieldNames.setElementAt(prevName,selectedPos);
     Main.treePanel.editEntryPanel.fieldNames.setElementAt(selectedName,selectedPos-1);
     Main.treePanel.editEntryPanel.fieldData.setElementAt(prevData,selectedPos);
     Main.treePanel.editEntryPanel.fieldData.setElementAt(selectedData,selectedPos-1);
     listFields.setSelectedIndex(selectedPos-1);
     Main.treePanel.editEntryPanel.updateView();
     return;
   }
 }

 public void butMoveDown_actionPerformed(ActionEvent e)
 {
   int selectedPos;

   // The last row cannot move down. With three fields, index 2 returns at once, and so does -1 for
   // no selection.
   if((selectedPos=listFields.getSelectedIndex()) == (listModel.size()-1) || selectedPos ==-1)
    return;

   if(callBy == 0)
   {

     String selectedItem =(String) listModel.elementAt(selectedPos);
     String nextItem = (String) listModel.elementAt(selectedPos+1);
     String selectedName = new String((String) Main.treePanel.addEntryPanel.fieldNames.elementAt(selectedPos));
     String nextName = new String((String) Main.treePanel.addEntryPanel.fieldNames.elementAt(selectedPos+1));
     String selectedData = new String((String) Main.treePanel.addEntryPanel.fieldData.elementAt(selectedPos));
     String nextData = new String((String) Main.treePanel.addEntryPanel.fieldData.elementAt(selectedPos+1));

     // Mirror of the move-up swap: with A, B, C and index 0 selected, the result is B, A, C and
     // the selection moves to index 1.
     listModel.setElementAt(nextItem,selectedPos);
     listModel.setElementAt(selectedItem,selectedPos+1);
     Main.treePanel.addEntryPanel.fieldNames.setElementAt(nextName,selectedPos);
     Main.treePanel.addEntryPanel.fieldNames.setElementAt(selectedName,selectedPos+1);
     Main.treePanel.addEntryPanel.fieldData.setElementAt(nextData,selectedPos);
     Main.treePanel.addEntryPanel.fieldData.setElementAt(selectedData,selectedPos+1);
     listFields.setSelectedIndex(selectedPos+1);
     Main.treePanel.addEntryPanel.updateView();
     return;
   }
   else
   {
     String selectedItem =(String) listModel.elementAt(selectedPos);
     String nextItem = (String) listModel.elementAt(selectedPos+1);
     String selectedName = new String((String) Main.treePanel.editEntryPanel.fieldNames.elementAt(selectedPos));
     String nextName = new String((String) Main.treePanel.editEntryPanel.fieldNames.elementAt(selectedPos+1));
     String selectedData = new String((String) Main.treePanel.editEntryPanel.fieldData.elementAt(selectedPos));
     String nextData = new String((String) Main.treePanel.editEntryPanel.fieldData.elementAt(selectedPos+1));

     listModel.setElementAt(nextItem,selectedPos);
     listModel.setElementAt(selectedItem,selectedPos+1);
     Main.treePanel.editEntryPanel.fieldNames.setElementAt(nextName,selectedPos);
     Main.treePanel.editEntryPanel.fieldNames.setElementAt(selectedName,selectedPos+1);
     Main.treePanel.editEntryPanel.fieldData.setElementAt(nextData,selectedPos);
     Main.treePanel.editEntryPanel.fieldData.setElementAt(selectedData,selectedPos+1);
     listFields.setSelectedIndex(selectedPos+1);
     Main.treePanel.editEntryPanel.updateView();
     return;
   }
 }

 public void butRemove_actionPerformed(ActionEvent e)
 {
   int selectedPos;

   if((selectedPos=listFields.getSelectedIndex()) == -1)
    return;

   // The same index is removed from the list model and from both vectors, which keeps row i
   // matched to field i.
   listModel.removeElementAt(selectedPos);

   if(callBy == 0)
   {
     Main.treePanel.addEntryPanel.fieldNames.removeElementAt(selectedPos);
     Main.treePanel.addEntryPanel.fieldData.removeElementAt(selectedPos);
     Main.treePanel.addEntryPanel.updateView();
   }
   else
   {
     Main.treePanel.editEntryPanel.fieldNames.removeElementAt(selectedPos);
     Main.treePanel.editEntryPanel.fieldData.removeElementAt(selectedPos);
     Main.treePanel.editEntryPanel.updateView();
   }

   // Once only one field remains, every button is disabled, just as in the constructor.
   if(listModel.size() == 1)
   {
     butRemove.setEnabled(false);
     butMoveUp.setEnabled(false);
     butMoveDown.setEnabled(false);
   }
 }

 public void butClose_actionPerformed(ActionEvent e)
 {
   // Nothing is committed here; every change was already applied to the panel's vectors when its
   // button was pressed.
   this.dispose();
   return;
 }
}
