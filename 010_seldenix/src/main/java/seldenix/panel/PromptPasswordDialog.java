/*
 * Asks the user for a password in a small modal-capable dialog and hands the result back through
 * the static Main.strPasswordDialog. OK stores the typed text there only if it passes the length
 * check, otherwise it shows an error and leaves the dialog open. Cancel stores null, and both
 * paths dispose the dialog.
 */
package seldenix.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

import seldenix.Main;

public class PromptPasswordDialog extends JDialog
{
  JLabel lblLabel = new JLabel();
  JPasswordField txtPassword = new JPasswordField();
  JButton jButton1 = new JButton();
  JPanel jPanel1 = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel jPanel2 = new JPanel();
  JButton butOK = new JButton();
  JButton butCancel = new JButton();
  JPanel jPanel3 = new JPanel();
  GridBagLayout gridBagLayout1 = new GridBagLayout();

  public PromptPasswordDialog(JFrame frame, String title, boolean modal)
  {
    super(frame, title, modal);

    try
    {
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        initComponents();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }

    Dimension screenSize =Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize =getSize();
    if (frameSize.height >screenSize.height)
      frameSize.height =screenSize.height;
    if (frameSize.width >screenSize.width)
      frameSize.width =screenSize.width;
    // Centers the fixed 300x100 dialog; on a 1024x768 screen it lands at (362, 334).
    setLocation((screenSize.width -frameSize.width) / 2,(screenSize.height -frameSize.height) / 2);
  }

  private void initComponents()
      throws Exception
  {
    this.getContentPane().setLayout(borderLayout1);
    lblLabel.setToolTipText("");
    lblLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    lblLabel.setText("Enter Password :");
    txtPassword.setText("");
    // Typed characters are shown as '#' instead of the text.
    txtPassword.setEchoChar('#');
    butOK.setText("  OK  ");
    butOK.addActionListener(new PromptPasswordOkListener(this));
    butCancel.setText("Cancel");
    butCancel.addActionListener(new PromptPasswordCancelListener(this));

    jPanel3.setLayout(gridBagLayout1);
    this.setResizable(false);
    jPanel2.add(butOK);
    jPanel2.add(butCancel);
    this.getContentPane().add(jPanel2, BorderLayout.SOUTH);
    this.getContentPane().add(jPanel3, BorderLayout.CENTER);
    jPanel3.add(lblLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                       , GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(10, 0, 0, 20), 0, 0));
    // The internal padding of 120 pixels widens the field, which would otherwise be very narrow
    // because it starts empty.
    jPanel3.add(txtPassword,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                       , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                       new Insets(10, 0, 0, 0), 120, 2));

    setSize(300, 100);

    // Pressing Enter in the password field triggers OK.
    this.getRootPane().setDefaultButton(butOK);

  }

  public void butOK_actionPerformed(ActionEvent e)
  {
    // Only a password of exactly eight characters gets past this check; any other length shows the
    // error and returns, keeping the dialog open for another try.
    if(String.valueOf(txtPassword.getPassword()).length() != 8)
    {
      JOptionPane.showMessageDialog(this,  "Password Length Error ! Should be at least 8 alphanumeric", "Error",
          JOptionPane.ERROR_MESSAGE);
      return;
    }

    // The char array is turned into a String and left in the shared static field for whoever
    // opened the dialog.
    Main.strPasswordDialog = String.valueOf(txtPassword.getPassword());

    this.dispose();
  }

  public void butCancel_actionPerformed(ActionEvent e)
  {
     // Null is how a cancelled prompt is told apart from an accepted password.
     Main.strPasswordDialog = null;

     this.dispose();
  }


}
