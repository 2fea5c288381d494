/*
 * A Swing editor for the DoNothing target, which has nothing to edit. It shows an empty panel and
 * ignores resources, enabling, sample events and target population. Its only state is the list of
 * registered listeners.
 */
package utils.loggingframework.targets.donothing;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JPanel;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.TargetUI;
import utils.loggingframework.targets.TargetUIListener;
import utils.swing.SwingStyleInterface;

public class DoNothingUI implements TargetUI {

    private JPanel root = new JPanel();
    private ArrayList<TargetUIListener> listeners = new ArrayList<TargetUIListener>();


    public DoNothingUI() {
    }


    @Override
    public void populateTarget(AbstractTarget target) {
    }


    @Override
    public JComponent getRootComponent() {
        return root;
    }


    @Override
    public void setResources(ResourceBundle bundle, SwingStyleInterface style) {
    }


    @Override
    public void setEnabled(boolean enabled) {
    }


    @Override
    public void addTargetUIListener(TargetUIListener listener) {
        listeners.add(listener);
    }


    @Override
    public void notifyIfComplete() {
        // With no fields to fill in, the form counts as complete whenever it is asked. Each
        // listener, in the order it was added, is told both that the form is complete and that the
        // target changed.
        for (TargetUIListener listener : listeners) {
            listener.targetUIComplete();
            listener.targetChanged();
        }
    }


    @Override
    public void setEventsToTarget(LogEvent[] events) {
    }


    @Override
    public void initWithTarget(AbstractTarget target) {
    }


}
