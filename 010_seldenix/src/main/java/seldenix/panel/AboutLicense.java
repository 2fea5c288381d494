/*
 * Shows a fixed license text in a read-only, scrolling text pane with an OK button. The
 * constructor first builds the layout in initDialog, which also fixes the size at 500 by 400. It
 * then centres the dialog on the screen using that size, and finally replaces the placeholder text
 * with the license. The OK button, the Enter key (through the default button) and the window's
 * close button all dispose the dialog. The OK button reaches butOK_actionPerformed through
 * AboutLicenseOkListener.
 */
package seldenix.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class AboutLicense extends JDialog {
    JButton jButton1 = new JButton();
    JPanel jPanel1 = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel jPanel2 = new JPanel();
    JButton butOK = new JButton();
    JTextPane txtLicense = new JTextPane();
    JScrollPane jScrollPane1 = new JScrollPane();

    public AboutLicense(JFrame parent, String title, boolean modal) {
        super(parent, title, modal);
        // If initDialog throws, the trace is printed and construction goes on, so the dialog can
        // still appear with only part of its layout.
        try {
            // DISPOSE_ON_CLOSE makes the title-bar close button release the dialog the same way OK
            // does.
            this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            initDialog();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        //Center the window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centring must follow initDialog because getSize only returns the 500 by 400 set there;
        // on a 1024 by 768 screen the dialog is placed at (262, 184).
        Dimension dlgSize = getSize();
        // Clamping keeps an oversized dialog from getting a negative position; a 400-pixel-high
        // dialog on a 300-pixel-high screen is treated as 300 high and placed at y = 0.
        if (dlgSize.height > screenSize.height) {
            dlgSize.height = screenSize.height;
        }
        if (dlgSize.width > screenSize.width) {
            dlgSize.width = screenSize.width;
        }
        setLocation( (screenSize.width  - dlgSize.width ) / 2, (screenSize.height
            - dlgSize.height) / 2);

        String licVal = new String();
        InputStream lic = null;

        // This runs after initDialog, so it replaces the "jTextPane1" placeholder text that
        // initDialog set.
        txtLicense.setText("License Grant\n" +
                  "Bluefield Software grants you a license to use the included software program (the \"SOFTWARE\") on any computer or handheld " +
                  "device as long as the terms of this license agreement are respected. \"You\" means the company, entity, or individual installing or " +
                  "using the SOFTWARE. \"Use\" means storing, loading, installing, executing, or displaying the SOFTWARE. You may not modify the " +
                  "SOFTWARE or disable any licensing or control features of the SOFTWARE except as an intended part of the SOFTWARE's " +
                  "programming features.\n\n" +
                  "Ownership\n" +
                  "The SOFTWARE is owned and copyrighted by Bluefield Software. Your license confers no title or ownership in the SOFTWARE and " +
                  "should not be construed as a sale of any right in the SOFTWARE.\n\n" +
                  "Distribution\n" +
                  "You are freely to distribute this software as long as no any modification done to this software." +
                  "\n\n" +
                  "Limited Warranty\n" +
                  "THIS SOFTWARE IS PROVIDED ON AN \"AS IS\" BASIS. Bluefield Software DISCLAIMS ALL WARRANTIES RELATING TO " +
                  "THIS SOFTWARE, WHETHER EXPRESSED OR IMPLIED, INCLUDING BUT NOT LIMITED TO ANY IMPLIED WARRANTIES OF " +
                  "MERCHANTABILITY OR FITNESS FOR A PARTICULAR PURPOSE. NEITHER Bluefield Software NOR ANYONE ELSE WHO HAS BEEN INVOLVED IN " +
                  "THE CREATION, PRODUCTION, OR DELIVERY OF THIS SOFTWARE SHALL BE LIABLE FOR ANY INDIRECT, CONSEQUENTIAL, OR INCIDENTAL " +
                  "DAMAGES ARISING OUT OF THE USE OR INABILITY TO USE SUCH SOFTWARE, EVEN IF Bluefield Software HAS BEEN ADVISED OF THE " +
                  "POSSIBILITY OF SUCH DAMAGES OR CLAIMS. THE PERSON USING THE SOFTWARE BEARS ALL RISK AS TO THE QUALITY AND " +
                  "PERFORMANCE OF THE SOFTWARE.\n\n" +
                  "No Liability For Consequential Damages\n" +
                  "IN NO EVENT SHALL Bluefield Software OR ITS SUPPLIERS BE LIABLE TO YOU FOR ANY CONSEQUENTIAL, SPECIAL, INCIDENTAL, OR INDIRECT " +
                  "DAMAGES OF ANY KIND ARISING OUT OF THE DELIVERY, PERFORMANCE, OR USE OF THE SOFTWARE, EVEN IF Bluefield Software HAS BEEN " +
                  "ADVISED OF THE POSSIBILITY OF SUCH DAMAGES. IN NO EVENT WILL Bluefield Software'S LIABILITY FOR ANY CLAIM, WHETHER IN " +
                  "CONTRACT, TORT, OR ANY OTHER THEORY OF LIABILITY, EXCEED THE LICENSE FEE PAID BY YOU, IF ANY.\n\n" +
                  "Reserved Rights\n" +
                  "All rights not expressly granted here are reserved to Bluefield Software.");
        this.validate();
    }


    private void initDialog() throws Exception {
        this.getContentPane().setLayout(borderLayout1);
        // The spaces pad the button text so the button is wider than the bare word.
        butOK.setText("  OK  ");
        butOK.addActionListener(new AboutLicenseOkListener(this));
        this.setResizable(false);
        // This title replaces whatever title was passed to the constructor.
        this.setTitle("License");
        txtLicense.setEditable(false);
        txtLicense.setText("jTextPane1");
        jPanel2.add(butOK);
        this.getContentPane().add(jPanel2,  BorderLayout.SOUTH);
        this.getContentPane().add(jScrollPane1,  BorderLayout.CENTER);
        // The text pane goes into the scroll pane's viewport, so the long license text scrolls
        // inside the fixed-size, non-resizable dialog.
        jScrollPane1.getViewport().add(txtLicense);
        this.setSize(new Dimension(500,400));
        // Making OK the default button lets Enter close the dialog.
        this.getRootPane().setDefaultButton(butOK);

    }

    public void butOK_actionPerformed(ActionEvent e) {
       this.dispose();

    }
}
