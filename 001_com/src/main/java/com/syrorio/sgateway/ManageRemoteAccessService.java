package com.syrorio.sgateway;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import jwrapper.jwutils.JWGenericOS;
import jwrapper.jwutils.JWSystem;

import servicemanager.OSServiceManager;

import utils.message.Message;
import utils.message.MessageUtils;
import utils.string.HexData;

/**
 * The elevated program behind the virtual app "Manage Remote Access Service". The configurator, and the service when
 * it removes itself, fork it with an action in the launch properties: install the OS service that runs the Remote
 * Access Service, remove it, or write serviceconfig.xml, which only an elevated user may change. It replies over the
 * mapped channel whose files the forking side names: 655361 when the action succeeded, 655362 (message, details)
 * when it failed.
 */
public class ManageRemoteAccessService {

    public static final String PROPERTY_ACTION = "manage_ras_action";
    public static final String PROPERTY_SERVICE_DIR = "manage_ras_service_dir";
    public static final String PROPERTY_START_LAUNCHER_PATH = "manage_ras_start_launcher";
    public static final String PROPERTY_STOP_LAUNCHER_PATH = "manage_ras_stop_launcher";
    public static final String PROPERTY_CONFIG_FILE = "manage_ras_config_file";
    public static final String PROPERTY_CONFIG_FILE_XML = "manage_ras_config_xml";
    public static final String PROPERTY_CHANNEL_SERVER = "manage_ras_channel_server";
    public static final String PROPERTY_CHANNEL_CLIENT = "manage_ras_channel_client";

    public static final String VALUE_ACTION_INSTALL = "install";
    public static final String VALUE_ACTION_REMOVE = "remove";
    public static final String VALUE_ACTION_SAVECONFIG = "saveconfig";

    /** The OS service carries the name of the service's start launcher and virtual app. */
    private static final String SERVICE_NAME = "SimpleGatewayService";

    public static void main(String[] args) {
        String action = JWSystem.getAppLaunchProperty(PROPERTY_ACTION);
        System.out.println("[ManageRemoteAccessService] Action: " + action);
        Message reply;
        try {
            if (action.equals(VALUE_ACTION_INSTALL)) {
                installSgService(JWSystem.getAppLaunchProperty(PROPERTY_START_LAUNCHER_PATH), JWSystem.getAppLaunchProperty(PROPERTY_STOP_LAUNCHER_PATH),
                        JWSystem.getAppLaunchProperty(PROPERTY_SERVICE_DIR), getLivenessFile());
            } else if (action.equals(VALUE_ACTION_REMOVE)) {
                uninstallSgService(JWSystem.getAppLaunchProperty(PROPERTY_SERVICE_DIR));
            } else if (action.equals(VALUE_ACTION_SAVECONFIG)) {
                saveConfig(JWSystem.getAppLaunchProperty(PROPERTY_CONFIG_FILE), JWSystem.getAppLaunchProperty(PROPERTY_CONFIG_FILE_XML));
            } else {
                throw new IllegalArgumentException("Unknown action '" + action + "'");
            }
            reply = new Message(655361);
        } catch (Throwable t) {
            t.printStackTrace();
            StringWriter details = new StringWriter();
            t.printStackTrace(new PrintWriter(details));
            reply = new Message(655362);
            reply.append(t.getMessage() != null ? t.getMessage() : t.toString());
            reply.append(details.toString());
        }
        reply(reply);
    }

    /**
     * Parses the config first, so a damaged one fails here and leaves the file as it was. An empty path means the
     * standard location.
     */
    private static void saveConfig(String path, String hexXml) throws Exception {
        SimpleGatewayConfig config = new SimpleGatewayConfig(HexData.hexStringToByteArray(hexXml));
        File file = path.length() > 0 ? new File(path) : SimpleGatewayConfig.getConfigLocation();
        config.save(file, true);
        JWGenericOS.setReadableForAllUsers(file, false);
        System.out.println("[ManageRemoteAccessService] Saved config to " + file);
    }

    /** The forking side reads what this side appends to the client file of the channel. */
    private static void reply(Message m) {
        String client = JWSystem.getAppLaunchProperty(PROPERTY_CHANNEL_CLIENT);
        if (client.length() == 0) {
            System.out.println("[ManageRemoteAccessService] No channel to reply on");
            return;
        }
        try (OutputStream out = new FileOutputStream(client, true)) {
            MessageUtils.writeMessage(out, m);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /** The file the service touches while it runs; the OS service is seen as hung when it goes stale. */
    public static File getLivenessFile() {
        return new File(JWSystem.getAllAppVersionsSharedFolder(), "sgalive");
    }

    /**
     * Installs the OS service that runs the start launcher in serviceDir at boot and the stop launcher at shutdown.
     * The liveness file is made here, writable for all, because the service only touches it.
     */
    public static void installSgService(String startLauncher, String stopLauncher, String serviceDir, File liveness) throws Exception {
        System.out.println("[ManageRemoteAccessService] Installing service " + SERVICE_NAME + " from " + serviceDir);
        liveness.getParentFile().mkdirs();
        liveness.createNewFile();
        JWGenericOS.setWritableForAllUsers(liveness, false);
        OSServiceManager.install(SERVICE_NAME, serviceDir, startLauncher, stopLauncher, liveness);
    }

    public static void uninstallSgService(String serviceDir) throws Exception {
        System.out.println("[ManageRemoteAccessService] Removing service " + SERVICE_NAME + " of " + serviceDir);
        if (!OSServiceManager.uninstall(SERVICE_NAME))
            System.out.println("[ManageRemoteAccessService] Service was not installed");
    }
}
