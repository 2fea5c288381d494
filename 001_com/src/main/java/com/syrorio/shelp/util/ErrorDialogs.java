/*
 * Builds the content of a modal error window, with a bold heading, a wrapped message and an
 * optional details text area that starts hidden. Close and More Details buttons sit at the bottom,
 * and an icon is shown on the left when one is given. ErrorGlassDialog and ErrorDialog each own a
 * separate ErrorDialogs, call its initUI with an icon, add its main panel to their content pane
 * and listen to its buttons. setText fills the labels after construction. More Details calls
 * flipMoreOn to reveal the details and then makes the window 300 pixels tall.
 */
package com.syrorio.shelp.util;

import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;

import utils.progtools.StackTracer;
import utils.swing.SafeDialogIcon;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.cui.types.fields.TextAreaField;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.glassdialog.GlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ErrorDialogs {

    /**
     * Starts empty; initUI lays out the whole dialog inside it.
     */
    protected JPanel main = new JPanel();
    /**
     * Both buttons stay null until initUI runs initButtonsPanel, so listeners can only be added
     * after initUI.
     */
    protected JButton bclose;
    protected JButton bmore;

    protected JWrapLabel descriptionLabel, titleLabel;

    protected TextAreaField moreInfo;
    /**
     * A filler panel in the row below the hidden details area. flipMoreOn hides it once the
     * details are shown.
     */
    private JPanel paddy;

    // glassdialog
    public static class ErrorGlassDialog extends GlassDialog implements ActionListener {

        /**
         * Each dialog has its own instance, so no widgets are shared between open dialogs.
         */
        ErrorDialogs util = new ErrorDialogs();

        public ErrorGlassDialog(RootPaneContainer rootPane, String title) {
            this(rootPane, title, null);
        }

        public ErrorGlassDialog(RootPaneContainer rootPane, String title, ImageIcon icon) {
            this(rootPane, title, icon, true);
        }

        /**
         * The icon is picked from three cases. With no icon, the 48-pixel error icon is used. With
         * overlayError set, the 16-pixel error icon is overlaid on the given icon. Otherwise the
         * given icon is shown as it is. The shorter constructors pass a null icon or overlayError
         * true.
         */
        public ErrorGlassDialog(RootPaneContainer rootPane, String title, ImageIcon icon, boolean overlayError) {
            super(rootPane, 480, 170, true, true, false);
            this.setModal(true);

            if (icon == null) {
                util.initUI(ImageLoader.getImageIcon("images/48/general/error.png"));
            } else {
                if (overlayError) {
                    util.initUI(ImageLoader.getOverlayedIcon(icon, ImageLoader.getImageIcon("images/16/general/error.png")));
                } else {
                    util.initUI(icon);
                }

            }

            // This runs after initUI, so the panel already holds the full layout.
            this.getContentPane().add(util.main);

            util.bmore.addActionListener(this);
            util.bclose.addActionListener(this);

            this.setTitle(title);
        }

        public void showDialog() {
            this.setVisible(true);
        }

        protected void okPressed() {
            this.setVisible(false);
        }

        protected void morePressed() {
            util.flipMoreOn();
            // Grows the dialog so the details area, shown by flipMoreOn, has room.
            this.setHeight(300);
        }

        public void actionPerformed(ActionEvent e) {
            // Events are told apart by comparing the source with the two buttons by identity.
            if (e.getSource() == util.bclose) {
                okPressed();
            } else if (e.getSource() == util.bmore) {
                morePressed();
            }
        }

        public void keyTyped(KeyEvent e) {
        }

        public void keyPressed(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
            // Enter and Escape both just hide the dialog.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                okPressed();
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                okPressed();
            }
        }

        public void setText(String heading, String message, String moreInfoText) {
            // Safe to call any time after construction, because the constructor has already run
            // initUI.
            util.setText(heading, message, moreInfoText);
        }
    }

    //////////////////////
    // Normal dialog
    public static class ErrorDialog extends JDialog implements ActionListener {

        ErrorDialogs util = new ErrorDialogs();

        public ErrorDialog(RootPaneContainer rootPane, String title) {
            this(rootPane, title, null);
        }

        public ErrorDialog(RootPaneContainer rootPane, String title, ImageIcon icon) {
            // Created with no owner frame. Placement comes only from setLocationRelativeTo on the
            // root pane's content pane.
            super((Frame) null);

            // The window decoration height is added, so the content area itself is about 120
            // pixels tall.
            this.setSize(480, 120 + SimpleHelpLiquidLnfFrame.EMPTY_WINDOW_DECORATIONS_HEIGHT);
            this.setModal(true);
            this.setLocationRelativeTo(rootPane.getContentPane());

            if (icon == null) {
                util.initUI(ImageLoader.getImageIcon("images/48/general/error.png"));
            } else {
                // Unlike the glass dialog, a given icon always gets the error overlay.
                util.initUI(ImageLoader.getOverlayedIcon(icon, ImageLoader.getImageIcon("images/16/general/error.png")));

            }
            this.getContentPane().add(util.main);
            // The small error icon is also set as the window icon.
            SafeDialogIcon.setDialogIcon(this, ImageLoader.getImageIcon("images/16/general/error.png"));

            util.bmore.addActionListener(this);
            util.bclose.addActionListener(this);

            this.setTitle(title);
        }

        public void showDialog() {
            this.setVisible(true);
        }

        public void setText(String heading, String message, String moreInfoText) {
            util.setText(heading, message, moreInfoText);
        }

        protected void okPressed() {
            this.setVisible(false);
        }

        protected void morePressed() {
            util.flipMoreOn();
            // Keeps the current width and changes only the height.
            this.setSize(this.getSize().width, 300);
        }

        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == util.bclose) {
                okPressed();
            } else if (e.getSource() == util.bmore) {
                morePressed();
            }
        }

        public void keyTyped(KeyEvent e) {
        }

        public void keyPressed(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                okPressed();
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                okPressed();
            }
        }
    }

    /**
     * One-way: nothing in this class hides the details again or brings the button back.
     */
    protected void flipMoreOn() {
        moreInfo.getComponent().setVisible(true);
        paddy.setVisible(false);
        bmore.setVisible(false);
    }

    protected Insets getFieldInsets() {
        return new Insets(5, 10, 5, 10);
    }

    /**
     * Must run once before setText or flipMoreOn, since those use the widgets created here.
     */
    private void initUI(Icon icon) {
        main.setLayout(new BorderLayout());

        descriptionLabel = new JWrapLabel();
        titleLabel = new JWrapLabel();
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        // The details area starts hidden and read-only with no border, and appears only through
        // flipMoreOn.
        moreInfo = new TextAreaField(null, null);

        paddy = new JPanel();

        GbPanel mainContent = new GbPanel(getFieldInsets());
        mainContent.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        mainContent.add(titleLabel, 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        mainContent.add(descriptionLabel, 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);

        mainContent.add(moreInfo.getComponent(), 0, 2, 1, 1, 1, 100, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10));
        mainContent.add(paddy, 0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

        moreInfo.getTextArea().setBorder(null);
        moreInfo.getComponent().setVisible(false);
        moreInfo.getTextArea().setEditable(false);

        main.add("Center", mainContent);

        // With a null icon, the left side of the dialog stays empty.
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));
            iconLabel.setVerticalAlignment(SwingConstants.TOP);
            main.add("West", iconLabel);
        }

        main.add("South", initButtonsPanel());

    }

    /**
     * A null argument hides its widget. A widget hidden by an earlier null call is not shown again
     * here.
     */
    public void setText(String heading, String message, String moreInfoText) {
        if (heading == null) {
            titleLabel.setVisible(false);
        } else {
            // The html wrapper makes the label render the text as HTML, so markup characters in
            // heading or message are interpreted.
            titleLabel.setText("<html>" + heading + "</html>");
        }

        if (message == null) {
            descriptionLabel.setVisible(false);
        } else {
            descriptionLabel.setText("<html>" + message + "</html>");
        }

        if (moreInfoText == null) {
            // With no details text, the More Details button is hidden, so the dialog cannot be
            // expanded.
            bmore.setVisible(false);
        } else {
            moreInfo.setDefaultValue(moreInfoText);
        }
    }

    private JPanel initButtonsPanel() {
        bclose = new JButton(Language.get("CLOSE"));
        bmore = new JButton(Language.get("MORE_DETAILS"));

        // Only Close gets the blue style, which marks it as the main action.
        SHButtonUI.makeButtonBlue(bclose);

        GbPanel buttons = new GbPanel(new Insets(10, 10, 10, 10));

        // More Details is anchored left and Close right in the same row.
        buttons.add(bmore, 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        buttons.add(bclose, 1, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);

        // Both buttons get the width of the wider label.
        SwingUtil.setSizesToWidest(new JComponent[]{bmore, bclose});

        return buttons;
    }

    public static void main(String[] args) throws IOException {
        // Translations must be loaded before the dialog reads button and message texts.
        Language.loadTranslations();

        JFrame frame = new SimpleHelpLiquidLnfFrame();
        frame.setSize(550, 330);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);

        ErrorGlassDialog ui = new ErrorGlassDialog(frame, "TITLE", ImageLoader.getImageIcon("images/48/general/padlock.png"));

        // Uses the current stack trace as sample details text, so More Details has something to
        // reveal.
        ui.setText(Language.get("SAVE_TO_CSV_ERROR"),
                Language.get("SAVE_TO_CSV_ERROR_DESC"),
                StackTracer.getStacktrace());
        ui.setVisible(true);
    }

}
