package com.syrorio.sdesktop.interfaces;

import com.syrorio.nodelink.vis.NLOptimisationFeed;
import com.syrorio.sdesktop.util.PortRedirector;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.utils.CursorInfo;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

/**
 * The viewing side's window, as the session controller and its channel controllers drive it.
 */
public interface ClientUserInterface
{
	Rectangle getGrabRectangle();
	void setScreenSize(int x, int y, int w, int h, ScreenDimension[] screens);
	void setPointerLocation(int x, int y);
	void setScreenPng(int x, int y, byte[] png);
	String requestMachinePassword();
	void promptForRdpConsoleSwitch();
	void addMessage(String user, String host, String message);
	void clearScreenImage();
	void connected();
	void disableChat();
	void disableDesktop();
	void doLicenseWait(int evalUses, int evalWait);
	JFrame getParentFrame();
	void promptMmoveFailure();
	void setConnected(boolean connected, String host);
	void setScreenImage(BufferedImage image, Rectangle[] changedRects);
	void showServerDisabledMessage();
	void stopReconnectsForRemoteClose();
	void updateFTPJobFinished(int jobID);
	void updateFTPProgress(int jobID, boolean forwards, String from, String to, int block, long total, int written);
	void keyLayoutAvailable();
	void setPortRedirector(PortRedirector i);
	void setCentreGreyOverlay(String message);
	void setTopLeftGreyOverlay(String message);
	void setCentreGreyOverlay(String message, long wait);
	void setTopLeftGreyOverlay(String message, long wait);
	void sendAllHotkeysToRemoteMachine(boolean turningOn);
	void setRemoteCursor(CursorInfo cInfo);
	void updateFTPProgressError(int jobID, String err);
	void showBlankScreenOrBlockedInputWarning(boolean screenError);
	void expectReboot();
	void expectCustomerTerminate();
	void expectSessionDeactivated();
	void expectSessionActivated();
	void expectSleep();
	void expectPowerOrLogoff();
	void expectWake();
	void setCanUninstallSG(boolean canUninstallSG);
	void requestEntireScreenForRecording();
	void updateCustomerIsTyping(String name);
	NLOptimisationFeed getNLOptimisationFeed();
	void upgradeStarted(int currentVersion, int targetVersion);
	void updateFTPProgress(int jobID, long size);
	void recommendTcp();
	void receivedTerminalOutput(byte[] terminalData);
	void firstConnect();
	void upgradeComplete();
	void upgradeFailed(boolean didStageOneWork);
}
