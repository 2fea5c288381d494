package utils.loggingframework.targets.httppost;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.AbstractTargetUI;
import utils.swing.SwingUtil;
import utils.swing.layout.GbPanel;

/**
 * Editor for an HTTPPostTarget: the URL and a choice between XML and form encoding.
 */
public class HTTPPostTargetUI extends AbstractTargetUI
{
  private GbPanel rootComponent = new GbPanel();
  private JLabel postURLLabel = new JLabel();
  private JTextField postURLField = new JTextField();
  private JRadioButton postAsXML = new JRadioButton(); 
  private JRadioButton postAsEncoded = new JRadioButton();
  private ButtonGroup group;
  
  
  /**
   * This is ignored for this panel, we dont want to disable it just becuase the host is disabled.
   */
  public void setEnabled(boolean enabled)
  {

  }

  /**
   * Sets if we are complete.  That is did the user completely specify
   * everything necessary to run our service
   */
  public void notifyIfComplete()
  {
    // This only checks that the URL is non-empty. Its form is checked when logEvent builds the
    // URL.
    if (postURLField.getText().length() > 0)
      notifyComplete();
    else
      notifyIncomplete();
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
   * Actually build the UI for our device
   */
  protected void initUI()
  {
    rootComponent.setBackground(style.getInnerBorderColor());
    postURLLabel.setText(bundle.getString("TARGET_UI_HTTPPOST_URL"));
    this.postAsXML.setText(bundle.getString("TARGET_UI_HTTPPOST_XML"));
    this.postAsEncoded.setText(bundle.getString("TARGET_UI_HTTPPOST_ENCODED"));
    
    rootComponent.add(postURLLabel,0,0,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(3,3,3,3));
    rootComponent.add(postURLField,1,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(3,3,3,3));
    rootComponent.add(this.postAsXML,0,1,2,1,0,1,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(10,3,3,3));
    rootComponent.add(this.postAsEncoded,0,2,2,1,0,1,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,3,3,3));
    rootComponent.add(style.getPaddyPannel(true),0,3,2,1,
        100,100,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
    
    // The URL field reports completeness and a change on each key release.
    postURLField.addKeyListener(new KeyAdapter()
    {
      public void keyReleased(KeyEvent e)
      {
        notifyIfComplete();
        notifyChanged();
      }
    });

    // The group keeps exactly one format selected. XML is the default until initWithTarget changes
    // it.
    group = new ButtonGroup();
    group.add(postAsXML);
    group.add(postAsEncoded);
    postAsXML.setSelected(true);
    postAsXML.addActionListener(changedAllListener);
    postAsEncoded.addActionListener(changedAllListener);
    SwingUtil.setWidth(postURLField,350);
  }
  

  


  /**
   * Fills our attributes from our user interface.
   */
  public void populateTarget(AbstractTarget target)
  {
    if (!(target instanceof HTTPPostTarget))
      return;

    HTTPPostTarget postTarget = (HTTPPostTarget)target;
    // Selecting "encoded" leaves postAsXML false, which the target treats as form encoding.
    postTarget.postAsXML = this.postAsXML.isSelected();
    postTarget.postURL = postURLField.getText();
  }


  /**
   * Initializes this ui with the values from the specified HTTP post target
   */
  public void initWithTarget(AbstractTarget target)
  {
    if (!(target instanceof HTTPPostTarget))
      return;
    
    // group is created in initUI, so this must run after initUI.
    HTTPPostTarget et = (HTTPPostTarget)target;
    // A null URL leaves the field empty.
    postURLField.setText(et.postURL);
    if (et.postAsXML)
      group.setSelected(this.postAsXML.getModel(), true);
    else
      group.setSelected(this.postAsEncoded.getModel(), true);
  }  
}
