/*
 * A JFrame that puts itself in one of three modes: exclusive full screen on its graphics device,
 * an undecorated window covering the screen minus its insets, or an ordinary decorated window.
 * Every constructor sets exit on close, looks up the default screen device, applies the mode
 * through setMode and paints the content pane black. setMode falls back to the decorated window
 * when exclusive mode is not supported, when no device is found, or when the covering window
 * cannot be set up.
 */
package com.syrorio.utils.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.JFrame;

import utils.swing.SwingUtil;

/**
 * this should allow operation on computers that don't offer true
 * full screen capability.
 */
public class FullFrame extends JFrame {

    public static final int EXCLUSIVE = 0;
    public static final int FULL = 1;
    public static final int DECORATED = 2;

    /**
     * The default screen device, used only by isFullScreenCapable; setMode asks SwingUtil for the
     * device instead.
     */
    private GraphicsDevice defaultDevice = null;
    private int mode = EXCLUSIVE;

    public FullFrame() {
        this("");
    }

    public FullFrame(String title) {
        // Defaults to exclusive mode and makes the frame visible at once.
        this(title, EXCLUSIVE, true);
    }

    public FullFrame(String title, int mode, boolean setVisible) {
        super(title);
        fullframe_setup(mode, setVisible);
        setBackColor(Color.black);
    }

    public FullFrame(GraphicsConfiguration gc) {
        this("", gc);
    }

    public FullFrame(String title, GraphicsConfiguration gc) {
        this(title, EXCLUSIVE, gc);
    }

    public FullFrame(String title, int mode, GraphicsConfiguration gc) {
        super(title, gc);
        fullframe_setup(mode, true);
        setBackColor(Color.black);
    }

    private void fullframe_setup(int mode, boolean setVisible) {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        defaultDevice = env.getDefaultScreenDevice();
        setMode(mode, setVisible);
    }

    public void setBackColor(Color c) {
        getContentPane().setBackground(c);
        setBackground(c);
    }

    /**
     * Reports on the default screen, which may differ from the device setMode picks. Any
     * Throwable, including one from a missing device, yields false.
     */
    public boolean isFullScreenCapable() {
        try {
            return defaultDevice.isFullScreenSupported();
        } catch (Throwable t) {
            return false;
        }
    }

    public void setMode(int mode) {
        setMode(mode, true);
    }

    /**
     * Device that last got the exclusive window, kept so a later switch to DECORATED can hand the
     * screen back.
     */
    GraphicsDevice fullScreenDevice = null;

    public void setMode(int mode, boolean setVisible) {
        try {
            boolean isDisp = isDisplayable();
            // Stored before the switch; a fallback call from EXCLUSIVE overwrites it with
            // DECORATED.
            this.mode = mode;
            switch (mode) {
                case EXCLUSIVE:
                    // setUndecorated is only allowed on a frame that is not displayable, so a
                    // shown frame is disposed first and recreated when it is shown again.
                    if (isDisp) {
                        dispose();
                    }
                    try {
                        fullScreenDevice = SwingUtil.getGraphicsDeviceFor(this);

                        if (fullScreenDevice != null) {
                            if (fullScreenDevice.isFullScreenSupported()) {
                                setUndecorated(true);
                                setResizable(false);
                                System.out.println("[FullFrame] " + "Setting " + this + " to be full screen on " + fullScreenDevice + " / " + fullScreenDevice.getDefaultConfiguration());
                                // setFullScreenWindow shows the window itself, so the setVisible
                                // flag is not consulted on this path.
                                fullScreenDevice.setFullScreenWindow(this);
                            } else {
                                System.out.println("[FullFrame] " + "Full screen is NOT SUPPORTED on " + fullScreenDevice + " / " + fullScreenDevice.getDefaultConfiguration());
                                setMode(DECORATED, setVisible);
                            }
                        } else {
                            System.out.println("[FullFrame] " + "GraphicsDevice returned from SwingUtil was NULL");
                            setMode(DECORATED, setVisible);
                        }
                    } catch (Throwable t) {
                        System.out.println("full screen mode failed " + t);
                    }
                    break;
                case FULL:
                    if (isDisp) {
                        dispose();
                    }
                    try {
                        // Worked example: a 1920 by 1080 screen with a 40 pixel bottom inset gives
                        // a window at 0,0 sized 1920 by 1040.
                        setUndecorated(true);
                        setResizable(false);
                        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
                        setLocation(screenInsets.left, screenInsets.top);
                        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                        setSize(new Dimension(screenSize.width - screenInsets.left - screenInsets.right,
                                screenSize.height - screenInsets.top - screenInsets.bottom));
                        if (setVisible) {
                            setVisible(true);
                        }
                        this.mode = FULL;
                        // The break sits inside the try, so an exception skips it and control
                        // falls through into DECORATED.
                        break;
                    } catch (Throwable t) {
                        System.out.println("fake full screen mode failed " + t);
                    }
                    // on failure, fall back to a decorated window
                case DECORATED:
                    try {
                        if (fullScreenDevice != null) {
                            // Passing null ends exclusive mode so the frame can become an ordinary
                            // window.
                            fullScreenDevice.setFullScreenWindow(null);
                        }
                        if (isDisp) {
                            dispose();
                        }
                        setUndecorated(false);
                        if (setVisible) {
                            setVisible(true);
                        }
                    } catch (Throwable t) {
                        System.out.println("decorated mode failed " + t);
                    }
                    setResizable(true);
            }
            // Only a frame that was displayable before the switch is revalidated.
            if (isDisp) {
                validate();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public int getMode() {
        return mode;
    }

}
