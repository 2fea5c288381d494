package utils.swing.customlaf;

import com.birosoft.liquid.LiquidPasswordFieldUI;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

import utils.swing.SwingUtil;

/**
 * This class exists to override {@link LiquidPasswordFieldUI} to make the
 * preferred width maintain a preferred height.
 * <p>
 * Exists to override {@link #getPreferredSize(JComponent)}.
 * 
 */
public class SHPasswordFieldUI extends LiquidPasswordFieldUI
{
	/**
	 * Return our ui
	 */
	public static ComponentUI createUI(JComponent c)
	{
		return new SHPasswordFieldUI();
	}

	/**
	 * @see com.birosoft.liquid.LiquidPasswordFieldUI#installUI(javax.swing.JComponent)
	 */
	public void installUI(JComponent c)
	{
		super.installUI(c);
	}

	public Dimension getPreferredSize(JComponent c)
	{
		Dimension d = super.getPreferredSize(c);
		// The height is at least that of the shared reference text field, so password and text
		// fields line up in a row.
		d.height = Math.max(d.height, SwingUtil.JTEXTFIELD_REF.getPreferredSize().height);
		return d;
	}

	public Dimension getMinimumSize(JComponent c)
	{
		// The minimum size is built from the preferred size, so the field does not shrink below
		// it.
		Dimension d = super.getPreferredSize(c);
		d.height = Math.max(d.height, SwingUtil.JTEXTFIELD_REF.getPreferredSize().height);
		return d;
	}
}
