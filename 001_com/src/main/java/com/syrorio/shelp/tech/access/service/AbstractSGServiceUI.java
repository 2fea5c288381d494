/*
 * Runs a service action, supplied by the subclass, on machines, asking for a machine password or
 * credentials only after earlier attempts reported them missing. Per-machine state sits in
 * GeneralInfoWrapper objects keyed by machine ID, one per machine, built in the constructor. A
 * selection change calls checkUpdateButtonState, which recounts what the selected machines need
 * and hands off to enableUpdateButtons on the event thread. The action button starts an
 * ActionMachinesThread that calls doUpdate for each machine, records the result in its wrapper,
 * notifies the listener, and finally schedules the same recheck. Subclasses supply every text and
 * choose whether the machine-password row exists.
 */
package com.syrorio.shelp.tech.access.service;

import com.syrorio.sgateway.common.AbstractServiceUtil;
import com.syrorio.sgateway.common.SGServiceUpdateUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.animated.arrow.ArrowedProgressBar;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

public abstract class AbstractSGServiceUI implements AbstractField.ChangeListener,
		TreeSelectionListener, ActionListener
{
	public static boolean SIMULATE_SG_SERVICE_ACTIONS = false;

	private GbPanel rootComponent = new GbPanel();

	public GbPanel getRootComponent()
	{
		return this.rootComponent;
	}

	/**
	 * The current worker; before a new one replaces it, the old one gets die(), which stops it
	 * before its next machine rather than at once.
	 */
	private ActionMachinesThread actionThread = null;

	private JButton closeButton;
	private JButton actionButton;

	/**
	 * Every machine the dialog was opened with: the map is filled from it, startAction processes
	 * all of it, and closing clears the UI metadata on each.
	 */
	private Machine[] allMachines;
	
	// Progress bar in the bottom left:
	private JLabel statusLabel = new JLabel();
	private ArrowedProgressBar progressBar = new ArrowedProgressBar();

	private JLabel machinePasswordLabel; // "Machine password:" label
	private JLabel usernameLabel; // "Username:" label
	private JLabel passwordLabel; // "Password:" label

	/**
	 * The dialog passes itself, an AbstractField.ChangeListener, to each field, so every edit
	 * calls changed() and re-evaluates which controls are enabled.
	 */
	private TextField machinePasswordField = new TextField( null, this,
			7 );
	private TextField usernameField = new TextField( null, this,
			0 );
	private TextField passwordField = new TextField( null, this,
			7 );

	// Counts shown beside the credential fields:
	private JLabel machinePasswordCountLabel = new JLabel();
	private JLabel credentialsCountLabel = new JLabel();

	private JLabel errorLabel = new JLabel( " " );

	/**
	 * Lookups in this map are dereferenced without a null check, so only machines passed to the
	 * constructor may be selected or processed. Machines that share an ID share the later wrapper.
	 */
	private HashMap<String, GeneralInfoWrapper> map = new HashMap<String, GeneralInfoWrapper>();
	
	// These variables are used to decide whether to grey out the fields and the action button or not.
	// They are reset each time the selection is checked.
	private int needUpdatingCount;		// Number of machines that have not been actioned
	private int countNeedPassword;		// Number of machines that need the machine password to be updated
	private int countNeedCredentials;	// Number of machines that need credentials
	private int countNeedBoth;			// Number of machines that need both
	private int countNeedNone;			// Number of machines that can be updated with nothing
	private int countAlreadyUpdating;	// Number of machines updating - prevents double-clicking
	
	private JLabel descriptionLabel;
	
	private TechClient client;
	private Machine[] selectedMachines;
	private ServiceUIListener listener;
	
	
	/**
	 * The wrappers are built before initUI. initUI calls the abstract text getters while the
	 * subclass constructor has not yet run, so overrides must not rely on the subclass's own
	 * fields.
	 */
	public AbstractSGServiceUI( TechClient client, Machine[] allMachines, ServiceUIListener listener )
	{
		this.listener = listener;
		this.allMachines = allMachines;
		this.client = client;
		
		for (int i = 0; i < allMachines.length; i++)
		{
			GeneralInfoWrapper wrapper = new GeneralInfoWrapper();
			wrapper.info = allMachines[i];
			map.put( allMachines[i].getMachineID(), wrapper );
		}
		
		initUI();
	}
	
	
	public abstract String getMessageError();
	public abstract String getMessageBusy();
	public abstract String getMessageDone();
	public abstract String getActionButtonText();
	public abstract String getDialogTitle();
	public abstract String getDescriptionText();
	public abstract String getStatusText();
	public abstract AbstractServiceUtil getUpdateUtilFor( TechClient client, Machine item );
	
	/**
	 * Status of one machine, written by the worker thread while actioning and read whenever the
	 * selection state is rechecked.
	 */
	class GeneralInfoWrapper
	{
		/**
		 * Becomes true before doUpdate and false only after doUpdate returns; if getUpdateUtilFor
		 * or doUpdate throws, it stays true.
		 */
		boolean busyActioning;
		Machine info;
		boolean actionedOk = false; 				// Has been successfully actioned (by this utility)
		/**
		 * These flags only ever become true in this class, so a machine keeps its need category
		 * until it is actioned OK.
		 */
		boolean requiresMachinePassword = false;	// Result from the service call
		boolean requiresCredentials = false; 		// Result from the service call
		public boolean error = false; 				// Set when the last service call failed
		public String explanation = null;
		
		/**
		 * Hashing and equality both go through the wrapped machine, so info must be set before a
		 * wrapper is hashed or compared.
		 */
		@Override
		public int hashCode()
		{
			return info.getMachineID().hashCode();
		}
		
		@Override
		public boolean equals( Object o )
		{
			if (!(o instanceof GeneralInfoWrapper)) return false;
			GeneralInfoWrapper wrapper = (GeneralInfoWrapper)o;
			return wrapper.info.equals( this.info );
		}
	}
	
	
	/**
	 * The bottom bar holds, left to right, the progress bar, the status text (weight 100, so it
	 * takes the spare width), the action button and the finish button. The config panel sits above
	 * it with full vertical weight.
	 */
	private void initUI()
	{
		errorLabel.setForeground( SHStyle.ERROR_TEXT_COLOR );
		machinePasswordCountLabel.setFont( SHStyle.smallFont );
		credentialsCountLabel.setFont( SHStyle.smallFont );
		machinePasswordCountLabel.setForeground( SHStyle.EXAMPLE_TEXT_COLOR_LIGHT );
		credentialsCountLabel.setForeground( SHStyle.EXAMPLE_TEXT_COLOR_LIGHT );

		closeButton = new JButton( Language.get( "FINISH" ) );
		actionButton = new JButton( getActionButtonText() );
		actionButton.setEnabled( false ); // Will be enabled as the textfields
		// are altered

		actionButton.addActionListener( this );
		closeButton.addActionListener( this );

		// Text shown in bottom left when actioning
		statusLabel.setFont( statusLabel.getFont().deriveFont( 10f ) );
		GbPanel buttonsPanel = new GbPanel( new Insets( 5, 5, 5, 5 ) );

		// Incremented after each add, so the components fill columns 0 to 3 in order.
		int X = 0;
		SHButtonUI.makeButtonBlue( actionButton );
		buttonsPanel.add( progressBar.getRootComponent(), X++, 0, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.VERTICAL );
		buttonsPanel.add( statusLabel, X++, 0, 1, 1, 100, 0, GridBagConstraints.WEST,
				GridBagConstraints.VERTICAL );
		buttonsPanel.add( actionButton, X++, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.VERTICAL );
		buttonsPanel.add( closeButton, X++, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.VERTICAL );
		// Both buttons get the width of the wider one.
		SwingUtil.setSizesToWidest( closeButton, actionButton );

		// Must run after actionButton is created, because initConfigPanel disables it.
		JPanel configPanel = initConfigPanel();
		
		descriptionLabel = new JWrapLabel( "<html>" +
				getDescriptionText()
				+ "</html>" );

		int Y = 0;
		rootComponent.add( configPanel, 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH );
		rootComponent.add( buttonsPanel, 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH );
	}

	
	
	// Whether the machine password row is shown
	protected abstract boolean askForMachinePassword();
	
	
	/**
	 * Rows in order: the error line across three columns, the optional machine-password row with
	 * its count, the username row with the credentials count, and the password row. An empty panel
	 * with vertical weight 1 takes the leftover height, so the rows stay at the top.
	 */
	private JPanel initConfigPanel()
	{
		JPanel configPanel = new JPanel();
		GbPanelWrapper config = new GbPanelWrapper( configPanel, new Insets( 3,
				3, 3, 3 ) );
		errorLabel.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );

		machinePasswordLabel = new JLabel( Language
				.get( "UPDATE_SERVICE_MACHINE_PASSWORD" ) ); // "Machine
		// password:"
		usernameLabel = new JLabel( Language
				.get( "UPDATE_SERVICE_USERNAME" ) );
		passwordLabel = new JLabel( Language
				.get( "UPDATE_SERVICE_PASSWORD" ) );

		SwingUtil.setWidth( machinePasswordField.getComponent(), 200 );
		SwingUtil.setWidth( usernameField.getComponent(), 200 );
		SwingUtil.setWidth( passwordField.getComponent(), 200 );

		// Start with values disabled:
		usernameField.getComponent().setEnabled( false );
		passwordField.getComponent().setEnabled( false );
		machinePasswordField.getComponent().setEnabled( false );
		actionButton.setEnabled( false );
		usernameLabel.setEnabled( false );
		passwordLabel.setEnabled( false );
		machinePasswordLabel.setEnabled( false );

		int Y = 0;
		config
				.add( errorLabel, 0, Y++, 3, 1, 1, 0, GridBagConstraints.EAST,
						GridBagConstraints.HORIZONTAL );

		// Y advances only inside this branch, so without the machine-password row the username row
		// moves up to row 1.
		if (askForMachinePassword())
		{
			config.add( machinePasswordLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST,
					GridBagConstraints.NONE );
			config.add( machinePasswordField.getComponent(), 1, Y, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
			config
					.add( machinePasswordCountLabel, 2, Y++, 1, 1, 1, 0,
							GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		}
		config.add( usernameLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE );
		config.add( usernameField.getComponent(), 1, Y, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		config
				.add( credentialsCountLabel, 2, Y++, 1, 1, 1, 0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		config.add( passwordLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE );
		config.add( passwordField.getComponent(), 1, Y++, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );

		config.add( new JPanel(), 0, Y++, 1, 1, 0, 1, GridBagConstraints.WEST,
				GridBagConstraints.BOTH );
		return configPanel;
	}
	
	
	/**
	 * Disables the inputs and processes every machine the dialog holds, not just the selection.
	 * The inputs come back through the worker's final recheck, but only if a selection has been
	 * set, since a null selection returns before enableUpdateButtons.
	 */
	public void startAction()
	{
		actionButton.setEnabled( false );
		machinePasswordField.getComponent().setEnabled( false );
		usernameField.getComponent().setEnabled( false );
		passwordField.getComponent().setEnabled( false );
		if (actionThread != null) actionThread.die();
		actionThread = new ActionMachinesThread( allMachines );
		actionThread.start();
	}

	/** Enables the text fields depending on what the selected machines still
	 * need, and enables the action button when some of them can be actioned.
	 * Runs on the event dispatch thread.
	 */
	private void enableUpdateButtons()
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run()
			{
				machinePasswordField.getComponent().setEnabled( true );
				usernameField.getComponent().setEnabled( true );
				passwordField.getComponent().setEnabled( true );
				
				// Example: with countNeedPassword 2 and countNeedBoth 1, total is 3 and the label
				// shows 3 followed by the plural text.
				boolean machinePasswordRequired = countNeedPassword > 0	|| countNeedBoth > 0;
				machinePasswordField.getComponent().setEnabled( machinePasswordRequired );
				machinePasswordLabel.setEnabled( machinePasswordRequired );
				
				if (machinePasswordRequired)	// Then explain to the user what is being asked
				{
					int total = countNeedPassword + countNeedBoth;
					machinePasswordField.setExampleValue( Language.get( "REQUIRED" ));
					if (total == 1) machinePasswordCountLabel.setText( total + " " + Language.get( "PASSWORD_REQUIRED_BY" ));
					else machinePasswordCountLabel.setText( total + " " + Language.get( "PASSWORD_REQUIRED_BY_MULTIPLE" ));
				}
				else
				{
					machinePasswordCountLabel.setText( "" );
					machinePasswordField.setExampleValue( "" );
				}
	
				// Now credentials:
				boolean credentialsRequired = countNeedCredentials > 0 || countNeedBoth > 0;
				usernameField.getComponent().setEnabled( credentialsRequired );
				passwordField.getComponent().setEnabled( credentialsRequired );
				usernameLabel.setEnabled( credentialsRequired );
				passwordLabel.setEnabled( credentialsRequired );
				
				if (credentialsRequired)
				{
					int total = countNeedCredentials + countNeedBoth;
					if (total == 1) credentialsCountLabel.setText( total + " " + Language.get( "CREDENTIALS_REQUIRED_BY" ));
					else credentialsCountLabel.setText( total + " " + Language.get( "CREDENTIALS_REQUIRED_BY_MULTIPLE" ));
					usernameField.setExampleValue( Language.get( "REQUIRED" ));
				}
				else
				{
					credentialsCountLabel.setText( "" );
					usernameField.setExampleValue( "" );
					passwordField.setExampleValue( "" );
				}
				
				// Now enable / disable the update button:
				
				if ((needUpdatingCount - countAlreadyUpdating) == 0)
				{	// Then they're all either done or busy actioning
					// Example: a single selected machine still busy gives 1 - 1 = 0, so the button
					// stays off and cannot start it twice; an all-done selection gives 0 - 0.
					actionButton.setEnabled( false );
				}
				else
				{
					// Example: if one selected machine needs nothing, the button is on whatever
					// the fields hold. If credentials are the only need, the username must be
					// non-empty; the password field is never checked.
					boolean canUpdateSome = countNeedNone > 0;		// Then we can always action some machines
					if (!canUpdateSome)	// Then review the text fields
					{
						if (countNeedPassword > 0) canUpdateSome = machinePasswordField.getTextFieldValue().length() != 0;
						if (!canUpdateSome && countNeedCredentials > 0) canUpdateSome = usernameField.getTextFieldValue().length() > 0;
						if (!canUpdateSome && countNeedBoth > 0) canUpdateSome = machinePasswordField.getTextFieldValue().length() != 0 && usernameField.getTextFieldValue().length() > 0;
					}
					actionButton.setEnabled( canUpdateSome );
				}
			}
		});
	}
	
	/**
	 * Stores the array as given and recounts at once. A null array means nothing is selected.
	 */
	public void setSelectedMachines( Machine[] machinesArray )
	{
		this.selectedMachines  = machinesArray;
		checkUpdateButtonState();
	}
		
	
	/**
	 * Resets every counter first, so each call reflects only the current selection. On a null
	 * selection it clears the message and returns, leaving the previous enablement on screen.
	 */
	private void checkUpdateButtonState()
	{
		needUpdatingCount = 0;
		countNeedPassword = 0;
		countNeedCredentials = 0;
		countNeedBoth = 0;
		countNeedNone = 0;
		countAlreadyUpdating = 0;
		
		if (selectedMachines == null)
		{
			setMessageLabel( "", false );
			return; // Nothing selected yet
		}
		
		// A message appears only for a single selection, checked in this order: error, busy, needs
		// credentials or password, done.
		if (selectedMachines.length == 1)
		{
			// Useful information during 1-machine selection
			Machine info = selectedMachines[0];
			GeneralInfoWrapper wrapper = map.get( info.getMachineID() );
			if (wrapper.error)
			{
				if (wrapper.explanation != null)
					setMessageLabel( getMessageError() + ": " + wrapper.explanation, true );
				else setMessageLabel( getMessageError() + ".", true );
			}				
			else if (wrapper.busyActioning)
			{
				setMessageLabel( getMessageBusy(), false );
				countAlreadyUpdating++;
			}
			else if (wrapper.requiresCredentials || wrapper.requiresMachinePassword)
				setMessageLabel( Language.get( "UPDATE_UI_NEED_CREDENTIALS" ), false );
			else if (wrapper.actionedOk) setMessageLabel( getMessageDone(), false );
		}
		else setMessageLabel( " ", false ); 		// Keeps the message row height when there's no message
		
		// Calculate what needs updating now, and reset the corresponding variables:
		for (int i = 0; i < selectedMachines.length; i++)
		{
			GeneralInfoWrapper wrapper = map.get( selectedMachines[i].getMachineID() );
			// Machines already actioned OK are left out. Example: flags (credentials true,
			// password false) count under countNeedCredentials, and (true, true) under
			// countNeedBoth.
			if (!wrapper.actionedOk)
			{
				needUpdatingCount++;
				if (wrapper.requiresCredentials && !wrapper.requiresMachinePassword) countNeedCredentials++;
				if (wrapper.requiresMachinePassword && !wrapper.requiresCredentials) countNeedPassword++;
				if (!wrapper.requiresCredentials && !wrapper.requiresMachinePassword) countNeedNone++;
				if (wrapper.requiresCredentials && wrapper.requiresMachinePassword) countNeedBoth++;
			}
		}
		enableUpdateButtons();
	}
	

	/**
	 * Runs on the event thread, so the worker may call it. An empty message hides the label; any
	 * other text, even a single space, keeps it visible. The colour switches between the error
	 * colour and the look-and-feel text-field colour.
	 */
	private void setMessageLabel( final String message, final boolean error )
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run()
			{
				if (error) errorLabel.setForeground( SHStyle.ERROR_TEXT_COLOR );
				else errorLabel.setForeground( UIManager.getColor( "TextField.foreground" ));
				if (message.length() == 0) errorLabel.setVisible( false );
				else errorLabel.setVisible( true );
				errorLabel.setText( message );
				errorLabel.repaint();
			}
		});
	}

	/**
	 * Queued on the event thread because the worker calls it once per machine.
	 */
	private void setStatusText( final String text )
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run()
			{
				statusLabel.setText( text );
			}
		});
	}
	
	
	/**
	 * Processes its own array on a background thread, one machine at a time, updating each wrapper
	 * and the listener.
	 */
	class ActionMachinesThread extends Thread
	{
		private Machine[] items;
		private volatile boolean die;

		public ActionMachinesThread( Machine[] items )
		{
			this.items = items;
		}

		public void die()
		{
			die = true;
		}

		@Override
		public void run()
		{
			try
			{
				// Read once, before the loop, so every machine in this run gets the same values
				// and later edits do not affect it.
				String machinePassword = machinePasswordField.getTextFieldValue();
				String username = usernameField.getTextFieldValue();
				String password = passwordField.getTextFieldValue();

				progressBar.on();
				for (int i = 0; i < items.length; i++)
				{
					// The stop flag is checked only here, so a machine already in doUpdate
					// finishes first.
					if (die) break;
					Machine machine = items[i];
					// One-based for the status text; for example, the third of ten machines shows
					// 3/10.
					int index = i + 1;
					System.out.println( "[AbstractSGServiceUtil] Processing "
							+ machine );

					setStatusText( getStatusText() + " " + index + "/"
							+ items.length + ": " + machine.getMachineName() );

					GeneralInfoWrapper wrapper = map.get( machine.getMachineID() );
					// Clears any earlier error before the attempt, so a stale explanation is not
					// shown while it runs.
					wrapper.error = false;
					wrapper.explanation = null;
					wrapper.busyActioning = true;
					listener.startedProcessing( machine );
					// Starts as the error code, so if getUpdateUtilFor or doUpdate throws,
					// endedProcessing still gets an error result. The exception then leaves the
					// loop, the remaining machines are skipped, and the outer finally still runs;
					// wrapper.error stays false in that case.
					int result = SGServiceUpdateUtil.RESULT_ERROR;
					try
					{
						AbstractServiceUtil updateUtil = getUpdateUtilFor( client, machine );
						result = updateUtil.doUpdate( machinePassword, username, password );
						wrapper.busyActioning = false;
						// Any result outside the four codes changes only busyActioning.
						if (result == SGServiceUpdateUtil.RESULT_OK) wrapper.actionedOk = true;
						else if (result == SGServiceUpdateUtil.RESULT_MACHINE_PASSWORD) wrapper.requiresMachinePassword = true;
						else if (result == SGServiceUpdateUtil.RESULT_CREDENTIALS) wrapper.requiresCredentials = true;
						else if (result == SGServiceUpdateUtil.RESULT_ERROR)
						{
							wrapper.explanation = updateUtil.getErrorExplanation();
							wrapper.error = true;
						}
					}
					finally
					{
						listener.endedProcessing( machine, result );
					}
				}

			}
			finally
			{
				// Runs on normal end, on die and on exceptions alike: it clears the status, stops
				// the bar and queues a recount so the controls reflect the new flags.
				setStatusText( "" );
				progressBar.off();

				SwingUtilities.invokeLater( new Runnable()
				{
					@Override
					public void run()
					{
						checkUpdateButtonState();
					}
				});
			}
		}
	}
	

	/**
	 * An edit re-evaluates enablement from the existing counts without recounting the selection.
	 */
	@Override
	public void changed()
	{
		enableUpdateButtons();
	}

	/**
	 * Recounts from the stored selectedMachines, not from the event, so setSelectedMachines must
	 * supply the current selection.
	 */
	@Override
	public void valueChanged( TreeSelectionEvent e )
	{
		checkUpdateButtonState();
	}

	
	/**
	 * Any source other than the action button is treated as the finish button.
	 */
	@Override
	public void actionPerformed( ActionEvent e )
	{
		if (e.getSource() != actionButton)
		{	// Close button clicked:
			// Stops the worker and drops the reference, then clears the UI metadata on every
			// machine before telling the listener the dialog is done.
			if (actionThread != null) actionThread.die();
			actionThread = null;
			for (Machine m : allMachines) m.setUIMetadata( null );
			listener.finish();
		}
		else
		{	// Action button clicked:
			if (actionThread != null) actionThread.die();
			// Processes only the current selection, unlike startAction, which processes all
			// machines.
			actionThread = new ActionMachinesThread( selectedMachines );
			actionThread.start();
		}
	}
}
