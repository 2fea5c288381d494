/*
 * Holds shared look constants: fonts derived from the look-and-feel default font at fixed point
 * sizes, plus colors, borders and scroll increments, several of which switch between a light and a
 * dark palette through OEMSwitches.DARK_THEME. Static fields and blocks run in source order, so
 * the scroll increments are set first and the rounded borders get their fill and width in a later
 * static block. INSTANCE answers the SwingStyleInterface callbacks with the rounded border, the
 * border and example text colors, and icons from ImageLoader.
 */
package utils.swing.customlaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

import utils.ostools.OS;
import utils.swing.SwingStyleInterface;
import utils.swing.SwingUtil;
import utils.swing.borders.RoundRectBorder;
import utils.swing.images.ImageLoader;
import utils.switches.oem.OEMSwitches;

public class SHStyle extends SwingStyleInterface
{
  /**
   * These defaults are overwritten by the static block below: macOS keeps 4 and 4, other systems
   * get 50 for block and 20 for unit scrolling.
   */
  public static int SCROLL_BLOCK_INCREMENT = 4;
  public static int SCROLL_UNIT_INCREMENT = 4;

  static
  {
    if (OS.isMacOS())
    {
      SCROLL_BLOCK_INCREMENT = 4;
      SCROLL_UNIT_INCREMENT = 4;
    }
    else
    {
      SCROLL_BLOCK_INCREMENT = 50;
      SCROLL_UNIT_INCREMENT = 20;
    }
  }

  public static final SHStyle INSTANCE = new SHStyle();

  /**
   * Each font below derives a new point size, from 9 to 48, from the same default font, keeping
   * its family and style.
   */
  public static final Font tinyFont = SimpleHelpLiquidLnf.getDefaultFont().deriveFont(9.0f);

  public static final Font smallFont = SimpleHelpLiquidLnf.getDefaultFont().deriveFont(10.0f);

  public static final Font smallerFont = SimpleHelpLiquidLnf.getDefaultFont().deriveFont(11.0f);

  public static final Font normalFont = SimpleHelpLiquidLnf.getDefaultFont().deriveFont(12.0f);

  public static final Font bitBiggerFont = SimpleHelpLiquidLnf.getDefaultFont().deriveFont(13.0f);

  public static final Font mediumFont = SimpleHelpLiquidLnf.getDefaultFont().deriveFont(14.0f);

  public static final Font largeFont = SimpleHelpLiquidLnf.getDefaultFont().deriveFont(16.0f);

  public static final Font hugeFont = SimpleHelpLiquidLnf.getDefaultFont().deriveFont(48.0f);

  public static final Color DARK_THEME_TAB_BORDER_H = new Color(170, 23, 26);

  public static final Color DARK_THEME_SELECT = new Color(238, 226, 205);

  /**
   * The light theme uses the same RGB here as LIST_BACKGROUND_SELECTED; with DARK_THEME set, both
   * this and PROPS_PANEL_PANEL_BACKGROUND_COLOR use DARK_THEME_SELECT.
   */
  public static final Color SELECTION_BACKGROUND = !OEMSwitches.DARK_THEME ? new Color(207, 227, 246)
      : DARK_THEME_SELECT;

  public static final Color LIST_BACKGROUND_SELECTED = !OEMSwitches.DARK_THEME ? new Color(207, 227, 246)
      : DARK_THEME_SELECT;

  public static final Color JPANEL_BACKGROUND_COLOR_BLUE_DARKER = !OEMSwitches.DARK_THEME ? new Color(99, 135, 197)
      : new Color(130, 50, 34);

  public static final Color PROPS_PANEL_PANEL_BACKGROUND_COLOR = !OEMSwitches.DARK_THEME ? new Color(211, 227, 245)
      : DARK_THEME_SELECT;

  public static final Color BORDER_COLOR = new Color(200, 200, 200);

  /** For example backgrond color of scroll panes in tabs in book view */
  public static final Color BORDER_COLOR_LIGHT = new Color(240, 240, 240);

  public static final Color BACKGROUND_COLOR = new Color(230, 230, 230);

  public static final Color BACKGROUND_COLOR_LIGHTER = new Color(245, 245, 245);

  public static final Color BACKGROUND_COLOR_LIGHTEST = new Color(250, 250, 250);

  public static final Color BACKGROUND_COLOR_DARK = new Color(200, 200, 200);

  public static final Color BACKGROUND_COLOR_DARKEST = new Color(27, 32, 36); // Special color for Dark features (Look
                                                                              // at ScriptTextAreaPopup)

  public static final Color JPANEL_BACKGROUND_COLOR = new Color(220, 219, 218);

  public static final Color APPLET_BACKGROUND = new Color(253, 253, 253);

  public static final Color TECH_BACKGROUND = new Color(253, 253, 253);

  /** The blue for selected menu items / tree nodes */
  public static final Color JPANEL_BACKGROUND_COLOR_BLUE = SELECTION_BACKGROUND;

  public static final Color CHAT_BACKGROUND_COLOR_BLUE = new Color(240, 240, 240);

  public static final Color EXAMPLE_TEXT_COLOR_DARKER = new Color(40, 40, 40);

  /** The darkish gray color, used for 'example values' */
  public static final Color EXAMPLE_TEXT_COLOR = new Color(80, 80, 80);

  public static final String EXAMPLE_TEXT_COLOR_HTML = "#626262";

  public static final Color EXAMPLE_TEXT_COLOR_LIGHT = new Color(120, 120, 120);

  public static final String EXAMPLE_TEXT_COLOR_LIGHT_HTML = "#8A8A8A";

  public static final Color EXAMPLE_TEXT_COLOR_LIGHTEST = new Color(160, 160, 160);

  public static final float EXAMPLE_TEXT_FONT_SIZE = 10.0f;

  public static final Color ERROR_TEXT_COLOR = new Color(188, 36, 16);

  public static final float LARGE_FONT_SIZE = 16.0f;

  public static final float SMALL_FONT_SIZE = 12.0f;

  public static final Color LIGHT_GRAY_HORIZONTAL_LINE = new Color(220, 220, 220);

  public static final int SMALL_BUTTON_HEIGHT = 20;

  /**
   * Taken once from SwingUtil.JTEXTFIELD_REF when the class loads; the red border below borrows
   * its insets.
   */
  public static final Border TEXTFIELDBORDER = SwingUtil.JTEXTFIELD_REF.getBorder();

  /**
   * A one-pixel darkened red line that reports the normal text field border's insets, so putting
   * it on a text field leaves the layout unchanged.
   */
  public static Border TEXTFIELDBORDER_RED = new LineBorder(Color.red.darker(), 1)
  {
    @Override
    public Insets getBorderInsets(Component c, Insets insets)
    {
      // The caller's Insets object is filled and returned rather than the other border's object.
      // The one-argument getBorderInsets inherited from AbstractBorder calls this method with a
      // fresh Insets, so both forms give the text field border's insets.
      Insets newInsets = TEXTFIELDBORDER.getBorderInsets(c);

      insets.set(newInsets.top, newInsets.left, newInsets.bottom, newInsets.right);
      return insets;
    }
  };

  public static final Color WARNING_GRADIENT_COLOR = new Color(255, 220, 79);

  /** Farbe ist: FFFBBA */
  public static final Color WARNING_GRADIENT_COLOR_LIGHTER = new Color(255, 251, 186);

  public static final Border EMPTYBORDER = BorderFactory.createEmptyBorder(3, 3, 3, 3);

  /**
   * Fill color and line width are applied in the static block further down; until that block has
   * run, these borders keep their constructor settings.
   */
  public static final RoundRectBorder ROUNDRECTBORDER = new RoundRectBorder(new Color(200, 200, 200), 4, 0);

  /**
   * Like ROUNDRECTBORDER but with Panel.background from UIManager as an extra argument, read once
   * at class load, so it reflects whatever look and feel is installed at that moment.
   */
  public static final RoundRectBorder ROUNDRECTBORDER_INV = new RoundRectBorder(new Color(200, 200, 200), 4, 0,
      UIManager.getColor("Panel.background"));

  /** Thicker, for example for dropdown lists */
  public static final RoundRectBorder ROUNDRECTBORDER_THICKER = new RoundRectBorder(new Color(150, 150, 150), 4, 0);

  public static final Color POPUP_BORDER_COLOR = new Color(179, 195, 226);

  public static final Color MINI_PROGRESS_FILL = new Color(102, 136, 186);

  public static final Color TABLE_BORDER_DARK = new Color(220, 230, 240);

  public static final MatteBorder lightTopBorder = BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(252, 252, 252));

  public static final MatteBorder darkTopBorder = BorderFactory.createMatteBorder(1, 0, 0, 0, TABLE_BORDER_DARK);

  public static final MatteBorder darkBottomBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(238, 238,
      238));

  public static final Color TABLE_ROW_BAND_COLOR = new Color(238, 246, 255);

  public static final Color TOOLBOX_ITEM_BACKGROUND = Color.white;

  /**
   * In dark theme this uses the tab border highlight color instead of DARK_THEME_SELECT, unlike
   * the other selection backgrounds.
   */
  public static final Color TOOLBOX_ITEM_BACKGROUND_SELECTED = !OEMSwitches.DARK_THEME ? new Color(207, 227, 246)
      : DARK_THEME_TAB_BORDER_H;

  /**
   * Runs after all fields above are set, giving the standard rounded border width 1 and the
   * thicker one width 4, both filled with BACKGROUND_COLOR; ROUNDRECTBORDER_INV is left as
   * constructed.
   */
  static
  {
    ROUNDRECTBORDER.setFillColor(BACKGROUND_COLOR);
    ROUNDRECTBORDER.setWidth(1);

    ROUNDRECTBORDER_THICKER.setFillColor(BACKGROUND_COLOR);
    ROUNDRECTBORDER_THICKER.setWidth(4);
  }

  /** See LiquidTabbedPaneUI constructor */
  public static final Color SIMPLE_TAB_BACKGROUND_LIGHT = Color.white;

  public static final Color SIMPLE_TAB_BACKGROUND_DARK = new Color(200, 202, 205);

  /**
   * Returns the shared object, so any change made through its setters affects every component that
   * uses it.
   */
  @Override
  public Border getBorder()
  {
    return ROUNDRECTBORDER;
  }

  @Override
  public ImageIcon getImageIcon(String key)
  {
    return ImageLoader.getImageIcon(key);
  }

  @Override
  public ImageIcon getDisabledImageIcon(String key)
  {
    return ImageLoader.getImageIconDisabled(key);
  }

  @Override
  public Color getInnerBorderColor()
  {
    // This is the same gray the rounded borders use as their fill, so inner borders and border
    // fill match.
    return BACKGROUND_COLOR;
  }

  @Override
  public Color getBorderColor()
  {
    return BORDER_COLOR;
  }

  @Override
  public Color getExampleTextColor()
  {
    return EXAMPLE_TEXT_COLOR;
  }
}
