/*
 * A Swing editor for CommandTarget made of one text area holding the whole command line, a combo
 * of the variables shared by all assigned events, and an insert button. initWithTarget joins the
 * stored tokens into text and quotes those containing a space. populateTarget splits the text back
 * into tokens with a quote-aware regex. Typing in the text area or inserting a variable sends
 * change and completeness notifications to listeners. setResources must come before display,
 * because initUI reads the bundle and style.
 */
package utils.loggingframework.targets.command;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.AbstractTargetUI;
import utils.loggingframework.targets.VariableUtil;
import utils.swing.components.SHComboBox;
import utils.swing.layout.GbPanel;

public class CommandTargetUI extends AbstractTargetUI implements ActionListener {

	private GbPanel rootComponent = new GbPanel(new Insets(3,3,3,3));
	private JTextArea content = new JTextArea();
	private JLabel variablesLabel = new JLabel();
	private JComboBox variablesBox = new SHComboBox();
	private JButton insertButton = new JButton();

	@Override
	public JComponent getRootComponent() {
		return rootComponent;
	}

	@Override
	public void populateTarget(AbstractTarget target) {

		// Targets of other types are ignored with no error.
		if (!(target instanceof CommandTarget)) return;
		String command = content.getText();
		
		String[] tokens = getCommandTokens(command);

		CommandTarget ct = (CommandTarget) target;
		ct.commandToRun = tokens;
	}
	
	
	private static String[] getCommandTokens(String command) {
		ArrayList<String> matchTokens = new ArrayList<String>();
		
		  // There are three alternatives: a run without whitespace or quote characters, a
		  // double-quoted span, or a single-quoted span. Group 1 or 2 holds the inner text, so
		  // notify "disk full" -x gives [notify, disk full, -x]. A quote with no closing partner
		  // matches none of these and is skipped, so a"b gives [a, b].
		  Pattern regex = Pattern.compile("[^\\s\"']+|\"([^\"]*)\"|'([^']*)'");
		  Matcher regexMatcher = regex.matcher(command);
		  while (regexMatcher.find()) {
		    if (regexMatcher.group(1) != null) {
		      // Add double-quoted string without the quotes
		    	matchTokens.add(regexMatcher.group(1));
		    } else if (regexMatcher.group(2) != null) {
		      // Add single-quoted string without the quotes
		    	matchTokens.add(regexMatcher.group(2));
		    } else {
		      // Add unquoted word
		    	matchTokens.add(regexMatcher.group());
		    }
		  }
		
		  return matchTokens.toArray(new String[0]);
	}

	@Override
	public void setEnabled(boolean enabled) {
		content.setEnabled(enabled);
		insertButton.setEnabled(enabled);
		variablesBox.setEnabled(enabled);
		variablesLabel.setEnabled(enabled);
		rootComponent.setEnabled(enabled);
	}

	@Override
	public void notifyIfComplete() {

		String contentString = content.getText();
		// Text that is blank or only whitespace counts as incomplete. Either notify method also
		// fires targetChanged.
		if (contentString == null || contentString.trim().length() <= 0) {
			notifyIncomplete();

		} else {
			notifyComplete();
		}
	}

	@Override
	public void initWithTarget(AbstractTarget target) {
		if (!(target instanceof CommandTarget)) return;
		
		CommandTarget ct = (CommandTarget) target;
		String[] command=ct.commandToRun;
		StringBuffer completeCommand = new StringBuffer();
		
		if(command != null) {
			for(int i = 0; i < command.length; i++) {
				if(i > 0) {
					completeCommand.append(' ');
				}
				
				// Only tokens containing a space are wrapped in double quotes. This lets
				// ["echo","a b"] become echo "a b", which getCommandTokens parses back into the
				// same two tokens.
				if(command[i].indexOf(' ') != -1 ) {
					completeCommand.append('"').append(command[i]).append('"');
				} else {
					
					completeCommand.append(command[i]);
				}
			}
		}
		
		content.setText(completeCommand.toString());
	}
	
	@Override
	protected void initUI() {
		rootComponent.setBackground(style.getInnerBorderColor());

		variablesLabel.setText(bundle.getString("TARGET_UI_EMAIL_VARIABLES"));
		insertButton.setText(bundle.getString("TARGET_UI_EMAIL_INSERT"));

		content.setLineWrap(true);

		JScrollPane sp = new JScrollPane(content);

		content.setBackground(Color.WHITE);
		sp.setBackground(Color.WHITE);

		GbPanel variablesPanel = new GbPanel(new Insets(3,3,3,3));
		
		variablesPanel.setBackground(style.getInnerBorderColor());

		variablesPanel.add(variablesLabel, 0, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
		variablesPanel.add(variablesBox, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		variablesPanel.add(insertButton, 2, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);

		rootComponent.add(sp, 0, 2, 2, 1, 1, 100, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		rootComponent.add(variablesPanel, 0, 3, 2, 1, 100, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);

		insertButton.addActionListener(this);
		// Only key releases are watched. changedAllListener calls notifyChanged and then
		// notifyIfComplete.
		content.addKeyListener(changedAllListener);

	}

	@Override
	public void setEventsToTarget(LogEvent[] events) {
		super.setEventsToTarget(events);

		// A null array leaves the previous combo model in place. The combo holds LogEventVariable
		// objects, not strings.
		if (events != null) {
			LogEvent.LogEventVariable[] commonVariables = VariableUtil.getCommonVariables(events);
			variablesBox.setModel(new DefaultComboBoxModel<LogEvent.LogEventVariable>(commonVariables));
			if (commonVariables.length>0) {
				variablesBox.setSelectedIndex(0);
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource()==insertButton) {
			// The placeholder uses the selected item's string form wrapped as ${...}, which
			// VariableUtil.getSubstitutedText replaces at log time.
			String selectedVariable="${"+variablesBox.getSelectedItem()+"}";
			content.insert(selectedVariable, content.getCaretPosition());
			content.requestFocusInWindow();
			// notifyIfComplete already fires targetChanged, so each insertion gives listeners two
			// targetChanged calls.
			notifyIfComplete();
			notifyChanged();
		}
	}

}
