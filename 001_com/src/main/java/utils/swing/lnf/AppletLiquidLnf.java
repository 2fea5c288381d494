/*
 * A Liquid look and feel whose component-default setup prints any exception instead of throwing
 * it.
 */
package utils.swing.lnf;

import com.birosoft.liquid.LiquidLookAndFeel;

import javax.swing.UIDefaults;

public class AppletLiquidLnf extends LiquidLookAndFeel {

	@Override
	protected void initComponentDefaults(UIDefaults table) {
		try {
			super.initComponentDefaults(table);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
