package com.syrorio.shelp.customer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.customer.details.DetailsListener;
import com.syrorio.shelp.customer.details.DetailsPanelGlassDialog;
import com.syrorio.shelp.customer.disclaimer.DisclaimerListener;
import com.syrorio.shelp.customer.disclaimer.DisclaimerPanelGlassDialog;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.TextField;
import utils.swing.glassdialog.GlassDialog;

/**
 * The customer's disclaimer and details dialogs, shown modal over a window (headless: an internal
 * frame), hand the customer's answer to their listener.
 */
public class CustomerDialogsTest implements DisclaimerListener, DetailsListener {

    private final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();

    public void disclaimerAccepted() { answers.add("accepted"); }

    public void disclaimerRejected() { answers.add("rejected"); }

    public void detailsAccepted(ResultPair[] results, String queuePassword) {
        List<String> got = new ArrayList<String>();
        for (ResultPair p : results)
            got.add(p.getKey() + "=" + p.getValue());
        got.add("password=" + queuePassword);
        answers.add(got);
    }

    public void detailsRejected() { answers.add("details rejected"); }

    private static JInternalFrame window() {
        JInternalFrame frame = new JInternalFrame();
        frame.setSize(640, 480);
        frame.getRootPane().setSize(640, 480);
        return frame;
    }

    /** Opens the dialog on its own thread (it blocks while shown) and waits until it shows. */
    private static Container open(Runnable dialog) throws Exception {
        GlassDialog.clearAllGlassDialogs();
        new Thread(dialog).start();
        for (int i = 0; i < 100 && GlassDialog.currentlyShowingGlassDialog == null; i++)
            Thread.sleep(50);
        return GlassDialog.currentlyShowingGlassDialog.getContentPane();
    }

    private static <T extends Component> List<T> find(Container c, Class<T> type, List<T> out) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                out.add(type.cast(child));
            if (child instanceof Container)
                find((Container) child, type, out);
        }
        return out;
    }

    private static void click(Container c, String text) throws Exception {
        for (final AbstractButton b : find(c, AbstractButton.class, new ArrayList<AbstractButton>()))
            if (text.equals(b.getText())) {
                SwingUtilities.invokeAndWait(b::doClick);
                return;
            }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void disclaimerAnswersReachTheListener() throws Exception {
        final JInternalFrame frame = window();
        Container shown = open(() -> new DisclaimerPanelGlassDialog(Language.DEFLANG, frame,
                this, "Terms of the support session.", new JPanel()));
        assertEquals("Terms of the support session.",
                find(shown, JTextComponent.class, new ArrayList<JTextComponent>()).get(0).getText());
        click(shown, Language.get("ACCEPT"));
        assertEquals("accepted", answers.poll(5, TimeUnit.SECONDS));

        shown = open(() -> new DisclaimerPanelGlassDialog(Language.DEFLANG, frame, this, "Terms", null));
        click(shown, Language.get("DECLINE"));
        assertEquals("rejected", answers.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void detailsFormHandsFieldsAndQueuePassword() throws Exception {
        final JInternalFrame frame = window();
        final CUIField[] fields = { new TextField("Name", null) };
        final ConnectionSettings settings = new ConnectionSettings(null);
        settings.queuePassword = "queue-pw";
        Container shown = open(() -> new DetailsPanelGlassDialog(Language.DEFLANG, frame, this,
                fields, true, settings));
        final List<JTextComponent> texts = find(shown, JTextComponent.class, new ArrayList<JTextComponent>());
        SwingUtilities.invokeAndWait(() -> texts.get(0).setText("Ann"));
        click(shown, Language.get("SUBMIT_SECURE"));
        assertArrayEquals(new Object[] { "Name=Ann", "password=queue-pw" },
                ((List<?>) answers.poll(5, TimeUnit.SECONDS)).toArray());
    }

    /** A field's configured default stays when the customer's details hold no value for it. */
    @Test
    public void detailsFieldKeepsItsConfiguredDefault() throws Exception {
        final TextField company = new TextField("Company", null);
        company.setDefaultValue("Acme");
        final JInternalFrame frame = window();
        Container shown = open(() -> new DetailsPanelGlassDialog(Language.DEFLANG, frame, this,
                new CUIField[] { company }, false, new ConnectionSettings(null)));
        click(shown, Language.get("SUBMIT_SECURE"));
        assertEquals("Company=Acme", ((List<?>) answers.poll(5, TimeUnit.SECONDS)).get(0));
    }
}
