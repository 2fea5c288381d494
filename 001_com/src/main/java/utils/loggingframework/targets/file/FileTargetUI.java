package utils.loggingframework.targets.file;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.AbstractTargetUI;
import utils.swing.SwingUtil;
import utils.swing.layout.GbPanel;

/**
 * Editor for a FileTarget: the file name, the directory and the two format flags.
 */
public class FileTargetUI extends AbstractTargetUI
{
  private GbPanel rootComponent = new GbPanel();
  private JLabel directoryLabel = new JLabel();
  private JLabel logNameLabel = new JLabel();
  private JTextField directoryField = new JTextField();
  private JTextField logNameField = new JTextField();
  private JCheckBox timeStampBox = new JCheckBox();
  private JCheckBox logAsXML = new JCheckBox();

  
  /**
   * Sets if we are complete.  That is did the user completely specify
   * everything necessary to run our service
   */
  public void notifyIfComplete()
  {
    // Both fields must be non-empty to count as complete, although FileTarget itself treats an
    // empty directory as "./".
    if ((directoryField.getText().length() > 0) && (logNameField.getText().length() > 0))
      notifyComplete();
    else
      notifyIncomplete();
  }

	
  
  /**
   * Actually build the UI for our device
   */
  protected void initUI()
  {
    rootComponent.setBackground(style.getInnerBorderColor());
    logNameLabel.setText(bundle.getString("TARGET_UI_FILE_LOGNAME"));
    directoryLabel.setText(bundle.getString("TARGET_UI_FILE_DIRECTORY"));
    timeStampBox.setText(bundle.getString("TARGET_UI_FILE_TIMESTAMP"));
    logAsXML.setText(bundle.getString("TARGET_UI_FILE_XML"));
    
    rootComponent.add(logNameLabel  ,0,0,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(3,3,3,3));
    rootComponent.add(logNameField     ,1,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(3,3,3,3));
    rootComponent.add(directoryLabel,0,1,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(3,3,3,3));
    rootComponent.add(directoryField   ,1,1,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(3,3,3,3));
    rootComponent.add(logAsXML         ,1,2,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);
    rootComponent.add(timeStampBox     ,1,3,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);
    rootComponent.add(style.getPaddyPannel(true),0,4,2,1,
        100,100,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
    
    SwingUtil.setWidth(logNameField,200);
    SwingUtil.setWidth(directoryField,300);
    
    // Every keystroke in the text fields and every checkbox toggle is passed to
    // changedAllListener.
    directoryField.addKeyListener(changedAllListener);
    logNameField.addKeyListener(changedAllListener);
    timeStampBox.addActionListener(changedAllListener);
    logAsXML.addActionListener(changedAllListener);
  }
  
 

  /**
   * A timestamp only applies to plain-text output, so the box is disabled while XML is chosen.
   * This runs when a target is loaded into the UI.
   */
  private void checkEnabled()
  {
    timeStampBox.setEnabled(!logAsXML.isSelected());
  }
  

  /**
   * Returns the root user interface component for our service.
   * This component will be placed within a service panel which is
   * unique for the host service.
   * 
   * This root component may be enabled or disabled via the state 
   * of the user interface.
   */
  public JComponent getRootComponent()
  {
    return rootComponent;
  }



  /**
   * This is ignored for this panel, we dont want to disable it just becuase the host is disabled.
   */
  public void setEnabled(boolean enabled)
  {

  }
  
  

  /**
   * Fills our attributes from our user interface.
   */
  public void populateTarget(AbstractTarget target)
  {
    // Targets of any other type are left untouched.
    if (!(target instanceof FileTarget))
      return;

    FileTarget fileTarget = (FileTarget)target;
    // Text fields give "" rather than null, so an empty directory reaches FileTarget as "" and
    // falls back to "./" there.
    fileTarget.logFileLocation  = directoryField.getText();
    fileTarget.logFileName  = logNameField.getText();
    // The timestamp flag is stored even while its box is disabled, and FileTarget ignores it in
    // XML mode.
    fileTarget.timestamp = timeStampBox.isSelected();
    fileTarget.logAsXML = logAsXML.isSelected();
  }


  /**
   * Initializes this ui with the values from the specified file target
   */
  public void initWithTarget(AbstractTarget target)
  {
    if (!(target instanceof FileTarget))
      return;
    
    FileTarget ft = (FileTarget)target;
    // A null name or location from the target leaves the field empty.
    directoryField.setText(ft.logFileLocation);
    logNameField.setText(ft.logFileName);
    timeStampBox.setSelected(ft.timestamp);
    logAsXML.setSelected(ft.logAsXML);
    checkEnabled();
  }
}
