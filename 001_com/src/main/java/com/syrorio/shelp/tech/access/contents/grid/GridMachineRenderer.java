/*
 * Paints one machine tile of the access grid into a fixed 200x240 box: a border that reflects
 * selection, a screenshot or placeholder, the centred and possibly wrapped machine name, an OS
 * icon, CPU and memory mini graphs or a monitoring-denied note, and a status icon with text.
 * paintComponent reads the machine and index stored by initRendererFor, so callers set both before
 * each paint. The index is checked against the shared ListSelectionModel to choose the border. A
 * decoded screenshot is stored back into the machine's MachineInfo so later paints reuse it. The
 * cpu and mem graph objects are kept across paints.
 */
package com.syrorio.shelp.tech.access.contents.grid;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.contents.ui.MachineStatusLabel;
import com.syrorio.shelp.tech.access.contents.ui.StatusIcon;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.customer.OSIconLoader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import utils.swing.MiniStatGraph;
import utils.swing.borders.SimpleShadowBorder;
import utils.swing.images.ImageLoader;

public class GridMachineRenderer extends JComponent
{
  /*
   * Machine box size stuff
   */
  public static final int HEIGHT = 240;
  public static final int WIDTH = 200;
  public static final int PADDING = 4;
  private static final int BORDER_WIDTH = 1;

  /**
   * Inset by PADDING on every side, giving a 192x232 frame at (4,4); the two larger rectangles
   * grow by one pixel per side (194x234 at 3,3 and 196x236 at 2,2) so a selected tile gets three
   * nested rings.
   */
  private static final Rectangle2D BORDER_RECTANGLE = new Rectangle2D.Float(PADDING, PADDING, WIDTH - PADDING * 2, HEIGHT - PADDING * 2);
  private static final Rectangle2D BORDER_RECTANGLE_LARGER = new Rectangle2D.Float(PADDING - 1, PADDING - 1, WIDTH - (PADDING -
      1) * 2, HEIGHT - (PADDING - 1) * 2);
  private static final Rectangle2D BORDER_RECTANGLE_LARGEST = new Rectangle2D.Float(PADDING - 2, PADDING - 2, WIDTH - (PADDING -
      2) * 2, HEIGHT - (PADDING - 2) * 2);
  /**
   * Starts just inside the one-pixel border at (5,5) and is 191x231; all content below is
   * positioned relative to this area.
   */
  private static final Rectangle2D INNER_RECTANGLE = new Rectangle2D.Float(PADDING + BORDER_WIDTH, PADDING + BORDER_WIDTH, WIDTH -
      PADDING * 2 - BORDER_WIDTH, HEIGHT - PADDING * 2 - BORDER_WIDTH);

  /*
   * Fonts
   */
  private Font smallFont = new Font( "SansSerif", Font.PLAIN, 10 );

  /*
   * Machine currently being rendered
   */
  private Machine machine;

  /*
   * Model containing list of groups and machines
   */
  private MachineTreeModel machineModel;

  /*
   * Screenshot border
   */
  private SimpleShadowBorder border = new SimpleShadowBorder();

  /*
   * Ministat monitoring graphs
   */
  MiniStatGraph cpu= new MiniStatGraph(AccessStyle.MINISTAT_BG, MiniStatGraph.GREEN, 100);
  MiniStatGraph mem= new MiniStatGraph(AccessStyle.MINISTAT_BG, MiniStatGraph.BLUE, 100);

  /*
   * Selection model from parent grid
   */
  private ListSelectionModel selectionModel;

  private BasicStroke borderStroke;

  /**
   * Position of the current machine in selectionModel, used only to test whether the tile is
   * selected.
   */
  private int machineIndex;

  private MachineStatusLabel statusLabel = new MachineStatusLabel();

  private TechGroupPermissions permissions;

  /**
   * The size is fixed at WIDTH x HEIGHT here; permissions later decide whether screenshots and
   * monitoring graphs are shown.
   */
  public GridMachineRenderer(ListSelectionModel selectionModel, TechGroupPermissions permissions)
  {
    super();
    borderStroke = new BasicStroke(BORDER_WIDTH);
    setSize(WIDTH, HEIGHT);
    this.selectionModel = selectionModel;
    this.permissions = permissions;

  }

  public void setMachineModel(MachineTreeModel model)
  {
    this.machineModel = model;
  }

  /**
   * Must be called before painting, because paintComponent dereferences machine without a null
   * check.
   */
  public void initRendererFor(int index, Machine machine)
  {
    this.machine = machine;
    this.machineIndex = index;
  }

  /**
   * Scales down keeping the aspect ratio. An image that fits within both limits keeps
   * its own size. For example, 400x300 into 175x110: width first gives 175x131, which is too tall,
   * so height wins: 146x110.
   */
  private static Dimension getScaledImageSize(Image sourceImage, int maxWidth, int maxHeight)
  {
    int imageWidth = sourceImage.getWidth(null);
    int imageHeight = sourceImage.getHeight(null);

    // Both sides must be strictly under the limits to keep the original size; an image exactly at
    // a limit goes through scaling.
    if (imageWidth < maxWidth && imageHeight < maxHeight)
    {
      return new Dimension(imageWidth, imageHeight);
    }

    double ratio = (double) imageWidth / (double) imageHeight;

    // try width first...

    if (imageWidth >= maxWidth)
    {
      int newWidth = maxWidth;
      int newHeight = (int) ((double) newWidth / ratio);
      // Accept the width-limited size only if the derived height also fits; otherwise fall through
      // to the height limit.
      if (newWidth <= maxWidth && newHeight <= maxHeight)
      {
        return new Dimension(newWidth, newHeight);
      }
    }

    // try height

    int newHeight = maxHeight;
    // Height-limited case: the width follows from the ratio, e.g. 110 * 1.333 gives 146.
    int newWidth = (int) ((double) newHeight * ratio);
    return new Dimension(newWidth, newHeight);
  }

  public void paintComponent(Graphics g)
  {
    super.paintComponent(g);

    Graphics2D g2d = (Graphics2D) g;
    g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

    /*
     * Borders
     */
    if (!selectionModel.isSelectionEmpty() && selectionModel.isSelectedIndex(machineIndex))
    {
      // Selected: light inner ring plus two darker outer rings drawn on the nested rectangles.
      g.setColor(AccessStyle.MACHINE_SELECTED_BORDER_LIGHT);
      g2d.setStroke(borderStroke);
      g2d.draw(BORDER_RECTANGLE);

      g.setColor(AccessStyle.MACHINE_SELECTED_BORDER);
      g2d.draw(BORDER_RECTANGLE_LARGER);

      g.setColor(AccessStyle.MACHINE_SELECTED_BORDER);
      g2d.draw(BORDER_RECTANGLE_LARGEST);

    }
    else
    {
      // Unselected tiles get a single ring.
      g.setColor(AccessStyle.MACHINE_BORDER);
      g2d.setStroke(borderStroke);
      g2d.draw(BORDER_RECTANGLE);
    }

    // info stays null for unavailable machines; later checks on info choose the disabled OS icon
    // and skip the monitoring area.
    MachineInfo info = null;
    if (machine.isAvailable())
      info = machine.getMachineInfo();

    /*
     * Fill background
     */
    if (machine.isAvailable())
      g.setColor(AccessStyle.MACHINE_BACKGROUND);
    else
      g.setColor(AccessStyle.MACHINE_BACKGROUND_DISABLED);
    g2d.fill(INNER_RECTANGLE);

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // From here on g is a copy translated to (5,5) and clipped to 191x231, so coordinates are
    // relative to the inner area; this copy is disposed at the end while the caller's Graphics is
    // left as it was.
    g = g.create((int) INNER_RECTANGLE.getX(), (int) INNER_RECTANGLE.getY(), (int) INNER_RECTANGLE.getWidth(), (int) INNER_RECTANGLE
        .getHeight());
    g2d = (Graphics2D) g;

    int iHEIGHT = (int) INNER_RECTANGLE.getHeight();
    int iWIDTH = (int) INNER_RECTANGLE.getWidth();

    /*
     * Screenshot
     */
    Image screen = null;
    // Screenshot slot is at most 175 wide (191 - 16) and 110 high.
    int maxWidth = iWIDTH - 16;
    int maxHeight = 110;
    boolean haveScreenshot = false;

    if (permissions.canViewScreenshots())
    {
      if (machine.isAvailable() && info != null)
      {
        // Reuse a decoded image if one is cached; otherwise decode the JPEG bytes once and store
        // the result on info.
        Image cachedScreen = (Image) info.getSmallScreenImage();
        if (cachedScreen != null)
          screen = cachedScreen;
        else
        {
          if (cachedScreen == null)
          {
            byte[] screenData = info.getSmallScreenJpeg();
            if (screenData != null && screenData.length > 0)
            {
              try
              {
                // ImageIO.read returns null when no reader accepts the bytes, in which case the
                // placeholder below is used.
                screen = ImageIO.read(new ByteArrayInputStream(screenData));
                info.setSmallScreenImage(screen);
              }
              catch (Throwable t)
              {
                // Any decode failure is treated as having no screenshot.
                screen = null;
              }
            }
          }
        }

        // no usable screenshot, load the default.
        if (screen == null)
        {
          // Available machine without a screenshot: normal placeholder, and haveScreenshot stays
          // false so no shadow border is drawn.
          screen = ImageLoader.getImageIcon("images/128/computer/screen.png").getImage();
        }
        else
        {
          haveScreenshot = true;
        }

      }
      else
      {
        // Unavailable machines, and techs without screenshot permission below, get the disabled
        // placeholder.
        screen = ImageLoader.getImageIconDisabled("images/128/computer/screen.png").getImage();
      }       
    }
    else
    {
      screen = ImageLoader.getImageIconDisabled("images/128/computer/screen.png").getImage();
    }

    // Centre horizontally: a 146-wide image gets xoffset (191 - 146) / 2 = 22, and every image
    // starts 4 pixels from the top.
    Dimension size = getScaledImageSize(screen, maxWidth, maxHeight);
    int xoffset = (iWIDTH - size.width) / 2;
    int yoffset = PADDING;

    // The shadow border is drawn only around a real screenshot, before the image so the image lies
    // on top.
    if (haveScreenshot)
      border.paintBorder(null, g2d, xoffset, yoffset, size.width, size.height);
    g2d.drawImage(screen, xoffset, yoffset, size.width, size.height, null);

    /*
     * Machine name
     */
    int yTopOffset = 0;
    FontMetrics fontMetrics = g.getFontMetrics(smallFont);
    String name = machine.getMachineName().getName();
    Rectangle2D nameBounds = fontMetrics.getStringBounds(name, g);

    g.setColor(Color.DARK_GRAY);
    g.setFont(smallFont);
    // X is the left edge that centres the name; a negative value means the name is wider than the
    // 191-pixel area.
    int X = iWIDTH / 2 - (int) (nameBounds.getWidth() / 2.0);

    if (X >= 0)
    {
      // Fits on one line: drawn at baseline 132, just below the screenshot slot.
      g.drawString(name, X, 132);
      yTopOffset = ((iHEIGHT / 2) + 12) + PADDING;
    }
    else
    {
      // name too wide: wrap onto two lines, truncating the second if needed
      float overFlow = -X * 2;
      int characters = name.length();
      // Cut at the share of characters that should fit, minus one. For example, a 40-character
      // name 250 pixels wide gives X = 95 - 125 = -30, overFlow 60, 40 * 191 / 251 = 30.4, so 30,
      // then 29.
      int wrapIndex = (int) (((float) characters) * (iWIDTH / (iWIDTH + overFlow)));
      wrapIndex -= 1;

      String name1 = name.substring(0, wrapIndex).trim();
      String name2 = name.substring(wrapIndex).trim();

      Rectangle2D nameBounds1 = fontMetrics.getStringBounds(name1, g);
      Rectangle2D nameBounds2 = fontMetrics.getStringBounds(name2, g);
      int X1 = iWIDTH / 2 - (int) (nameBounds1.getWidth() / 2.0);
      int X2 = iWIDTH / 2 - (int) (nameBounds2.getWidth() / 2.0);

      // The second part is still too wide: cut it the same way, keeping five fewer characters to
      // leave room for the ellipsis. For example, 30 characters at 230 pixels gives X2 = -20, 30 *
      // 191 / 231 = 24, then 19 characters plus "...".
      if (X2 < 0)
      {
        overFlow = -X2 * 2;
        characters = name2.length();
        wrapIndex = (int) (((float) characters) * (iWIDTH / (iWIDTH + overFlow)));
        wrapIndex -= 5;
        name2 = name2.substring(0, wrapIndex).trim() + "...";

        nameBounds2 = fontMetrics.getStringBounds(name2, g);
        X2 = iWIDTH / 2 - (int) (nameBounds2.getWidth() / 2.0);
      }

      // First line at baseline 231 / 2 + 12 = 127; the second sits one text height plus 4 pixels
      // lower.
      g.drawString(name1, X1, (iHEIGHT / 2) + 12);
      g.drawString(name2, X2, (iHEIGHT / 2) + (int) (4 + 12 + nameBounds2.getHeight()));
      yTopOffset = (int) ((iHEIGHT / 2) + 12 + nameBounds2.getHeight()) + PADDING;

    }

    ImageIcon osIcon;
    // Full-colour OS icon only when machine info exists, which requires the machine to be
    // available.
    if (info != null)
    {
      osIcon = OSIconLoader.getOSIcon(machine.getOsBaseType(), machine.getOsVariant());
    }
    else
    {
      osIcon = OSIconLoader.getOSIconDisabled(machine.getOsBaseType(), machine.getOsVariant());
    }
    if (osIcon != null)
    {
      // Drawn in the top-right corner of the inner area, over the screenshot slot.
      g.drawImage(osIcon.getImage(), iWIDTH - osIcon.getIconWidth(), 0, null);
    }

    /*
     * Op status
     */

    int gPadding = 7;
    // Graph band: gHeight = 231 / 5 = 46 and its top is 231 - 7 - 46 = 178; the status line is
    // placed above this band even when no graphs are drawn.
    int gHeight = iHEIGHT / 5;

    int yBottomOffset = iHEIGHT - gPadding - gHeight;
    
    // Graphs need both machine info and the tech's monitoring permission.
    if (info != null && permissions.canViewMonitoring())
    {
      if (info.allowMonitoring())
      {
    	  
        // Three gaps of 7 (left, middle, right) share the width: (191 - 21) / 2 = 85, so the CPU
        // graph is at x 7 and the memory graph at x 99.
        int gWidth = (iWIDTH - (gPadding * 3)) / 2;
        
          cpu.paint(g, machine.getMachineInfo().getCpu(), gPadding, iHEIGHT - gPadding - gHeight, gWidth, gHeight);
          mem.paint(g, machine.getMachineInfo().getMem(), gPadding + gPadding + gWidth, iHEIGHT - gPadding - gHeight, gWidth, gHeight);
       
      }
      else
      {

        // Monitoring is supported but not allowed on this machine: show a padlock and a localized
        // note centred in the graph band.
        if (machine.supportsMonitoring())
        {
          ImageIcon icon = ImageLoader.getImageIcon("images/16/general/padlock.png");
          String text = Language.get("MONITOR_DENIED");

          FontMetrics fm = g.getFontMetrics();
          int iconHeight;
          if (icon != null)
            iconHeight = icon.getIconHeight();
          else
            iconHeight = fm.getHeight();
          // Vertical centre of the band: 231 - 7 - 23 = 201; the text baseline sits one descent
          // plus a pixel below it.
          int middleIconLine = iHEIGHT - gPadding - (gHeight / 2);
          int baseTextLine = middleIconLine + fm.getDescent() + 1;
          int totalWidth = SwingUtilities.computeStringWidth(fm, text) + icon.getIconWidth();
          int iconX = (iWIDTH / 2) - (totalWidth / 2);

          g.setColor(AccessStyle.GROUP_TITLE_FONT_COLOR);
          g.setFont(smallFont);
          g.drawString(text, iconX + icon.getIconWidth() + 4, baseTextLine);

          g.drawImage(icon.getImage(), iconX, middleIconLine - (iconHeight / 2), null);
        }
      }
    }

    /*
     * Status text
     */
    statusLabel.setMachine(machine);
    StatusIcon icon = (StatusIcon) statusLabel.getIcon();
    String text = statusLabel.getMachineStateText();

    FontMetrics fm = g.getFontMetrics();
    int iconHeight;
    if (icon != null)
      iconHeight = icon.getIconHeight();
    else
      iconHeight = fm.getHeight();
    // Icon centre sits 8 pixels above the band plus half the icon height, e.g. 178 - 8 - 8 = 162
    // for a 16-pixel icon.
    int middleIconLine = (yBottomOffset) - (iconHeight / 2) - 8;
    int baseTextLine = middleIconLine + fm.getDescent() + 1;
    int totalWidth = SwingUtilities.computeStringWidth(fm, text) + icon.getIconWidth();
    // Centres icon plus text, then shifts right by half the icon width: text 60 and icon 16 give
    // 95 - 38 + 8 = 65.
    int iconX = (iWIDTH / 2) - (totalWidth / 2) +(icon.getIconWidth()/2);
   
    // The label's icon is used only for its size; the glyph itself is drawn by
    // StatusIcon.renderStatus, and the text starts one icon width to its right.
    StatusIcon.renderStatus(g2d, machine, iconX, middleIconLine);
    
    g.setColor(Color.DARK_GRAY);
    g.setFont(smallFont);
    g.drawString(text, iconX + icon.getIconWidth(), baseTextLine);
    g.dispose();

  }

}
