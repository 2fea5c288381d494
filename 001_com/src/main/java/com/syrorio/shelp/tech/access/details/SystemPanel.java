/*
 * Lays out a machine's details in a grid (name with OS icon, hostname, status, OS, Wi-Fi, an
 * optional last-restart time and the last-access time), with a screenshot panel in the right-hand
 * column. initSystemPanelWith fills the labels from a Machine and its MachineInfo. It then starts
 * a once-per-second task on a Timer shared by all instances, and that task keeps refreshing the
 * time texts and the status label. initUIWithPermissions sets whether screenshots may be shown,
 * and setImage only reveals an image while that flag is true. Clicking the screenshot asks the
 * MachineDetailsPanel for a larger view, and title edits are reported to that panel as a listener.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.MachineDetailsPanel;
import com.syrorio.shelp.tech.access.contents.ui.MachineStatusLabel;
import com.syrorio.shelp.tech.customer.OSIconLoader;
import com.syrorio.shelp.tech.utils.WifiIcon;
import com.syrorio.shelp.util.EasyDateTimeFormatter;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import utils.swing.ScaledShadowImagePanel;
import utils.swing.components.JEditableLabel;
import utils.swing.customlaf.SHStyle;
import utils.swing.layout.GbPanel;
import utils.switches.Switches;

public class SystemPanel extends GbPanel
{

    /**
     * Allows up to nine integer digits and at most one decimal, so 73.46 prints as 73.5 and 54.0
     * as 54.
     */
    DecimalFormat df = new DecimalFormat( "########0.#" );

    JLabel hostname = new JLabel();

    JLabel lastPing = new JLabel();

    JLabel lastRestart = new JLabel();

    JLabel os = new JLabel();

    JLabel wifi = new JLabel();
    
    JLabel osIconLabel = new JLabel();

    MachineStatusLabel inUse = new MachineStatusLabel();

    JLabel inUseLabel;

    JEditableLabel title = new JEditableLabel( true );

    private ElapsedTimeFormatter eformat = new ElapsedTimeFormatter();

    private ScaledShadowImagePanel screenShotImagePanel = new ScaledShadowImagePanel();

    private Machine machine;

    private Cursor iBeam = Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR );

    private MachineDetailsPanel detailsPanel;

    private TimerTask refreshTimeTask;

    /**
     * Static, so one timer thread runs the refresh tasks of every SystemPanel; each read or change
     * of refreshTimeTask that touches the timer locks on it.
     */
    private static Timer autoUpdateTimer = new Timer();

    private EasyDateTimeFormatter dateFormat = new EasyDateTimeFormatter();

    private JLabel lastRestartLabel;

    private JLabel wifiLabel;

    /**
     * Prints the current time in the default locale's long-date, short-time format.
     */
    public static void main( String[] args )
    {
        DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.SHORT );
        System.out.println( dateFormat.format( new Date( System.currentTimeMillis() ) ) );
    }

    public SystemPanel( MachineDetailsPanel panel )
    {
        super( new Insets( 0, 0, 0, 0 ) );
        this.detailsPanel = panel;
        initSystemPanelUI();
        // The details panel may be null; in that case title edits are not reported to anyone.
        if ( detailsPanel != null )
        {
            title.addListener( detailsPanel );
        }
        title.setFont( SHStyle.largeFont );

        title.addMouseListener( new MouseListener()
        {

            @Override
            public void mouseReleased( MouseEvent e )
            {
            }

            @Override
            public void mousePressed( MouseEvent e )
            {
            }

            // An exit event whose point still lies inside the title's bounds is ignored. Otherwise
            // a null cursor makes the title inherit its parent's cursor again.
            @Override
            public void mouseExited( MouseEvent e )
            {
                if ( title.getBounds().contains( e.getPoint() ) )
                    return;
                title.setCursor( null );
            }

            @Override
            public void mouseEntered( MouseEvent e )
            {
                title.setCursor( iBeam );
            }

            @Override
            public void mouseClicked( MouseEvent e )
            {
            }
        } );

    }

    private boolean canViewScreenshots = false;

    /**
     * Formats the absolute last-restart time as weekday, day, short month, 24-hour time and time
     * zone.
     */
    private SimpleDateFormat datef=new SimpleDateFormat( "E d MMM HH:mm z" );

    private void initSystemPanelUI()
    {
        // Y is the next grid row. Each Y++ after a value is placed moves the following
        // caption/value pair down one row.
        int Y = 0;
        Border border = BorderFactory.createEmptyBorder( 3, 3, 3, 3 );
        osIconLabel .setBorder( border );
        title.setBorder( BorderFactory.createEmptyBorder( 3, 0, 3, 3 ) );
        hostname.setBorder( border );
        os.setBorder( border );
        wifi.setBorder( border );
        lastPing.setBorder( border );
        lastRestart.setBorder( border );
        inUse.setBorder( border );
        screenShotImagePanel.setBorder( border );
        screenShotImagePanel.setHoverColor( AccessStyle.TREE_SELECTION_COLOR );
        screenShotImagePanel.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent e )
            {
                detailsPanel.showBigScreenshot();
            }
        } );

        JLabel hostnameLabel = new JLabel( Language.get( "HOSTNAME" ) );
        inUseLabel = new JLabel( Language.get( "STATUS" ) );
        wifiLabel = new JLabel( Language.get( "WIFI_COMBINED" ) );
        JLabel osLabel = new JLabel( Language.get( "OPERATING_SYSTEM" ) );
        lastRestartLabel = new JLabel( Language.get( "LAST_RESTARTED" ) );
        JLabel lastPingLabel = new JLabel( Language.get( "LAST_ACCESSED" ) );

        hostnameLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        wifiLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        osLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        inUseLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        lastRestartLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        lastPingLabel.setHorizontalAlignment( SwingConstants.RIGHT );

        hostnameLabel.setForeground( SHStyle.EXAMPLE_TEXT_COLOR );
        wifiLabel.setForeground( SHStyle.EXAMPLE_TEXT_COLOR );
        osLabel.setForeground( SHStyle.EXAMPLE_TEXT_COLOR );
        inUseLabel.setForeground( SHStyle.EXAMPLE_TEXT_COLOR );
        lastRestartLabel.setForeground( SHStyle.EXAMPLE_TEXT_COLOR );
        lastPingLabel.setForeground( SHStyle.EXAMPLE_TEXT_COLOR );

        Insets rightBorder = new Insets( 0, 0, 0, 3 );
        // Column 0 holds the OS icon, column 1 the right-aligned captions, column 2 the values and
        // column 3 the screenshot.
        this.add( osIconLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL );
        this.add( title, 1, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL );
        this.add( hostnameLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, rightBorder );
        this.add( hostname, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
        this.add( inUseLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, rightBorder );
        this.add( inUse, 2, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
        this.add( osLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, rightBorder );
        this.add( os, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
        this.add( wifiLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, rightBorder );
        this.add( wifi, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );

        // The last-restart row is only added to the grid when this switch is on;
        // updatePingTimeLabel checks the same switch before showing it.
        if ( Switches.SH_1446_showUptimeInUI )
        {
            this.add( lastRestartLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, rightBorder );
            this.add( lastRestart, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
        }

        this.add( lastPingLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, rightBorder );
        this.add( lastPing, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
        // An empty filler with weight in both directions and BOTH fill takes up the spare space
        // below the last value row.
        this.add( new JPanel(), 2, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0,
                        0, 0, 0 ) );
        // Added last so that Y equals the number of rows placed, letting the screenshot span from
        // row 0 down through all of them.
        this.add( screenShotImagePanel, 3, 0, 1, Y, 0, 100, GridBagConstraints.CENTER, GridBagConstraints.BOTH );
    }

    /**
     * The null check is needed because the superclass constructor can call setBackground before
     * this class's field initializers have created screenShotImagePanel.
     */
    @Override
    public void setBackground( Color bg )
    {
        super.setBackground( bg );
        if ( screenShotImagePanel != null )
        {
            screenShotImagePanel.setBackground( bg );
        }
    }

    /**
     * Expects a non-null machine, while its MachineInfo may be null. With no info, the hostname
     * and OS values are hidden (their captions stay visible) and Wi-Fi is not shown.
     */
    public void initSystemPanelWith( Machine machine )
    {

        inUse.setMachine( machine );
        MachineInfo info = machine.getMachineInfo();

        ImageIcon osIcon;
        if ( machine.isAvailable() )
        {
            osIcon = OSIconLoader.getOSIcon( machine.getOsBaseType(), machine.getOsVariant() );
        }
        else
        {
            osIcon = OSIconLoader.getOSIconDisabled( machine.getOsBaseType(), machine.getOsVariant() );
        }
        title.setText( "<html>" + machine.getMachineName().getName() );
        osIconLabel.setIcon( osIcon );
        this.hostname.setVisible( info != null );
        this.os.setVisible( info != null );

        if ( info != null )
        {
            this.hostname.setText( info.getHostname() );
            this.os.setText( info.getOsNameWithBitness() );
        }

        // Wi-Fi appears only for an available machine that reports a positive link speed.
        boolean showWifi = machine.isAvailable() && info != null && info.getWifiMbit() > 0;

        this.wifiLabel.setVisible( showWifi );
        this.wifi.setVisible( showWifi );

        if ( showWifi )
        {
            // The signal is clamped to 0..100 for both the icon and the text.
            double signal = info.getWifiSignalPc();
            if ( signal < 0.0 )
                signal = 0.0;
            if ( signal > 100.0 )
                signal = 100.0;
            WifiIcon icon = new WifiIcon( signal );
            double mbit = info.getWifiMbit();
            // Speeds above 9.9 lose their fraction, so 54.7 shows as 54 while 5.5 keeps its
            // decimal. A full line then reads, for example, 73.5% (54 Mbps).
            if ( mbit > 9.9 )
            {
                mbit = (int) mbit;
            }

            wifi.setIcon( icon );
            wifi.setText( df.format( signal ) + "% (" + df.format( mbit ) + " Mbps)" );
        }

        // Runs after the labels are filled, refreshing the time texts for the new machine and
        // starting the per-second task if this panel has none.
        updatePingTime( machine );
        revalidate();
        repaint();
    }

    /**
     * Stores the machine that the timer task reads, refreshes the labels once, then schedules a
     * task only if this panel has none yet. Later calls with another machine reuse the existing
     * task, which picks up the new field value.
     */
    private void updatePingTime( Machine machine )
    {
        this.machine = machine;
        updatePingTimeLabel();
        if ( machine != null )
        {
            synchronized ( autoUpdateTimer )
            {
                if ( refreshTimeTask == null )
                {
                    refreshTimeTask = new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            updatePingTimeLabel();
                            inUse.updateTimer();
                        }
                    };

                    // Starts with zero delay and repeats every 1000 ms; the task runs on the
                    // timer's background thread, not on the Swing event thread.
                    autoUpdateTimer.scheduleAtFixedRate( refreshTimeTask, 0, 1000 );
                }
            }
        }
    }

    /**
     * With no machine set, this panel's task is cancelled and purged from the shared timer, and no
     * label changes.
     */
    public void updatePingTimeLabel()
    {
        if ( machine == null )
        {
            synchronized ( autoUpdateTimer )
            {
                if ( refreshTimeTask != null )
                {
                    refreshTimeTask.cancel();
                    autoUpdateTimer.purge();
                }
            }
            return;
        }

        // A last-ping time of 0 is shown as the localized UNKNOWN text.
        if ( machine.getLastPingTimeMillis() == 0 )
        {
            this.lastPing.setText( Language.get( "UNKNOWN" ) );
        }
        else
        {
            if ( machine.isAvailable() )
            {
                // Ages under one second are raised to 1000 ms, so a ping from 300 ms ago is
                // formatted as 1000 ms.
                long time = System.currentTimeMillis() - machine.getLastPingTimeMillis();
                // dont show < 1 second
                time = Math.max( 1000, time );
                this.lastPing.setText( eformat.getFormattedTimeAgo( time ) );
            }
            else
            {
                // For an unavailable machine, the absolute time of the last ping is added in
                // parentheses after the elapsed time.
                long time = System.currentTimeMillis() - machine.getLastPingTimeMillis();
                // dont show < 1 second
                time = Math.max( 1000, time );
                this.lastPing.setText( eformat.getFormattedTimeAgo( time ) + " (" + dateFormat.formatDateTime( machine.getLastPingTimeMillis() ) + ")" );

            }
        }
        if ( Switches.SH_1446_showUptimeInUI )
        {
            // A UTC restart time of 0 hides the row. Otherwise the uptime and the displayed date
            // come from the local restart time.
            if ( machine.getMachineInfo() != null && machine.getMachineInfo().getLastRestartedUTC() != 0 )
            {
                this.lastRestart.setVisible( true );
                this.lastRestartLabel.setVisible( true );
                long lastRestarted = machine.getMachineInfo().getLastRestartedLocal();
                long uptimeMs = System.currentTimeMillis() -lastRestarted;
                
                this.lastRestart.setText( eformat.getFormattedTimeAgo( uptimeMs ) + " (" + datef.format(lastRestarted ) + ")" );
            }
            else
            {
                this.lastRestart.setVisible( false );
                this.lastRestartLabel.setVisible( false );
            }
        }
        else
        {
            this.lastRestart.setVisible( false );
            this.lastRestartLabel.setVisible( false );

        }
    }

    /**
     * The image is always handed to the panel, but the panel is visible only when screenshots are
     * permitted and the image is non-null.
     */
    public void setImage( Image screenshot )
    {
        this.screenShotImagePanel.setImage( screenshot );
        if ( canViewScreenshots && screenshot != null )
        {
            this.screenShotImagePanel.setVisible( true );
        }
        else
        {
            this.screenShotImagePanel.setVisible( false );
        }
    }

    /**
     * Shows the screenshot panel whenever screenshots are permitted, even before any image is set;
     * setImage later applies the same rule plus its null check.
     */
    public void initUIWithPermissions( TechGroupPermissions permissions )
    {
        canViewScreenshots = permissions.canViewScreenshots();
        if ( canViewScreenshots )
        {
            this.screenShotImagePanel.setVisible( true );
        }
        else
        {
            this.screenShotImagePanel.setVisible( false );
        }
    }
}
