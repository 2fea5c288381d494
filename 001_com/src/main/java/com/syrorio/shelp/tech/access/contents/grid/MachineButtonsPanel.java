/*
 * Builds the one-row action strip shown on a machine tile and forwards presses on its icons to an
 * AccessPanelListener. initFor rebuilds the row for a given machine: for an available machine, a
 * monitoring switch or blank slot, an upgrade or restart icon or blank slot, then connect with a
 * drop-down arrow; for an unavailable one, only a clear icon when permitted. All icons share one
 * mouse listener that restarts the pressed label's fade animation before acting, and a FadeLabel
 * detaches its mouse listeners until the fade ends, so presses during the fade are ignored. Every
 * handler acts on the machine stored by initFor, so it must be called before any press.
 */
package com.syrorio.shelp.tech.access.contents.grid;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.AccessStyle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import utils.swing.components.switches.steelcheckbox.ColorDef;
import utils.swing.components.switches.steelcheckbox.SteelCheckBox;
import utils.swing.icons.FadeIcon;
import utils.swing.images.ImageLoader;

public class MachineButtonsPanel
{
  /**
   * The panel is made non-opaque, so Swing would not fill its background; filling it here lets the
   * nearly opaque white (alpha 240) show over what lies beneath.
   */
  private JPanel rootComponent = new JPanel()
  {
    public void paintComponent(Graphics g)
    {
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
      super.paintComponent(g);
    }
  };

  private JLabel connectLabel;
  private JLabel clearLabel;
  private JLabel updateLabel;
  private JLabel restartLabel;
  private SteelCheckBox monitorButton;
  private AccessPanelListener accessPanelListener;
  private Machine machine;
  private JLabel connectAdvancedLabel;
  private JPanel connectButtonPanel;

  public MachineButtonsPanel(AccessPanelListener accessPanelListener)
  {
    this.accessPanelListener = accessPanelListener;
    

    // 191 equals GridMachineRenderer's inner width (200 - 2 * 4 - 1).
    int width = 191;
    int height = 30;

    Dimension size = new Dimension(width, height);
    rootComponent.setSize(size);
    rootComponent.setPreferredSize(size);

    // Toggling the switch sends its new state for the current machine through monitorListener.
    monitorButton = new SteelCheckBox(ColorDef.GREEN);
    monitorButton.setBackground(AccessStyle.GRID_BACKGROUND);
    monitorButton.addActionListener(monitorListener);

    // Each action icon is wrapped in a FadeIcon so a press plays an animation; the clear icon uses
    // the disabled rendering of the cross image.
    connectLabel = new FadeLabel(new FadeIcon(ImageLoader.getImageIcon("images/glyph/glyph_connect.png"), 30, 60, 1, false));
    connectLabel.setHorizontalAlignment(SwingConstants.RIGHT);

    // A plain JLabel, not a FadeLabel, so toggle leaves it alone and its listener stays attached
    // after a press.
    connectAdvancedLabel = new JLabel(ImageLoader.getImageIcon("images/glyph/glyph_downarrow.png"));

    clearLabel = new FadeLabel(new FadeIcon(ImageLoader.getImageIconDisabled("images/16/general/cross.png"), 30, 60, 1, false));
    clearLabel.setHorizontalAlignment(SwingConstants.RIGHT);

    updateLabel = new FadeLabel(new FadeIcon(ImageLoader.getImageIcon("images/glyph/glyph_upgrade.png"), 30, 60, 1, false));
    updateLabel.setHorizontalAlignment(SwingConstants.CENTER);
    restartLabel = new FadeLabel(new FadeIcon(ImageLoader.getImageIcon("images/glyph/glyph_restart.png"), 30, 60, 1, false));
    restartLabel.setHorizontalAlignment(SwingConstants.CENTER);

    rootComponent.setOpaque(false);
    rootComponent.setBackground(new Color(255,255,255,240));
    
    // One row with as many equal-width columns as children, so blank JLabel placeholders keep the
    // connect cell in the third column.
    rootComponent.setLayout(new GridLayout(1, 0));
    rootComponent.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, AccessStyle.GROUP_TITLE_BORDER_TOP), 
            BorderFactory.createEmptyBorder(0, 5, 3, 5)));
    
    // Connect icon and its drop-down arrow share a single grid cell.
    connectButtonPanel = new JPanel(new BorderLayout(5, 0));
    connectButtonPanel.add(connectLabel, BorderLayout.CENTER);
    connectButtonPanel.add(connectAdvancedLabel, BorderLayout.EAST);

    // One instance serves all five labels and tells them apart by event source.
    FadeIconInvokeListener animateListener = new FadeIconInvokeListener();
    connectLabel.addMouseListener(animateListener);
    clearLabel.addMouseListener(animateListener);
    restartLabel.addMouseListener(animateListener);
    updateLabel.addMouseListener(animateListener);
    connectAdvancedLabel.addMouseListener(animateListener);
    
    connectLabel.setOpaque(false);
    monitorButton.setOpaque(false);
    
  }

  public JPanel getRootComponent()
  {
    return rootComponent;
  }

  private ActionListener monitorListener = new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
      accessPanelListener.setMonitoring(machine, monitorButton.isSelected());
    }
  };

  public void initFor(Machine machine)
  {
    this.machine = machine;
    // The persistent-connection permission governs the upgrade, restart and clear icons.
    boolean canManageServices = accessPanelListener.getTechClient().getTechUser().getPermissions().canManagePersistentConnections();

    if (machine.isAvailable())
    {
      // so that we can recompute the order of the buttons.
      rootComponent.removeAll();

      boolean allowedToManageMonitoring = accessPanelListener.getTechClient().getTechUser().getPermissions().canManageMonitoring();
      // The switch appears only with permission and when the machine both supports and allows
      // monitoring.
      if (allowedToManageMonitoring && machine.supportsMonitoring() && machine.allowMonitoring())
      {
        // monitoring enabled
        rootComponent.add(monitorButton);
      }
      else
      {
        // monitoring disabled for machine - add placeholder
        rootComponent.add(new JLabel());
      }

      // Upgrade takes precedence over restart when both are needed.
      if (canManageServices && machine.needsUpgrading())
      {
        rootComponent.add(updateLabel);
      }
      else if (canManageServices && machine.needsRestarting())
      {
        rootComponent.add(restartLabel);
      }
      else
      {
        rootComponent.add(new JLabel());
      }

      rootComponent.add(connectButtonPanel);
      monitorButton.setSelected(machine.isMonitored());
    }
    else
    {
      // Unavailable machines show only the clear icon, or an empty strip without the permission.
      rootComponent.removeAll();
      if (canManageServices)
      {
        rootComponent.add(clearLabel);
      }

    }

    // Children changed, so the layout must be recomputed and the strip redrawn.
    rootComponent.revalidate();
    rootComponent.repaint();

  }
  
  private JPopupMenu getCustomerConnectOptionsMenu()
  {
    return accessPanelListener.getMachineConnectionMenu(machine);
  }

  class FadeIconInvokeListener extends MouseAdapter
  {
    @Override
    public void mousePressed(final MouseEvent e)
    {
      // Restarting first detaches the label's listeners, so further presses are ignored until the
      // fade ends; this call still finishes.
      toggle(e.getSource());

      if (e.getSource() == connectLabel)
      {
          accessPanelListener.connectToMachine(machine);
      }

      else if (e.getSource() == clearLabel)
      {
        accessPanelListener.stopOrForgetMachines(new Machine[] { machine });
      }

      else if (e.getSource() == updateLabel)
      {
        accessPanelListener.upgradeMachines(new Machine[] { machine });

      }
      else if (e.getSource() == restartLabel)
      {
        accessPanelListener.setAutoUpdating(new Machine[] { machine }, true);
      }
      else if (e.getSource() == connectAdvancedLabel)
      {
        JComponent source = (JComponent) e.getSource();
        JPopupMenu menu = getCustomerConnectOptionsMenu();
        // The connection options menu opens just below the arrow, aligned to its left edge.
        menu.show((Component) e.getSource(), 0, source.getHeight());
      }

      // Press, click and release are all marked consumed so listeners that check isConsumed can
      // skip them.
      e.consume();
    }

    @Override
    public void mouseClicked(final MouseEvent e)
    {
      e.consume();
    }

    @Override
    public void mouseReleased(final MouseEvent e)
    {
      e.consume();
    }

    private void toggle(Object source)
    {
      if (source instanceof FadeLabel)
      {
        FadeLabel label = (FadeLabel) source;
        label.restart();
      }

    }
  }

  class FadeLabel extends JLabel implements FadeIcon.FadeListener
  {
    /**
     * Snapshot of the detached listeners, filled by restart; animationEnded relies on restart
     * having run first.
     */
    private MouseListener[] listeners;

    public FadeLabel(FadeIcon icon)
    {
      super(icon);
      // Registers as the icon's fade listener so animationEnded is called when the fade finishes.
      icon.setFadeListener(this);
    }

    public void animationEnded()
    {
      for (MouseListener listener : listeners)
      {
        addMouseListener(listener);
      }
    }

    /**
     * Labels whose icon is not a FadeIcon keep their listeners and play nothing.
     */
    public void restart()
    {
      if (!(getIcon() instanceof FadeIcon))
      {
        return; // No animation
      }

      // listeners stay removed until the animation ends
      listeners = getMouseListeners();
      for (MouseListener listener : listeners)
      {
        removeMouseListener(listener);
      }

      ((FadeIcon) getIcon()).restart();
    }
  }

}
