/*
 * A Swing button UI delegate that picks its skin image from two client properties on the button: a
 * color and a position within a segmented group. The static makeButton helpers set the color
 * property and, when the button's delegate is this class, drop its three cached skins so that the
 * next getter call builds new ones. On each paint, the component is made non-opaque and both
 * properties are read into boolean flags. Only then does the superclass paint. Each skin getter
 * builds an SHSkin on first use and caches it, checking segment flags before color flags and
 * falling back to the plain image.
 */
package utils.swing.customlaf;

import com.birosoft.liquid.LiquidButtonUI;
import com.birosoft.liquid.skin.Skin;

import java.awt.Graphics;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class SHButtonUI extends LiquidButtonUI
{
	public static final String PROPERTY_COLOR = "color";
	public static final String KEY_COLOR_BLUE = "blue";
	public static final String KEY_COLOR_RED = "red";
	public static final String KEY_COLOR_GREEN = "green";
	public static final String PROPERTY_SEGMENTED = "segmented";
	public static final String KEY_SEGMENTED_LEFT = "left";
	public static final String KEY_SEGMENTED_CENTER = "center";
	public static final String KEY_SEGMENTED_RIGHT = "right";
	/**
	 * These three keys are typed Object but hold strings, and updatePropertyValue matches them
	 * with equals, so a client property set to the plain text "top", "middle" or "bottom" matches.
	 */
	public static final Object KEY_SEGMENTED_MIDDLE = "middle";
	public static final Object KEY_SEGMENTED_TOP = "top";
	public static final Object KEY_SEGMENTED_BOTTOM = "bottom";

	private boolean isLeft = false;
	private boolean isRight = false;
	private boolean isCenter = false;

	private boolean isTop = false;
	private boolean isBottom = false;
	private boolean isMiddle = false;

	private boolean isRed = false;
	private boolean isBlue = false;
	private boolean isGreen = false;
	
	public static void makeButtonNormal(JButton button)
	{
		// A null color leaves every color flag false after the next update, so the plain image is
		// chosen unless a segment flag is set.
		button.putClientProperty(PROPERTY_COLOR, null);

		// A button with another delegate only gets the property; clearing the caches forces the
		// getters to rebuild from the new flags instead of returning the skin built for the old
		// color.
		if (button.getUI() instanceof SHButtonUI)
		{
			((SHButtonUI) button.getUI()).skinButton = null;
			((SHButtonUI) button.getUI()).skinSmallButton = null;
			((SHButtonUI) button.getUI()).skinToolbar = null;
		}
	}

	public static void makeButtonRed(JButton button)
	{
		button.putClientProperty(PROPERTY_COLOR, KEY_COLOR_RED);

		if (button.getUI() instanceof SHButtonUI)
		{
			((SHButtonUI) button.getUI()).skinButton = null;
			((SHButtonUI) button.getUI()).skinSmallButton = null;
			((SHButtonUI) button.getUI()).skinToolbar = null;
		}
	}

	public static void makeButtonGreen(JButton button)
	{
		button.putClientProperty(PROPERTY_COLOR, KEY_COLOR_GREEN);

		if (button.getUI() instanceof SHButtonUI)
		{
			((SHButtonUI) button.getUI()).skinButton = null;
			((SHButtonUI) button.getUI()).skinSmallButton = null;
			((SHButtonUI) button.getUI()).skinToolbar = null;
		}
	}

	public static void makeButtonBlue(JButton button)
	{
		button.putClientProperty(PROPERTY_COLOR, KEY_COLOR_BLUE);

		if (button.getUI() instanceof SHButtonUI)
		{
			((SHButtonUI) button.getUI()).skinButton = null;
			((SHButtonUI) button.getUI()).skinSmallButton = null;
			((SHButtonUI) button.getUI()).skinToolbar = null;
		}
	}
	
	/**
	 * Each component gets its own instance, so the flags and cached skins below are per button
	 * rather than shared.
	 */
	public static ComponentUI createUI(JComponent c) 
	{
		return new SHButtonUI();
	}
	
	/**
	 * Not painting focus.
	 */
	public void paintFocus(Graphics g, int offset)
	{
	}
	
	@Override
	public void paint(Graphics g, JComponent c)
	{
		//We need the skins to be transparent
		c.setOpaque(false);
		// Refreshing the flags before handing off to the superclass means any skin built during
		// this paint sees the current client properties.
		updatePropertyValue(c);
		super.paint(g, c);
	}

	protected void updatePropertyValue(JComponent c)
	{
		// The cast requires a String value; any other non-null type throws ClassCastException
		// during paint.
		String colorPropertyValue = (String) c.getClientProperty(PROPERTY_COLOR);
		
		// Color flags are cleared on every call, so removing or changing the color property takes
		// effect at the next paint once the cached skins are dropped.
		this.isRed = false;
		this.isBlue = false;
		this.isGreen = false;

		if( colorPropertyValue != null )
		{
			if( colorPropertyValue.equals(KEY_COLOR_RED) )
			{
				isRed = true;
			}
			else
			if( colorPropertyValue.equals(KEY_COLOR_BLUE) )
			{
				isBlue = true;
			}
			else
			if( colorPropertyValue.equals(KEY_COLOR_GREEN) )
			{
				isGreen = true;
			}
		}
		
		String segmentedPropertyValue = (String) c.getClientProperty(PROPERTY_SEGMENTED);
		
		// Segment flags are reset only when the property is present; if it is removed, the
		// previous position flags stay set.
		if( segmentedPropertyValue != null )
		{
			this.isCenter = false;
			this.isRight = false;
			this.isLeft = false;

			this.isMiddle = false;
			this.isBottom = false;
			this.isTop = false;

			// An unrecognised value such as "diagonal" leaves all six segment flags false, so the
			// color or plain image is used.
			if( segmentedPropertyValue.equals(KEY_SEGMENTED_LEFT) )
			{
				this.isLeft = true;
			}
			else if( segmentedPropertyValue.equals(KEY_SEGMENTED_RIGHT) )
			{
				this.isRight = true;
			}
			else if( segmentedPropertyValue.equals(KEY_SEGMENTED_CENTER) )
			{
				this.isCenter = true;
			}
			else if( segmentedPropertyValue.equals(KEY_SEGMENTED_TOP) )
			{
				this.isTop = true;
			}
			else if( segmentedPropertyValue.equals(KEY_SEGMENTED_MIDDLE) )
			{
				this.isMiddle = true;
			}
			else if( segmentedPropertyValue.equals(KEY_SEGMENTED_BOTTOM) )
			{
				this.isBottom = true;
			}
		}
	}

	/**
	 * @return the skin for the button
	 */
	@Override
	public Skin getSkinButton()
	{
		// Segment position outranks color. For example, segmented "left" with color "red" yields
		// the left image, and red is ignored. The cache is cleared only by the makeButton helpers,
		// so a segment change reaches this skin only if it has not been built yet.
		if( skinButton == null )
		{
			if (isLeft)
			{
				skinButton = new SHSkin("images/toolbar-nonflatted-left.png", 8, 4, 13, 4, 10);
			}
			else if (isRight)
			{
				skinButton = new SHSkin("images/toolbar-nonflatted-right.png", 8, 4, 13, 4, 10);
			}
			else if (isCenter)
			{
				skinButton = new SHSkin("images/toolbar-nonflatted-center.png", 8, 4, 13, 4, 10);
			}
			else if (isTop)
			{
				skinButton = new SHSkin("images/toolbar-nonflatted-top.png", 8, 4, 13, 4, 10);
			}
			else if (isBottom)
			{
				skinButton = new SHSkin("images/toolbar-nonflatted-bottom.png", 8, 4, 13, 4, 10);
			}
			else if (isMiddle)
			{
				skinButton = new SHSkin("images/toolbar-nonflatted-middle.png", 8, 4, 13, 4, 10);
			}
			else if( isRed )
			{
				skinButton = new SHSkin("images/toolbar-nonflatted-red.png", 8, 4, 13, 4, 10);
			}
			else if( isBlue )
			{
				skinButton = new SHSkin("images/toolbar-nonflatted-blue.png", 8, 4, 13, 4, 10);
			}
			else if( isGreen )
			{
				skinButton = new SHSkin("images/toolbar-nonflatted-green.png", 8, 4, 13, 4, 10);
			}
			else
			{
				// Reached when no flag is set, for instance when neither property is present on
				// the button.
				skinButton = new SHSkin("images/toolbar-nonflatted.png",8 , 4, 13, 4, 10);
			}
		}

		return skinButton;
	}

	/**
	 * @return the skin for a small button (used in combo boxes for example)
	 */
	public Skin getSkinSmallButton()
	{
		if( skinSmallButton == null )
		{
			// Middle is tested before bottom here, unlike in getSkinButton. Every update clears
			// all six segment flags before setting at most one, so this order picks the same
			// image.
			if (isLeft)
			{
				skinSmallButton = new SHSkin("images/toolbar-nonflatted-left.png", 8, 4, 13, 4, 10);
			}
			else if (isRight)
			{
				skinSmallButton = new SHSkin("images/toolbar-nonflatted-right.png", 8, 4, 13, 4, 10);
			}
			else if (isCenter)
			{
				skinSmallButton = new SHSkin("images/toolbar-nonflatted-center.png", 8, 4, 13, 4, 10);
			}
			else if (isTop)
			{
				skinSmallButton = new SHSkin("images/toolbar-nonflatted-top.png", 8, 4, 13, 4, 10);
			}
			
			else if (isMiddle)
			{
				skinSmallButton = new SHSkin("images/toolbar-nonflatted-middle.png", 8, 4, 13, 4, 10);
			}
			else if (isBottom)
			{
				skinSmallButton = new SHSkin("images/toolbar-nonflatted-bottom.png", 8, 4, 13, 4, 10);
			}
			
			else if( isRed )
			{
				skinSmallButton = new SHSkin("images/toolbar-nonflatted-red.png", 8, 4, 13, 4, 10);
			}
			else if( isBlue )
			{
				skinSmallButton = new SHSkin("images/toolbar-nonflatted-blue.png", 8, 4, 13, 4, 10);
			}
			else if( isGreen )
			{
				skinSmallButton = new SHSkin("images/toolbar-nonflatted-green.png", 8, 4, 13, 4, 10);
			}
			else
			{
				skinSmallButton = new SHSkin("images/toolbar-nonflatted.png",8 , 4, 13, 4, 10);
			}
		}

		return skinSmallButton;
	}

	/**
	 * @return the skin for a button used on a toolbar (not that the button might be on a menu bar, in which case this will not be used).
	 */
	@Override
	public Skin getSkinToolbar()
	{
		// The same selection and caching as getSkinButton, kept in a separate field so each
		// accessor holds its own skin object.
		if( skinToolbar == null )
		{
			if (isLeft)
			{
				skinToolbar = new SHSkin("images/toolbar-nonflatted-left.png", 8, 4, 13, 4, 10);
			}
			else if (isRight)
			{
				skinToolbar = new SHSkin("images/toolbar-nonflatted-right.png", 8, 4, 13, 4, 10);
			}
			else if (isCenter)
			{
				skinToolbar = new SHSkin("images/toolbar-nonflatted-center.png", 8, 4, 13, 4, 10);
			}
			else if (isTop)
			{
				skinToolbar = new SHSkin("images/toolbar-nonflatted-top.png", 8, 4, 13, 4, 10);
			}
			
			else if (isMiddle)
			{
				skinToolbar = new SHSkin("images/toolbar-nonflatted-middle.png", 8, 4, 13, 4, 10);
			}
			else if (isBottom)
			{
				skinToolbar = new SHSkin("images/toolbar-nonflatted-bottom.png", 8, 4, 13, 4, 10);
			}
			else if( isRed )
			{
				skinToolbar = new SHSkin("images/toolbar-nonflatted-red.png", 8, 4, 13, 4, 10);
			}
			else if( isBlue )
			{
				skinToolbar = new SHSkin("images/toolbar-nonflatted-blue.png", 8, 4, 13, 4, 10);
			}
			else if( isGreen )
			{
				skinToolbar = new SHSkin("images/toolbar-nonflatted-green.png", 8, 4, 13, 4, 10);
			}
			else
			{
				skinToolbar = new SHSkin("images/toolbar-nonflatted.png",8 , 4, 13, 4, 10);
			}
		}

		return skinToolbar;
	}

	/**
	 * All three caches are nulled together by the makeButton helpers and otherwise live as long as
	 * the delegate.
	 */
	private Skin skinToolbar;
	private Skin skinSmallButton;
	private Skin skinButton;
}
