package utils.swing.customlaf;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import com.birosoft.liquid.LiquidButtonUI;

import org.junit.Test;

public class SimpleHelpLiquidLnfTest {

	/**
	 * The custom look-and-feel installs, pointing Liquid's shared button skin at its toolbar skin, and a button
	 * made red paints with the red skin, in a tool bar too, a plain one without.
	 * It needs a display, so it runs in a JVM of its own under Debian's xvfb-run.
	 */
	@Test(timeout = 120000)
	public void installsAndSkinsButtonsByTheirColour() throws Exception {
		Process p = new ProcessBuilder("xvfb-run", "-a", System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Check.class.getName()).inheritIO().start();
		assertEquals(0, p.waitFor(100, TimeUnit.SECONDS) ? p.exitValue() : -1);
	}

	public static class Check {
		public static void main(String[] args) throws Exception {
			SimpleHelpLiquidLnfFrame.setLnf();
			JButton plain = new JButton("OK");
			JButton red = new JButton("OK");
			JButton tool = new JButton("OK");
			new JToolBar().add(tool);
			SHButtonUI.makeButtonRed(red);
			SHButtonUI.makeButtonRed(tool);
			int p = pixelInside(plain), r = pixelInside(red), t = pixelInside(tool);
			Object shared = field("skinButton").get(null);
			boolean ok = UIManager.getLookAndFeel() instanceof SimpleHelpLiquidLnf && red.getUI() instanceof SHButtonUI
					&& shared != null && shared == field("skinToolbar").get(null) && isRed(r) && isRed(t)
					&& Math.abs(((p >> 16) & 0xFF) - ((p >> 8) & 0xFF)) < 10;
			System.exit(ok ? 0 : 1);
		}

		private static java.lang.reflect.Field field(String name) throws Exception {
			java.lang.reflect.Field f = LiquidButtonUI.class.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		}

		private static boolean isRed(int rgb) {
			return ((rgb >> 16) & 0xFF) - ((rgb >> 8) & 0xFF) > 30;
		}

		private static int pixelInside(JButton b) {
			b.setSize(80, 26);
			BufferedImage img = new BufferedImage(80, 26, BufferedImage.TYPE_INT_RGB);
			b.paint(img.getGraphics());
			return img.getRGB(5, 13);
		}
	}
}
