/*
 * Shows a DetailsPanel inside a modal glass dialog laid over a root pane, prefilled with the
 * customer details and queue password from the ConnectionSettings. Width and height come from
 * fixed targets or from the details_width and details_height launch properties, are always capped
 * just inside the root pane, and are recomputed whenever that root pane is resized. The dialog is
 * the panel's DetailsListener: on accept or reject it hides itself, stops listening for resizes,
 * and forwards the call to the listener it was given.
 */
package com.syrorio.shelp.customer.details;

import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Customer;

import java.awt.BorderLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import jwrapper.jwutils.JWSystem;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.glassdialog.GlassDialog;

public class DetailsPanelGlassDialog extends GlassDialog implements DetailsListener,
        ComponentListener {

    /**
     * This outer listener receives the forwarded accept and reject calls.
     */
    DetailsListener dl;

    JPanel main = new JPanel();

    private DetailsPanel dp;


    /**
     * It pairs keys[i] with values[i] by index, so values must be at least as long as keys; a null
     * customer gives an empty array, and no field gets a default.
     */
    private ResultPair[] getResultPairFrom(Customer customer) {
        if (customer == null)
            return new ResultPair[0];

        ArrayList pairs = new ArrayList();
        String[] keys = customer.getDetailsKeys();
        String[] values = customer.getDetailsValues();

        for (int i = 0; i < keys.length; i++)
            pairs.add(new ResultPair(keys[i], values[i]));

        ResultPair[] res = new ResultPair[pairs.size()];
        pairs.toArray(res);
        return res;
    }


    /**
     * This is a manual preview that loads translations, opens a test frame and shows the dialog
     * with no caller fields and with a password field.
     */
    public static void main(String[] args) throws IOException {
        Language.loadTranslations();
        SimpleHelpLiquidLnfFrame frame = SimpleHelpLiquidLnfFrame.getTestFrame();
        frame.setVisible(true);

        new DetailsPanelGlassDialog(Language.DEFLANG, frame, null, null, true,
                new ConnectionSettings(null));
    }


    public DetailsPanelGlassDialog(ResourceBundle lang, RootPaneContainer frame,
            DetailsListener dl, CUIField[] config, boolean requiresPassword,
            ConnectionSettings settings) {
        // Width is 400 or details_width, capped at the root pane width minus 10, so a 300-pixel
        // root pane with no property gives 290. The height of 50 is only a placeholder until the
        // panel exists.
        super(frame, checkWidth(400,
                frame.getRootPane().getSize().width - 10), 50, true, true, false);

        setModal(true);

        this.dl = dl;

        main.setLayout(new BorderLayout());
        // The listener is registered so that the dialog follows later root pane resizes, and it is
        // removed again in detailsAccepted and detailsRejected.
        frame.getRootPane().addComponentListener(this);

        dp = new DetailsPanel(lang, this, config, requiresPassword,
                getResultPairFrom(settings.getCustomer()), settings.queuePassword);

        // This must come after dp is built, because the height is derived from the panel's
        // preferred size.
        int height = getAdjustedHeight();

        setHeight(height);

        main.add("Center", dp);
        getContentPane().add(main);

        setTitle(lang.getString("INPUT_DETAILS_TITLE"));
        setFocusComponent(dp.getFocusComponent());
        setVisible(true);
    }


    private int getAdjustedHeight() {
        // For example, a 600-pixel root pane and a panel preferring 700 give 740, which is capped
        // to 590; a details_height of 300 would then replace that with 300, still capped at 590.
        int max = src_rootPane.getRootPane().getSize().height - 10;
        int height = dp.getPreferredSize().height + 40;
        if (height > max)
            height = max;

        height = checkHeight(height, src_rootPane.getRootPane().getSize().height - 10);
        return height;
    }


    private static int checkWidth(int desiredWidth, int max) {
        String prop = JWSystem.getAppLaunchProperty("details_width");
        // A missing, empty or unparsable property leaves the caller's width unchanged, and any
        // parse failure is swallowed.
        if (prop != null && prop.length() > 0)
            try {
                desiredWidth = Integer.parseInt(prop);
            } catch (Throwable t) {
            }

        return Math.min(desiredWidth, max);
    }


    private static int checkHeight(int desiredHeight, int max) {
        String prop = JWSystem.getAppLaunchProperty("details_height");
        if (prop != null && prop.length() > 0)
            try {
                desiredHeight = Integer.parseInt(prop);
            } catch (Throwable t) {
            }

        return Math.min(desiredHeight, max);
    }


    /**
     * Hiding and detaching first means the forwarded call runs with the dialog already closed and
     * no longer reacting to resizes.
     */
    public void detailsAccepted(ResultPair[] results, String queuePassword) {
        setVisible(false);
        src_rootPane.getRootPane().removeComponentListener(this);
        dl.detailsAccepted(results, queuePassword);
    }


    public void detailsRejected() {
        setVisible(false);
        src_rootPane.getRootPane().removeComponentListener(this);
        dl.detailsRejected();
    }


    /**
     * The width uses a 20-pixel margin, not the 10 used at construction, and a repaint happens
     * only when the width or height actually changed.
     */
    public void componentResized(ComponentEvent e) {
        int currentWidth = getWidth();
        int newWidth = checkWidth(400, src_rootPane.getRootPane().getSize().width - 20);
        boolean repaint = false;

        if (currentWidth != newWidth) {
            setWidth(newWidth);

            repaint = true;
        }

        int currentHeight = getHeight();
        int newHeight = getAdjustedHeight();

        if (currentHeight != newHeight) {
            setHeight(newHeight);
            repaint = true;
        }

        if (repaint)
            repaint();
    }


    public void componentMoved(ComponentEvent e) {
    }


    public void componentShown(ComponentEvent e) {
    }


    public void componentHidden(ComponentEvent e) {
    }

}
