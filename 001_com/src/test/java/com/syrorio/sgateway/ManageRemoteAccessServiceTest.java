package com.syrorio.sgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import jwrapper.jwutils.JWSystem;
import jwrapper.updater.JWLaunchProperties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import servicemanager.OSServiceManager;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.message.mappedfile.MFMessageHandler;
import utils.message.mappedfile.MessageHandler;
import utils.stream.MappedChannel;
import utils.string.HexData;

public class ManageRemoteAccessServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String oldRoot;

	@Before
	public void setUp() {
		oldRoot = System.getProperty("jwrapper.root");
		System.setProperty("jwrapper.root", tmp.getRoot().getPath());
		System.setProperty("servicemanager.root", new File(tmp.getRoot(), "os").getPath());
	}

	@After
	public void tearDown() {
		if (oldRoot == null) System.clearProperty("jwrapper.root");
		else System.setProperty("jwrapper.root", oldRoot);
		System.clearProperty("servicemanager.root");
	}

	/**
	 * As the configurator saves: the manage app is forked as the virtual app with the config in its launch properties,
	 * writes serviceconfig.xml and replies OK over the mapped channel.
	 */
	@Test
	public void saveConfigForkedWritesConfigAndRepliesOK() throws Exception {
		File configFile = new File(tmp.getRoot(), "serviceconfig.xml");
		SimpleGatewayConfig config = new SimpleGatewayConfig();
		config.setName("Office/pc1");
		config.setURLs(new String[] { "udp://127.0.0.1:5401" });
		Properties props = new Properties();
		props.setProperty(ManageRemoteAccessService.PROPERTY_ACTION, ManageRemoteAccessService.VALUE_ACTION_SAVECONFIG);
		props.setProperty(ManageRemoteAccessService.PROPERTY_CONFIG_FILE, configFile.getPath());
		props.setProperty(ManageRemoteAccessService.PROPERTY_CONFIG_FILE_XML, HexData.byteArrayToHexString(config.save(true)));
		File serverFile = tmp.newFile("server");
		File clientFile = tmp.newFile("client");
		props.setProperty(ManageRemoteAccessService.PROPERTY_CHANNEL_SERVER, serverFile.getPath());
		props.setProperty(ManageRemoteAccessService.PROPERTY_CHANNEL_CLIENT, clientFile.getPath());

		JWSystem.forkVirtualApp("Manage Remote Access Service", props, null, true, false);
		final BlockingQueue<Message> replies = new ArrayBlockingQueue<Message>(5);
		new MFMessageHandler(MappedChannel.openAsServer(serverFile, clientFile, 60000), new MessageHandler() {
			public void handleMessage(Message m) {
				replies.add(m);
			}

			public void closed() {
			}
		});
		Message reply = replies.poll(60, TimeUnit.SECONDS);
		assertEquals(655361, reply.getType());
		SimpleGatewayConfig saved = new SimpleGatewayConfig(configFile);
		assertEquals("Office/pc1", saved.getName());
		assertEquals("udp://127.0.0.1:5401", saved.getRawURLs()[0]);
	}

	/**
	 * Install reaches the OS service manager with the launchers and makes the liveness file, and the service manager
	 * starts the service in its folder; remove runs the stop launcher and takes the service out.
	 */
	@Test
	public void installThenRemoveGoThroughServiceManager() throws Exception {
		File dir = tmp.newFolder("ras");
		String start = launcher(dir, "SimpleGatewayService", "echo running > started"), stop = launcher(dir, "StopSimpleGatewayService", "echo done > stopped");
		Properties props = new Properties();
		props.setProperty(ManageRemoteAccessService.PROPERTY_ACTION, ManageRemoteAccessService.VALUE_ACTION_INSTALL);
		props.setProperty(ManageRemoteAccessService.PROPERTY_SERVICE_DIR, dir.getPath());
		props.setProperty(ManageRemoteAccessService.PROPERTY_START_LAUNCHER_PATH, start);
		props.setProperty(ManageRemoteAccessService.PROPERTY_STOP_LAUNCHER_PATH, stop);
		assertEquals(655361, run(props).getType());
		Properties record = new Properties();
		try (InputStream in = new FileInputStream(OSServiceManager.getRecordFile("SimpleGatewayService"))) {
			record.load(in);
		}
		assertEquals(start, record.getProperty("start"));
		assertEquals(stop, record.getProperty("stop"));
		assertTrue(ManageRemoteAccessService.getLivenessFile().exists());
		for (int i = 0; i < 100 && !new File(dir, "started").exists(); i++) Thread.sleep(100);
		assertTrue("the service was not started", new File(dir, "started").exists());

		props.setProperty(ManageRemoteAccessService.PROPERTY_ACTION, ManageRemoteAccessService.VALUE_ACTION_REMOVE);
		assertEquals(655361, run(props).getType());
		assertFalse(OSServiceManager.getRecordFile("SimpleGatewayService").exists());
		assertTrue("the service was not stopped", new File(dir, "stopped").exists());
	}

	private static String launcher(File dir, String name, String command) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), ("#!/bin/sh\n" + command + "\n").getBytes());
		f.setExecutable(true);
		return f.getPath();
	}

	/** A damaged config is refused with a message and details, and the file on disk stays as it was. */
	@Test
	public void damagedConfigRepliesFailedAndKeepsFile() throws Exception {
		File configFile = tmp.newFile("serviceconfig.xml");
		Properties props = new Properties();
		props.setProperty(ManageRemoteAccessService.PROPERTY_ACTION, ManageRemoteAccessService.VALUE_ACTION_SAVECONFIG);
		props.setProperty(ManageRemoteAccessService.PROPERTY_CONFIG_FILE, configFile.getPath());
		props.setProperty(ManageRemoteAccessService.PROPERTY_CONFIG_FILE_XML, HexData.stringToHexString("<SimpleGatewayConfig><Name>"));
		Message reply = run(props);
		assertEquals(655362, reply.getType());
		assertTrue(reply.getAsString(1).length() > 0);
		assertEquals(0, configFile.length());
	}

	/** Runs the program in this JVM with the given launch properties and returns its reply. */
	private Message run(Properties props) throws Exception {
		File clientFile = File.createTempFile("client", "", tmp.getRoot());
		props.setProperty(ManageRemoteAccessService.PROPERTY_CHANNEL_CLIENT, clientFile.getPath());
		try {
			for (String key : props.stringPropertyNames()) JWLaunchProperties.overrideProperty(key, props.getProperty(key));
			ManageRemoteAccessService.main(new String[0]);
		} finally {
			for (String key : props.stringPropertyNames()) JWLaunchProperties.deleteProperty(key);
		}
		try (InputStream in = new FileInputStream(clientFile)) {
			return MessageUtils.readMessage(in);
		}
	}
}
