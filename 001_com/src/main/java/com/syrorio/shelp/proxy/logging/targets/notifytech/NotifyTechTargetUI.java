/*
 * Edits the settings of a NotifyTechTarget through Swing controls: a recipient summary with a pick
 * button, title and message fields, and a panel that inserts event variables into those fields.
 * initWithTarget copies recipients and text from a target into this editor, and populateTarget
 * writes them back. The recipient fields are filled from the target and later replaced by the
 * picker dialog. setEventsToTarget sets the located-alert flag that initWithTarget reads when it
 * chooses default wording, so it must run first for alert defaults to apply. The labels and the
 * variable panel are created in initUI, so the other methods that touch them need initUI to have
 * run.
 */
package com.syrorio.shelp.proxy.logging.targets.notifytech;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.logging.alerts.LocatedAlertLogEvent;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.utils.TechGroupSummaryLabel;
import com.syrorio.shelp.tech.utils.TechnicianPicker;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.AbstractTargetUI;
import utils.loggingframework.targets.VariableUtil;
import utils.swing.SwingUtil;
import utils.swing.layout.GbPanel;

public class NotifyTechTargetUI extends AbstractTargetUI {

    private GbPanel rootComponent = new GbPanel(new Insets(3, 3, 3, 3));
    private JLabel notifyLabel;
    private JButton pickNotificationButton;
    private TechGroupSummaryLabel selectedTechsAndGroupsLabel;

    private JTextField title = new JTextField();
    private JTextField message = new JTextField();

    /**
     * Recipient state shared by initWithTarget, showPickerDialog, populateTarget and
     * updateSummaryLabel; the arrays may be null, which updateSummaryLabel checks for.
     */
    private boolean notifyAll;
    private int[] techIDs;
    private int[] groupIDs;
    private String[] techNames;
    private String[] groupNames;

    private VariablePanel variablePanel;

    /**
     * Written by setEventsToTarget and read only by initWithTarget to choose alert or plain event
     * default text.
     */
    private boolean isHandlingLocatedAlertEvents = false;

    public JComponent getRootComponent() {
        return rootComponent;
    }

    public void populateTarget(AbstractTarget target) {
        NotifyTechTarget ntt = (NotifyTechTarget) target;
        // The arrays are handed over as held here; this code makes no copy of them.
        ntt.setNotify(notifyAll, techIDs, groupIDs, techNames, groupNames);
        ntt.setTitle(title.getText());
        ntt.setMessage(message.getText());
    }

    @Override
    public void setEventsToTarget(LogEvent[] events) {
        // Arrays.equals compares element by element, so an equal event list, or null when the
        // events are already null, returns early and keeps the current flag and variables.
        if( Arrays.equals(events, this.events) )
            return;

        super.setEventsToTarget(events);

        // With null events the flag keeps its previous value rather than being cleared.
        if (events != null) {
            isHandlingLocatedAlertEvents = false;
            for (LogEvent e : events) {
                if (e instanceof LocatedAlertLogEvent) {
                    isHandlingLocatedAlertEvents = true;
                    break;
                }
            }
        }

        LogEvent.LogEventVariable[] commonVariables = VariableUtil.getCommonVariables(events);
        // The variable list is replaced on every change of events, and the combo box selects the
        // first common variable if there is one.
        variablePanel.setVariables(commonVariables);
    }

    public void setEnabled(boolean enabled) {
        rootComponent.setEnabled(enabled);

        notifyLabel.setEnabled(enabled);
        selectedTechsAndGroupsLabel.setEnabled(enabled);
    }

    /**
     * Calls notifyComplete every time, with no check of its own; it runs after each recipient pick
     * and each variable insertion.
     */
    public void notifyIfComplete() {
        notifyComplete();
    }

    public void initWithTarget(AbstractTarget target) {
        // Any other target type is ignored, which leaves the current field values unchanged.
        if (!(target instanceof NotifyTechTarget)) return;

        NotifyTechTarget ntt = (NotifyTechTarget) target;

        notifyAll = ntt.notifyAllTechs();
        groupIDs = ntt.notifyGroups();
        techIDs = ntt.notifyTechs();
        groupNames = ntt.getGroupNames();
        techNames = ntt.getTechNames();

        if (ntt.getTitle() != null)
            title.setText(ntt.getTitle());
        else {
            if (isHandlingLocatedAlertEvents)
                title.setText(Language.get("NOTIFY_ALERT_TITLE"));
            else title.setText(Language.get("NOTIFY_EVENT_TITLE"));
        }

        if (ntt.getMessage() != null)
            message.setText(ntt.getMessage());
        else {
            // The placeholders use the same ${name} form that VariablePanel inserts, so the
            // default message refers to event variables.
            if (isHandlingLocatedAlertEvents)
                message.setText(Language.get("NOTIFY_ALERT_MSG"
                    , new Object[]{"${alertName}", "${machineName}", "${isTrigger}"}));
            else message.setText("");
        }

        updateSummaryLabel();
    }

    private void updateSummaryLabel() {
        // notifyAll on its own counts as a recipient even when both name arrays are null or empty;
        // with no recipients the label is shown as HTML with a grey "none" suffix.
        if (notifyAll ||
            (groupNames != null && groupNames.length > 0) ||
            (techNames != null && techNames.length > 0)) {
            notifyLabel.setText(Language.get("NOTIFY_TECH_LABEL"));
        } else {
            notifyLabel.setText(new StringBuilder("<html>")
                .append(Language.get("NOTIFY_TECH_LABEL"))
                .append(" <font color=")
                .append("#626262")
                .append(">")
                .append(Language.get("NOTIFY_TECH_NONE"))
                .toString());
        }

        if (notifyAll)
            selectedTechsAndGroupsLabel.setPickedNotifyAll();
        else selectedTechsAndGroupsLabel.setPickedTechsAndGroups(groupNames, techNames);
    }

    protected void showPickerDialog() {
        TechnicianPicker dialog;

        // In notify-all mode the picker opens in its all-technicians form; otherwise it is
        // preselected with the current technician and group IDs.
        if (notifyAll)
            dialog = new TechnicianPicker(SwingUtil.getRootPaneContainer(rootComponent), TechClient.LAST_INSTANCE, true);
        else dialog = new TechnicianPicker(SwingUtil.getRootPaneContainer(rootComponent), TechClient.LAST_INSTANCE, techIDs, groupIDs);

        dialog.showDialog();

        // All five recipient fields are read back from the dialog after showDialog returns, then
        // the summary is redrawn and completion is reported.
        notifyAll = dialog.notifyAllTechnicians();
        groupIDs = dialog.getChosenGroups();
        techIDs = dialog.getChosenTechnicians();
        groupNames = dialog.getGroupNames();
        techNames = dialog.getTechNames();

        updateSummaryLabel();
        notifyIfComplete();
    }

    @Override
    protected void initUI() {
        rootComponent.setBackground(style.getInnerBorderColor());
        selectedTechsAndGroupsLabel = new TechGroupSummaryLabel(false);
        selectedTechsAndGroupsLabel.setBackground(style.getInnerBorderColor());
        notifyLabel = new JLabel(Language.get("NOTIFY_TECH_LABEL"));
        pickNotificationButton = new JButton(Language.get("NOTIFY_TECH_PICK_BUTTON"));

        GbPanel notifyPanel = new GbPanel(new Insets(0, 0, 3, 0));
        notifyPanel.setBackground(style.getInnerBorderColor());
        notifyPanel.add(notifyLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(8, 0, 0, 3));
        notifyPanel.add(selectedTechsAndGroupsLabel.getRootComponent(), 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
        notifyPanel.add(pickNotificationButton, 2, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 3, 0, 0));

        // The anonymous subclass ties each variable insertion into title or message to
        // notifyIfComplete.
        variablePanel = new VariablePanel(new JTextComponent[]{title, message}) {
            @Override
            protected void notifyChange() {
                notifyIfComplete();
            }
        };

        GbPanel messagePanel = new GbPanel(new Insets(3, 3, 3, 3));
        messagePanel.setBackground(style.getInnerBorderColor());
        messagePanel.add(new JLabel(Language.get("NOTIFY_TECH_TITLE")), 0, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 0, 3, 3));
        messagePanel.add(title, 1, 0, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 0));
        messagePanel.add(new JLabel(Language.get("NOTIFY_TECH_MESSAGE")), 0, 1, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 0, 3, 3));
        messagePanel.add(message, 1, 1, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 0));
        messagePanel.add(variablePanel.rootComponent, 1, 2, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 0));

        variablePanel.rootComponent.setBackground(style.getInnerBorderColor());

        // Y counts up so the notify panel, the message panel and the filler are stacked in rows 0,
        // 1 and 2.
        int Y = 0;
        rootComponent.add(notifyPanel, 0, Y++, 1, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
        rootComponent.add(messagePanel, 0, Y++, 1, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
        JPanel paddy = new JPanel();
        paddy.setBackground(style.getInnerBorderColor());

        // The filler's weighty of 1000 takes the spare vertical space, which keeps the two panels
        // above packed at the top.
        rootComponent.add(paddy, 0, Y++, 1, 1, 1, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);


        pickNotificationButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showPickerDialog();
            }
        });
    }
}
