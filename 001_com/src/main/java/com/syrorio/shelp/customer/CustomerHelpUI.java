package com.syrorio.shelp.customer;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.shelp.common.CommonHelpUtil;
import com.syrorio.shelp.proxy.types.Customer;

import java.net.URL;

import javax.swing.JFrame;
import javax.swing.RootPaneContainer;

import jwrapper.jwutils.JWSystem;
import jwrapper.updater.JWLaunchProperties;

import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;

/**
 * The customer program: shares this desktop through the server of the launch properties' update URL (the
 * setting, e.g. http://127.0.0.1:5090). It takes the server's parameters and translations, shows the disclaimer
 * and details the server asks for, then queues the customer for a technician. With the launch property
 * presentation=<name> it presents this desktop instead, as the presenter of the presentation a technician
 * registered under that name.
 */
public class CustomerHelpUI extends CommonHelpUtil {

	private final URL server;

	public CustomerHelpUI(RootPaneContainer rpc, URL server) {
		super(rpc, getDemoNameProperty() != null);
		this.server = server;
	}

	public static void main(String[] args) throws java.io.IOException {
		try {
			start();
		} catch (Exception e) {
			throw new java.io.IOException(e);
		}
	}

	/** Loads the server's parameters and translations, opens the customer window and starts the customer. */
	public static CustomerHelpUI start() throws Exception {
		SimpleHelpLiquidLnfFrame frame = new SimpleHelpLiquidLnfFrame();
		CustomerHelpUI customer = new CustomerHelpUI(frame, new URL(JWSystem.getUpdateURL()));
		customer.loadTranslations();
		customer.loadNativeLibraries(true);
		frame.setTitle(ClientBranding.get().getApplicationName(false));
		frame.setSize(400, 600);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		customer.startCustomer();
		return customer;
	}

	public String getHost() {
		return server.getHost();
	}

	public int getPort() {
		return server.getPort();
	}

	public String getConnectURL() {
		return getCodeBase() + "technician";
	}

	public String getCodeBase() {
		return server.getProtocol() + "://" + server.getHost() + ":" + server.getPort() + "/";
	}

	private static String getDemoNameProperty() {
		return JWLaunchProperties.getPropertyPossiblyNull("presentation");
	}

	public String getDemoName() {
		return getDemoNameProperty();
	}

	/** The presenter: a demo customer carrying the presentation's name; no password, details or privacy asked. */
	public Customer getDemoCustomerType() {
		Customer presenter = new Customer(Customer.TYPE_DEMO);
		presenter.setDetailsKeys(new String[] {"SDemoName", "SDemoPass", "SDemoDesc", "SDemoPrivate", "SDemoSecure", "SDemoDetails"});
		presenter.setDetailsValues(new String[] {getDemoName(), "", "", "false", "false", "false"});
		return presenter;
	}
}
