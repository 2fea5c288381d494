/*
 * Shows a panel that fetches a machine's gateway service configuration on a background thread,
 * asks for the machine password when one is needed, shows an editor for the settings and stores
 * them once the editor is closed with a save. For machines where isLaterThan(4, 1) holds, it first
 * tries the secure message path and switches to a mini session when that fails for any reason
 * other than a password request; for other machines it goes to the mini session straight away. The
 * worker thread and the event thread hand off through two monitors: PASSWORD_LOCK for each
 * password prompt, woken by okPressed or cancelPressed, and the panel itself for the editor, woken
 * by stopConfiguring. configuringMachine is set from construction until the worker thread
 * finishes, and isConfiguring reads it.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.sgateway.ServiceConfigureListener;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.sgateway.SimpleGatewayServiceConfigure;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.MiniClient;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.swing.JFixedWidthPasswordField;
import utils.swing.SwingUtil;
import utils.swing.components.animated.arrow.ArrowedProgressBar;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.glassdialog.GlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class MachineConfigurePanel implements ActionListener {

	
	/**
	 * Outer component: the title sits at NORTH and contentPanel at CENTER.
	 */
	private JPanel rootComponent = new JPanel(new BorderLayout());

	public JPanel getRootComponent() {
		return rootComponent;
	}
	
	/**
	 * Its content is swapped between the progress view, the password prompt and the editor, and
	 * each show method first removes everything from it.
	 */
	private JPanel contentPanel = new JPanel(new BorderLayout());
	private Machine configuringMachine;
	private AccessPanelListener accessPanelListener;
	private ServiceConfigureListener serviceListener;
	
	/**
	 * If machine is null, only the progress view is shown and no worker thread starts, which is
	 * how main uses it; supportsUDP is true when the machine is later than 3.9.
	 */
	public MachineConfigurePanel(Machine machine, AccessPanelListener listener, ServiceConfigureListener serviceListener) {
		this.accessPanelListener = listener;
		this.configuringMachine = machine;
		this.serviceListener = serviceListener;
		
		initUI();
		
		if (machine != null) {
			new ConfigureThread(machine, machine.isLaterThan(3, 9)).start();
		}
	}
		
	private void initUI() {
				
		JLabel title = new JLabel();
		title.setFont(SHStyle.largeFont);
		title.setText(Language.get("SG_CONFIGURE_SERVICE"));
		title.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		title.setHorizontalAlignment(SwingConstants.CENTER);
		
		rootComponent.add(title, BorderLayout.NORTH);
		
		rootComponent.add(contentPanel, BorderLayout.CENTER);
		showProgessPanel();
	}
	
	/**
	 * Monitor for the password handoff between requestMachinePassword on the worker thread and
	 * okPressed/cancelPressed on the event thread.
	 */
	private Object PASSWORD_LOCK = new Object();
	private String enteredPassword = null;
	/**
	 * Blocks the calling thread until the prompt's OK or Cancel notifies, then returns the entered
	 * text, or null on cancel; it must not run on the event thread, because the prompt it queues
	 * there could never be shown.
	 */
	private String requestMachinePassword(boolean incorrectPassword) {
		synchronized (PASSWORD_LOCK) {
			
			// Queued and not waited for: the event thread may be waiting for PASSWORD_LOCK.
			SwingUtilities.invokeLater(() -> showPasswordPrompt(incorrectPassword));
			
			try {
				// wait releases PASSWORD_LOCK, which lets okPressed or cancelPressed take it and
				// notify; after an interrupt the method returns whatever enteredPassword currently
				// holds.
				PASSWORD_LOCK.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			return enteredPassword;
		}
	}
	
	
	/**
	 * Runs one whole configuration: login, fetch, editor wait and store, ending with either a
	 * stored config or serviceListener.cancelled().
	 */
	class ConfigureThread extends Thread {
		Machine machine;
		boolean supportsUDP;
		
		public ConfigureThread(Machine machine, boolean supportsUDP) {
			this.machine = machine;
			this.supportsUDP = supportsUDP;
		}
		
		@Override
		public void run() {
			// Machines for which isLaterThan(4, 1) is false go straight to a mini session; the
			// others try the secure message path first.
			boolean useMiniSession = !machine.isLaterThan(4, 1);
			// Stays null for the first secure message attempt, then holds the accepted password,
			// which is reused for the store call after editing.
			String pass = null;
			System.out.println("[MachineConfiguration] Trying to configure "+machine.getMachineID()+" (Try lossy is "+(!useMiniSession)+")");
			MiniClient mini = null;
			TechClient client = accessPanelListener.getTechClient();
			
			try {
				boolean loginRequired = false;
				SimpleGatewayConfig config = null;
				if (!useMiniSession) {
					try {
						// A PasswordRequiredException means a login is needed, and any other
						// throwable switches this run to a mini session.
						config = client.getServiceConfigViaSecMsg(machine.getMachineID(), pass);
					} catch (TechClient.PasswordRequiredException t) {
						// server wants password
						System.out.println("[MachineConfiguration] Password required for machine "+machine.getMachineID());
						loginRequired = true;
					} catch (Throwable t) {
						// server rejected secmsg for other reason
						t.printStackTrace();
						
						System.out.println("[MachineConfiguration] Falling back to mini session due to "+t.getMessage());
						t.printStackTrace();
						useMiniSession = true;
					}
				}
				if (useMiniSession) {
					mini = client.startMiniSession(machine.getMachineID());
					// On the mini session path the session itself reports whether a login is
					// needed.
					loginRequired = mini.isLoginRequired();
				}
				
				// login required
				if (loginRequired) {
					boolean isIncorrect = false;
					// Each pass after the first shows the prompt in its "incorrect" form; a null
					// answer means the user cancelled, and the finally block still runs after the
					// return.
					while (loginRequired) {
						pass = requestMachinePassword(isIncorrect);
						if (pass == null) { 
							// user cancelled
							serviceListener.cancelled();
							return;
						}
	
						// user entered something
						if (useMiniSession) {
							// doLogin returning true ends the loop.
							loginRequired = !mini.doLogin(pass);
						} else {
							try {
								// On this path a successful fetch both confirms the password and
								// yields the config; any exception other than a password request
								// goes to the outer catch.
								config = client.getServiceConfigViaSecMsg(machine.getMachineID(), pass);
								loginRequired = false;
							} catch (TechClient.PasswordRequiredException t) {
								// server wants password
								System.out.println("[MachineConfiguration] Password again required for machine "+machine.getMachineID()+" (invalid?)");
								loginRequired = true;
							}
						}
						isIncorrect = true;
					}
				}

				if (useMiniSession) {
					// Mini sessions fetch the config only after any login has succeeded.
					config = mini.fetchSgConfig();
				}

				// user is now displaying the configuration UI
				// make thread wait for user to close it
				// Held from the die check to the wait, so a stopConfiguring from the shown editor
				// cannot notify before the wait starts. The editor is built on the event thread,
				// queued and not waited for, as that thread may be waiting for this lock.
				final SimpleGatewayConfig shownConfig = config;
				synchronized(MachineConfigurePanel.this) {
					if (die) {
						return;
					}
					SwingUtilities.invokeLater(() -> showConfigurationEditor(shownConfig, supportsUDP));
					
					// wait releases the panel's monitor so stopConfiguring can notify; it returns
					// after either stopConfiguring(true) or stopConfiguring(false).
					MachineConfigurePanel.this.wait();
				}
				
				// die is set only by stopConfiguring(false), so a false value here means the
				// editor was closed with a save.
				if (!die) {
					// user has pressed OK
					if (useMiniSession) {
						// configurePanel was set by showConfigurationEditor before the editor could
						// be closed, so it holds the user's edited settings.
						mini.storeSgConfig(configurePanel.createConfigFromSettings());
					} else {
						client.storeServiceConfigViaSecMsg(machine.getMachineID(), pass, configurePanel.createConfigFromSettings());
					}
				} else {
					serviceListener.cancelled();
					return;
				}
			} catch (Exception x) {
				// On any failure the error dialog is shown with invokeAndWait, so it is on screen
				// before the listener hears of the cancel.
				x.printStackTrace();
				RootPaneContainer rootPaneContainer = SwingUtil.getRootPaneContainer(getRootComponent());
			    System.out.println("[MachineDetailsPanel] RootPaneContainer is " + rootPaneContainer);
				try {
					SwingUtilities.invokeAndWait(() -> GlassOptionPane.showErrorDialog(rootPaneContainer, x.getMessage(), Language.DEFLANG.getString("ERROR_CONTACTING_MACHINE"), ImageLoader.getImageIcon("images/48/general/error.png")));
				} catch (Exception e) {
					e.printStackTrace();
				}
				serviceListener.cancelled();
			} finally {
				// Cleared on every exit, cancel included, so isConfiguring returns false
				// afterwards; the empty catch also covers the secure message path, where mini is
				// still null.
				configuringMachine = null;
				try { mini.close(); } catch (Exception x) {}
			}
		}
		
	}
	
	
	
	/**
	 * Replaces the content with an animated arrow and a "connecting" label, side by side in one
	 * grid row.
	 */
	private void showProgessPanel() {
		contentPanel.removeAll();
		JLabel connectingLabel = new JLabel(Language.DEFLANG.getString("CONNECTING"));
		connectingLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		
		ArrowedProgressBar apb = new ArrowedProgressBar();
		
		GbPanel progressPanel = new GbPanel(new Insets(3,3,3,3));
		progressPanel.add(apb.getRootComponent(), 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		progressPanel.add(connectingLabel, 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		
		apb.on();
		
		contentPanel.add(BorderLayout.CENTER, progressPanel);
		contentPanel.revalidate();
		contentPanel.repaint();
		
		rootComponent.revalidate();
		rootComponent.repaint();
	}
	
	
	/**
	 * Set on the event thread by showConfigurationEditor and read by ConfigureThread after its
	 * wait returns.
	 */
	private SimpleGatewayServiceConfigure configurePanel;
	
	/**
	 * Runs on the event thread and builds a new editor from the fetched config each time it is
	 * called.
	 */
	private void showConfigurationEditor(SimpleGatewayConfig config, boolean supportsUDP) {
		contentPanel.removeAll();
		contentPanel.setLayout(new BorderLayout());
		configurePanel = new SimpleGatewayServiceConfigure(SwingUtil.getRootPaneContainer(contentPanel), null, config, serviceListener, supportsUDP, false, false);
		configurePanel.setTechClient(accessPanelListener.getTechClient());
		
		configurePanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

		JScrollPane pane = new JScrollPane(configurePanel);
		pane.setBorder(BorderFactory.createEmptyBorder());

		contentPanel.add(BorderLayout.CENTER, pane);
		
		contentPanel.revalidate();
		contentPanel.repaint();
	}
	
	/**
	 * Rebuilt by each prompt; actionPerformed treats any source other than okButton as Cancel.
	 */
	private static JButton okButton, cancelButton;
	private static GbPanel buttonsPanel;
	private JFixedWidthPasswordField passwordField;
	/**
	 * Runs on the event thread and builds a new password form; isIncorrectPassword swaps the
	 * description for a red "incorrect" message.
	 */
	private void showPasswordPrompt(boolean isIncorrectPassword) {
		contentPanel.removeAll();
		
		passwordField = new JFixedWidthPasswordField();
		passwordField
				.addKeyListener(new KeyAdapter() {
					@Override
					public void keyPressed(KeyEvent e) {
						// Enter and Escape go to the same handlers as the two buttons.
						if (e.getKeyCode() == KeyEvent.VK_ENTER) {
							okPressed();
						} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
							cancelPressed();
						}
					}
				});

		// tweak UI
		SwingUtil.setWidth(passwordField, 200);

		GbPanel passwordPanel = new GbPanel(new Insets(6, 6, 6, 6));

		// Row counter: row 0 holds the description, row 1 the label and field, row 2 the buttons,
		// and row 3 a filler whose weighty of 100 pushes the form to the top.
		int Y = 0;

		cancelButton = new JButton(Language.get("CANCEL"));
		okButton = new JButton(Language.get("LOGIN"));

		SHButtonUI.makeButtonBlue(okButton);

		cancelButton.addActionListener(this);
		okButton.addActionListener(this);

		SwingUtil.setSizesToWidest(cancelButton, okButton);

		buttonsPanel = new GbPanel(new Insets(3, 3, 3, 3));
		buttonsPanel.add(cancelButton, 0, 0, 1, 0, 1, 1,
				GridBagConstraints.EAST, GridBagConstraints.NONE);
		buttonsPanel.add(okButton, 1, 0, 1, 0, 0, 1, GridBagConstraints.WEST,
				GridBagConstraints.NONE);

		SwingUtil.setWidth(buttonsPanel, 320);

		JLabel desc = new JLabel(Language.get("COMPUTER_REQUIRES_PASSWORD")
				+ ".");
		if (isIncorrectPassword) {
			desc.setText(Language.get("QUEUE_PASSWORD_INCORRECT_TITLE"));
			desc.setForeground(Color.red);
		}
		desc.setHorizontalAlignment(SwingConstants.CENTER);
		// start adding things

		passwordPanel.add(desc, 0, Y++, 2, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL);
		passwordPanel.add(
				new JLabel(Language.get("MOBILE_MACHINE_PASSWORD")), 0, Y, 1,
				1, 1, 0, GridBagConstraints.EAST,
				GridBagConstraints.VERTICAL);
		passwordPanel.add(passwordField, 1, Y++, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.VERTICAL);
		passwordPanel.add(buttonsPanel, 0, Y++, 2, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE);
		passwordPanel.add(new JPanel(), 0, Y++, 2, 1, 1, 100,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH);

		contentPanel.add(BorderLayout.CENTER, passwordPanel);

		// Focus goes to the field so the user can type and press Enter straight away.
		passwordField.requestFocusInWindow();
		contentPanel.revalidate();
		contentPanel.repaint();
	}

	
	/**
	 * Shows the panel with no machine or listeners, then asks twice from the main thread, and each
	 * call blocks until a button is pressed.
	 */
	public static void main(String [] args) throws IOException, InterruptedException {
		
		
		SimpleHelpLiquidLnfFrame frame = new SimpleHelpLiquidLnfFrame();
		frame.setSize(500, 200);
		
		Language.loadTranslations();
		MachineConfigurePanel mcp = new MachineConfigurePanel(null, null, null);
		frame.getContentPane().add(mcp.getRootComponent());
		
		frame.setVisible(true);
		
		Thread.sleep(1000);
		System.out.println("BOOM: "+mcp.requestMachinePassword(false));
		
		System.out.println("BOOM: "+mcp.requestMachinePassword(true));
	
	}
	
	/**
	 * Returns false when no configuration is running; otherwise it compares the two machine IDs
	 * with ==.
	 */
	public boolean isConfiguring(Machine firstMachine) {
		if (configuringMachine == null) {
			return false;
		} else { 
			if (configuringMachine.getMachineID() == firstMachine.getMachineID()) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Set only by stopConfiguring(false) and never reset in this code; ConfigureThread checks it
	 * both before and after its wait.
	 */
	private boolean die;
	
	/**
	 * die is set before the notify, so the woken worker sees a cancel; with saveResult true it
	 * only wakes the worker, which then stores the settings.
	 */
	public void stopConfiguring(boolean saveResult) {
		if (!saveResult) {
			die = true;
		}
		synchronized(this) {
			this.notify();
		}
	}
	

	private void okPressed() {
		synchronized (PASSWORD_LOCK) {
			// Copies the field's characters into enteredPassword before notifying, so the waiting
			// worker reads the new value.
			enteredPassword = new String(passwordField.getPassword());
			PASSWORD_LOCK.notify();
		}
	}
	
	private void cancelPressed() {
		synchronized (PASSWORD_LOCK) {
			System.out.println("[MachineConfigurePanel] Cancel was pressed");
			enteredPassword = null;
			PASSWORD_LOCK.notify();
		}
	}

	/**
	 * Shared by both prompt buttons.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			okPressed();
		} else {
			cancelPressed();
		}
	}
	
}
