/*
 * A Swing editor for an email log target, with a recipient field and subject/body templates kept
 * per event type. Templates live in eventTemplates, filled lazily by getTemplateForEvent from a
 * cloned repository copy or a new blank one. Key releases in the subject or body write the text
 * straight back to the template of the event chosen in eventsBox. setEventsToTarget fills the
 * event combo and works out which address variables every event shares. initWithTarget loads
 * addresses and templates from an EmailTarget, and populateTarget writes them back.
 */
package utils.loggingframework.targets.email;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import utils.loggingframework.events.EventRepository;
import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.AbstractTargetUI;
import utils.swing.JComboBoxFixer;
import utils.swing.SwingUtil;
import utils.swing.components.SHComboBox;
import utils.swing.layout.GbPanel;

public class EmailTargetUI extends AbstractTargetUI implements ActionListener, FocusListener {

    private GbPanel rootComponent = new GbPanel(new Insets(3,3,3,3));

    private JLabel toAddressLabel = new JLabel();
    private JTextField toAddressField = new JTextField();
    
    private JLabel subjectLabel = new JLabel();
    private JLabel eventLabel = new JLabel();
    private JLabel variablesLabel = new JLabel();
    private JComboBox eventsBox = new SHComboBox();
    private JComboBox variablesBox = new SHComboBox();
    private JTextField subject = new JTextField();
    private JTextArea content = new JTextArea();
    private JButton insertButton = new JButton();
    private JButton addButton = new JButton();
    

    /**
     * Cache of templates being edited, at most one found per event type by getTemplateForEvent;
     * entries are dropped only when initWithTarget clears the list.
     */
    private ArrayList<EventEmailTemplate> eventTemplates = new ArrayList<EventEmailTemplate>();
    
    /**
     * Returns the cached template whose event type matches; otherwise takes the repository's saved
     * template or a new empty one and caches it. Two events with the same event type therefore
     * edit the same template object.
     */
    private EventEmailTemplate getTemplateForEvent(LogEvent event) {
        
        for (int i=0; i<eventTemplates.size(); i++) {
            EventEmailTemplate template = eventTemplates.get(i);
            if (template.isForEvent(event))
                return template;
        }
        
        // Locate template that was saved, or create new one
        EventEmailTemplate template = EventRepository.INSTANCE.getEmailTemplate(event);
        if (template == null)
            template = new EventEmailTemplate(event);
        else
            template = (EventEmailTemplate)template.clone();
        
        eventTemplates.add(template);
        return template;        
    }
    
    
    /**
     * Copies both text fields into the template of the selected event, so the template always
     * holds what is on screen.
     */
    private void saveTemplateChange() {

        // Get the selected event
        LogEvent selectedEvent = (LogEvent)eventsBox.getSelectedItem();
        
        // Save any changes
        EventEmailTemplate templateForEvent = getTemplateForEvent(selectedEvent);
        templateForEvent.setContent(subject.getText(), content.getText());
        
        notifyChanged();
    }
    
    /**
     * Fires after every key release in subject or content; setText and insert produce no key
     * events, so code that edits these fields must call saveTemplateChange itself.
     */
    protected KeyListener saveListener = new KeyAdapter() {
        public void keyReleased(KeyEvent e) {
            saveTemplateChange();
        }
    };

    @Override
    public void populateTarget(AbstractTarget target) {
        if (target instanceof EmailTarget) {
            EmailTarget et = (EmailTarget)target;
            
            String addresses = this.toAddressField.getText();
            // The whole string is trimmed, and spaces around each comma are dropped when splitting.
            et.toEmailAddresses = addresses.trim().split("\\s*,\\s*");
            et.storedEmailTemplates = new EventEmailTemplate[eventTemplates.size()];
            eventTemplates.toArray(et.storedEmailTemplates);
        }
    }


    /**
     * Keys of the address variables that every current event supports; set by setEventsToTarget
     * and read when the "+" menu is built.
     */
    private String[] emailAddressKeys;
    public void setEventsToTarget(LogEvent[] events) {
        // If the events are element-wise equal to the current ones, nothing is rebuilt, so the
        // current selection and the fields are kept.
        if (Arrays.equals(events, this.events))
            return;

        super.setEventsToTarget(events);

        if (events != null) {
            eventsBox.setModel(new DefaultComboBoxModel(events));
            if (events.length > 0)
                eventsBox.setSelectedIndex(0);

            // With zero or one event there is nothing to choose, so the combo and its label are
            // hidden.
            eventsBox.setVisible(events.length > 1);
            eventLabel.setVisible(events.length > 1);
        }
        emailAddressKeys = getEmailAddressesCommonToAllEvents(events);
        // The "+" button is only usable when at least one address variable is common to all
        // events.
        if (emailAddressKeys == null || emailAddressKeys.length == 0) {
            addButton.setEnabled(false);
        } else {
            addButton.setEnabled(true);
        }
        // Make sure templates are present for all events
        if (events != null) {
            for (int i=0; i<events.length; i++) {
                getTemplateForEvent(events[i]);
            }
        }
    }

    
    public JComponent getRootComponent() {
        return rootComponent;
    }

    public void setEnabled(boolean enabled) {
        this.toAddressField.setEnabled(enabled);
    }
    
    public void notifyIfComplete() {
        String addr = this.toAddressField.getText();
        if (addr.length() > 0 && (addr.indexOf('@')>0 || addr.indexOf('$') >=0)) {
            notifyComplete();
        } else {
            notifyIncomplete();
        }
    }

    

    protected void initUI() {

        // Text comes from the inherited bundle, and colours from the inherited style.
        rootComponent.setBackground(style.getInnerBorderColor());
        this.toAddressLabel.setText(bundle.getString("TARGET_UI_EMAIL_TOADDRESS"));
        this.subjectLabel.setText(bundle.getString("TARGET_UI_EMAIL_SUBJECT"));
        this.eventLabel.setText(bundle.getString("TARGET_UI_EMAIL_EVENTS"));
        this.variablesLabel.setText(bundle.getString("TARGET_UI_EMAIL_VARIABLES"));
        this.insertButton.setText(bundle.getString("TARGET_UI_EMAIL_INSERT"));
     
        this.addButton.setText("+");
        
        // Row 0 holds the label, the address field and the "+" button; row 1 holds the template
        // panel, whose large weight gives it nearly all extra vertical space.
        rootComponent.add(toAddressLabel, 0,0,1,1 ,0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
        rootComponent.add(toAddressField, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3,3,0,0));
        rootComponent.add(this.addButton, 2, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3,0,0,3));

        GbPanel configureTemplatesPanel = new GbPanel();
        configureTemplatesPanel.setBackground( style.getInnerBorderColor());
        configureTemplatesPanel.setBorder( BorderFactory.createMatteBorder(1, 0, 0, 0, style.getBorderColor()));
        
        
        // Both size hints are raised to at least 150 pixels so the layout cannot squeeze the body
        // area below that height.
        JScrollPane sp = new JScrollPane(this.content) {
           public Dimension getPreferredSize() {
               Dimension dim = super.getPreferredSize();
               if (dim.height < 150)
                   dim.height = 150;
               return dim;
           }
           public Dimension getMinimumSize() {
               Dimension dim = super.getMinimumSize();
               if (dim.height < 150)
                   dim.height = 150;
               return dim;
           }
        };
        SwingUtil.setHeight(sp, 150);
        
        
        this.content.setBackground(Color.WHITE);
        sp.setBackground(Color.WHITE);
        
        GbPanel variablesPanel = new GbPanel(new Insets(3,3,3,3));
        variablesPanel.setBackground(style.getInnerBorderColor());
        
        variablesPanel.add(variablesLabel, 0,0,1,1,1,1,GridBagConstraints.EAST, GridBagConstraints.NONE);
        variablesPanel.add(variablesBox, 1,0,1,1,1,1,GridBagConstraints.WEST, GridBagConstraints.NONE);
        variablesPanel.add(insertButton, 2,0,1,1,0,1,GridBagConstraints.WEST, GridBagConstraints.NONE);
        
        configureTemplatesPanel.add(eventLabel, 0, 0,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE, new Insets(3,0,3,3));
        configureTemplatesPanel.add(eventsBox, 1,0,1,1,100,1,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(3,3,3,0));
        configureTemplatesPanel.add(subjectLabel, 0,1,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE, new Insets(3,0,3,3));
        configureTemplatesPanel.add(subject,1,1,1,1,100,1,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(3,3,3,0));
        configureTemplatesPanel.add(sp, 0,2,2,1,1,100,GridBagConstraints.WEST,GridBagConstraints.BOTH);
        configureTemplatesPanel.add(variablesPanel, 0,3,2,1,100,1,GridBagConstraints.EAST,GridBagConstraints.NONE);
        rootComponent.add(configureTemplatesPanel, 0,1,3,1,1,1000,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(3,3,3,3));
        
        // Add listeners so we can notify listeners when anything changes.
        toAddressField.addKeyListener(changedAllListener);
    
        SwingUtil.setWidth(toAddressField, 300);
        SwingUtil.setWidth(subject, 400);
        eventsBox.addActionListener(this);
        insertButton.addActionListener(this);
        this.addButton.addActionListener(this);
        // Focus on subject or content enables the insert controls, and focusLost tracks which one
        // the inserted variable goes to.
        content.addFocusListener(this);
        subject.addFocusListener(this);
        subject.addKeyListener(saveListener);
        content.addKeyListener(saveListener);

        // Variable insertion stays disabled until subject or content first gets focus.
        variablesBox.setEnabled(false);
        insertButton.setEnabled(false);
        
        // make addButton same height as toAddress textfield
        SwingUtil.setHeight(this.addButton, this.toAddressField.getPreferredSize().height);
        this.addButton.putClientProperty("segmented", "right");
    }
    
    
    /**
     * Handles three sources: a change of event reloads the fields, insert adds a variable at the
     * caret, and "+" opens the address-variable menu.
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == eventsBox) {
            LogEvent selectedEvent = (LogEvent)eventsBox.getSelectedItem();
            loadSelectedEvent(selectedEvent);
        } else if (event.getSource() == insertButton) {
            // The variable is wrapped as a ${name} reference.
            String selectedVariable = "${"+variablesBox.getSelectedItem()+"}";
            if (contentWasLastFocused) {
                content.insert(selectedVariable, content.getCaretPosition());
                content.requestFocusInWindow();
            } else {
                // Splices into the subject at the caret. Subject "Alert" with caret 5 and variable
                // "host" becomes "Alert${host}", caret 12.
                int pos = subject.getCaretPosition();
                subject.setText( subject.getText().substring(0, pos) + selectedVariable + subject.getText().substring(pos));
                subject.setCaretPosition(pos+selectedVariable.length());
            }
            // The inserted text came from code rather than keystrokes, so the template is saved
            // explicitly.
            saveTemplateChange();
        } else if (event.getSource() == this.addButton) {
            JPopupMenu menu = getAddEmailAddressMenu();
            // The menu is opened just below the button, offset by the button's bounds.
            Rectangle bounds = addButton.getBounds();
            menu.show(addButton, -1, bounds.y+bounds.height);
        }
    }
    
    
    /**
     * Fills subject, body and the variable list from the event's template, or clears all three for
     * a null event.
     */
    private void loadSelectedEvent(LogEvent selectedEvent) {
        System.out.println("Loading "+selectedEvent);
        if (selectedEvent != null) {
            EventEmailTemplate templateForEvent = getTemplateForEvent(selectedEvent);

            subject.setText(templateForEvent.getSubject());
            content.setText(templateForEvent.getBody());

            variablesBox.setModel(new DefaultComboBoxModel(selectedEvent.getVariables()));
        } else {
            subject.setText("");
            content.setText("");
            variablesBox.setModel(new DefaultComboBoxModel());
        }
    }

    
    /**
     * Rebuilt on each click, with one item per shared address key; relies on emailAddressKeys
     * having been set by setEventsToTarget.
     */
    private JPopupMenu getAddEmailAddressMenu() {
    
        final JPopupMenu emailAddressMenu = new JPopupMenu();
        JComboBoxFixer.fix(emailAddressMenu);
        
        for (int i=0; i<emailAddressKeys.length; i++) {
            JMenuItem item = new JMenuItem(new InsertEmailAddressAction(emailAddressKeys[i]));
            emailAddressMenu.add(item);
        }
        
        return emailAddressMenu;
        
    }
    

    /**
     * Menu action that adds its key to the recipients as a ${key} variable.
     */
    class InsertEmailAddressAction extends AbstractAction {

        private String key;
        
        public InsertEmailAddressAction(String key) {
            super(key);
            this.key = key;
        }
        public void actionPerformed(ActionEvent e) {
            boolean existingAddress = toAddressField.getText().trim().length() > 0;
            if (existingAddress)
                toAddressField.setText(toAddressField.getText() + ", " + "${"+key+"}");
            else
                toAddressField.setText("${"+key+"}");
            // setText produces no key events, so completeness is checked here directly.
            notifyIfComplete();
        }

    };
    
    
    /**
     * Starts true so inserts go to the body until the subject has been used.
     */
    boolean contentWasLastFocused = true;
    public void focusGained(FocusEvent e) {
        // Once enabled, the insert controls are never disabled again.
        variablesBox.setEnabled(true);
        insertButton.setEnabled(true);

    }

    /**
     * Clicking the insert button takes focus from the text component first, so the last focus loss
     * shows which field the user was in.
     */
    public void focusLost(FocusEvent e) {
        if (e.getSource() == content)
            contentWasLastFocused = true;
        else
            contentWasLastFocused = false;
    }
    

    /**
     * Rebuilds the fields from the target, joining addresses with ", " to mirror the split in
     * populateTarget.
     */
    public void initWithTarget(AbstractTarget target) {
        
        if (!(target instanceof EmailTarget))
            return;
        
        EmailTarget et = (EmailTarget)target;
        
        StringBuffer toAddresses = new StringBuffer();
        if (et != null && et.toEmailAddresses != null) {
            for (int i=0; i<et.toEmailAddresses.length; i++) {
                if (i>0)
                    toAddresses.append(", ");
                toAddresses.append(et.toEmailAddresses[i]);
            }
        }
        this.toAddressField.setText(toAddresses.toString());
        
        // The cache now holds the target's own template objects, so later edits change those
        // objects; events with no stored template get a fresh one on next lookup.
        eventTemplates.clear();
        EventEmailTemplate[] targetsTemplates = et.storedEmailTemplates;
        if (targetsTemplates != null)
            for (int i=0; i<targetsTemplates.length; i++) {
                eventTemplates.add(targetsTemplates[i]);
            }
        LogEvent selectedEvent = (LogEvent)eventsBox.getSelectedItem();
        loadSelectedEvent(selectedEvent);
    }
    
    
    /**
     * Returns the address keys present in every event, in the first event's order, or an empty
     * array when there are no events or any event has no address map. Example: {owner, admin} and
     * {admin, user} give {admin}.
     */
    public static String[] getEmailAddressesCommonToAllEvents(LogEvent[] events) {
        ArrayList list = new ArrayList();
        if (events == null || events.length == 0)
            return new String[0];
        
        // Get the content of the first set of addresses
        EmailAddressMap possibleEmailAddressesInEvent = events[0].getPossibleEmailAddressesInEvent();
        if (possibleEmailAddressesInEvent == null)
            return new String[0];
        String[] firstEventKeys = possibleEmailAddressesInEvent.getAllEmailKeys();
        Collections.addAll(list, firstEventKeys);
        
        // get intersection
        for (int i=1; i<events.length && list.size() != 0; i++) {
            EmailAddressMap addressMap = events[i].getPossibleEmailAddressesInEvent();
            if (addressMap == null)
                return new String[0];
            String[] nextEventKeys = addressMap.getAllEmailKeys();
            List nextEventKeysList = Arrays.asList(nextEventKeys);
            // Removing from the end keeps the indices of the entries not yet checked valid.
            for (int j=list.size()-1; j>=0; j--) {
                if (!nextEventKeysList.contains(list.get(j)))
                    list.remove(j);
            }
        }
        
        // return the intersection of them all
        String[] result = new String[list.size()];
        list.toArray(result);
        return result;
        
    }
    
}
