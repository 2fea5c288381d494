package com.syrorio.shelp.tech;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.login.TechUiLoginGlassDialog;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientAdapter;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.access.AccessPanel;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertTreeModel;
import com.syrorio.shelp.tech.video.TechVideoRepository;
import com.syrorio.shelp.tech.video.VideoPlayer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import jwrapper.jwutils.JWSystem;

import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;

/**
 * The technician program: asks for the technician's login, logs in to the server of the launch properties'
 * update URL (the setting, e.g. http://127.0.0.1:5090) and shows the machines in the Access panel, which the
 * server's machine notices keep up to date. View > Session recordings lists the recordings of the
 * technician's repository and plays the chosen one.
 */
public class TechHelpUI extends TechClientAdapter implements TechUIInterfaceAPI {

	private final MachineTreeModel machineModel = new MachineTreeModel();
	private final AlertTreeModel alertModel = new AlertTreeModel();
	private final JFrame frame = new SimpleHelpLiquidLnfFrame();
	private AccessPanel accessPanel;

	public static void main(String[] args) throws Exception {
		Language.loadTranslations();
		new TechHelpUI().start();
	}

	/** Logs in, asking again (with the error shown) while the password is wrong, then builds the Access panel. */
	public TechClient start() throws Exception {
		frame.setTitle(ClientBranding.get().getApplicationName(false));
		frame.setSize(1100, 700);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JMenuBar menus = new JMenuBar();
		menus.add(new JMenu(Language.get("VIEW"))).add(Language.get("HISTORY_SESSION_VIDEOS")).addActionListener(e -> showRecordings());
		frame.setJMenuBar(menus);
		frame.setVisible(true);
		URL server = new URL(JWSystem.getUpdateURL());
		TechClient client = null;
		for (boolean failed = false; client == null; failed = true) {
			TechUiLoginGlassDialog login = new TechUiLoginGlassDialog(frame, null, null, false, failed);
			if (login.getPass() == null) System.exit(0);
			try {
				client = new TechClient("en", null, server.getHost(), server.getPort(), login.getUName(), login.getPass(), login.getGroup(), -1, false, this);
			} catch (TechClient.WrongPasswordException wrong) {
				System.out.println("[TechHelpUI] " + wrong.getMessage());
			}
		}
		TechClient loggedIn = client;
		SwingUtilities.invokeAndWait(() -> {
			accessPanel = new AccessPanel(machineModel, alertModel, this);
			machineModel.setTechClient(loggedIn);
			accessPanel.setTechClient(loggedIn);
			frame.getContentPane().add(accessPanel.getRootComponent());
			frame.validate();
		});
		accessPanel.setMachineList(client.getEntireMachineList_Expensive());
		return client;
	}

	/** Lists the recordings in the technician's repository; the one chosen plays in a window of its own. */
	private void showRecordings() {
		DefaultListModel<File> recordings = new DefaultListModel<File>();
		for (Iterator<File> i = TechVideoRepository.getVideoIterator(); i.hasNext();) recordings.addElement(i.next());
		JList<File> list = new JList<File>(recordings);
		if (JOptionPane.showConfirmDialog(frame, new JScrollPane(list), Language.get("HISTORY_SESSION_VIDEOS"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION || list.getSelectedValue() == null) return;
		final VideoPlayer player = new VideoPlayer(list.getSelectedValue(), true);
		try {
			player.loadVideo();
		} catch (IOException x) {
			x.printStackTrace();
			JOptionPane.showMessageDialog(frame, x.getMessage());
			return;
		}
		JFrame window = new SimpleHelpLiquidLnfFrame();
		window.setTitle(list.getSelectedValue().getName());
		window.getContentPane().add(player.getRootComponent());
		window.setSize(1000, 700);
		window.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				player.cleanup();
			}
		});
		window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		window.setVisible(true);
		player.playFromIndex(0);
	}

	public void showMachine(Machine machine) {
		accessPanel.ensureElementSelected(machineModel.getAvailableMachinesGroup(), machine);
	}

	public void showAlert(LocatedAlert alert) {
		for (String id : alert.getTriggeredMachines()) {
			Machine machine = machineModel.getElementWithID(id);
			if (machine != null) showMachine(machine);
		}
	}

	/** Adds or updates the machine; one that has moved (as a new service does once it has its name) leaves its old group. */
	public void machineAdded(Machine machine) {
		Machine known = machineModel.getElementWithID(machine.getID());
		if (known != null && !Arrays.equals(known.getName().getGroup(), machine.getName().getGroup()))
			machineModel.removeElements(new Machine[] { known });
		machineModel.addElements(new Machine[] { machine });
	}

	public void machineOnline(Machine machine) {
		machineAdded(machine);
	}

	public void machineOffline(Machine machine) {
		machineAdded(machine);
	}

	public void machineDataChanged(Machine machine) {
		machineAdded(machine);
	}

	public void machineFilterableInfoChanged(Machine machine) {
		machineAdded(machine);
	}

	public void machineRemoved(Machine machine) {
		machineModel.removeElements(new Machine[] { machine });
	}

	public void alertAdded(ResourceContainer alert) {
		alertModel.addElements(new ResourceContainer[] { alert });
	}

	public void alertChanged(ResourceContainer alert) {
		alertAdded(alert);
	}

	public void alertRemoved(ResourceContainer alert) {
		alertModel.removeElements(new ResourceContainer[] { alert });
	}
}
