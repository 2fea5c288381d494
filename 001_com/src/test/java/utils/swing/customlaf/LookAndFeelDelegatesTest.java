package utils.swing.customlaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.UIDefaults;
import javax.swing.plaf.ComponentUI;

import org.junit.Test;

public class LookAndFeelDelegatesTest {

	/** Every delegate the look and feel registers by class name loads and makes its UI. */
	@Test
	public void everyRegisteredDelegateLoads() throws Exception {
		UIDefaults defaults = new UIDefaults();
		new SimpleHelpLiquidLnf().initClassDefaults(defaults);
		int own = 0;
		for (Map.Entry<Object, Object> e : defaults.entrySet()) {
			if (!(e.getValue() instanceof String) || !((String) e.getValue()).startsWith("utils.swing."))
				continue;
			Class<?> ui = Class.forName((String) e.getValue());
			Method create = ui.getMethod("createUI", JComponent.class);
			assertTrue(e.getKey() + " -> " + ui, ComponentUI.class.isAssignableFrom(ui) && create.getReturnType() == ComponentUI.class);
			own++;
		}
		assertEquals(20, own);
	}
}
