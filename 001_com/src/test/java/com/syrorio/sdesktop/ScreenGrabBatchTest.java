package com.syrorio.sdesktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrorio.sdesktop.server.controller.GrabSpec;
import com.syrorio.sdesktop.server.controller.MultiScreenMapper;
import com.syrorio.sdesktop.util.ScreenDataBatch;
import com.syrorio.utils.VariableLengthStreamUtils;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.InflaterInputStream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import utils.message.Message;
import utils.message.MessageUtils;

public class ScreenGrabBatchTest {

	/**
	 * A window of one colour is grabbed through MultiScreenMapper, its pixels are batched as a
	 * screen chunk and read back from the batch message. It needs a display, so it runs in a JVM of
	 * its own under Debian's xvfb-run.
	 */
	@Test(timeout = 120000)
	public void grabsTheScreenAndBatchesAChunk() throws Exception {
		Process p = new ProcessBuilder("xvfb-run", "-a", "-s", "-screen 0 640x480x24", System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Check.class.getName()).inheritIO().start();
		assertEquals(0, p.waitFor(100, TimeUnit.SECONDS) ? p.exitValue() : -1);
	}

	public static class Check {
		public static void main(String[] args) throws Exception {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					JFrame f = new JFrame();
					f.setUndecorated(true);
					f.getContentPane().setBackground(new Color(0x3366cc));
					f.setBounds(50, 60, 100, 80);
					f.setVisible(true);
				}
			});
			Thread.sleep(1500);
			MultiScreenMapper screens = new MultiScreenMapper();
			int[] px = screens.getRGBPixels(new Rectangle(50, 60, 100, 80), false);
			boolean ok = screens.getScreenSize().width == 640 && px.length == 8000;
			for (int i = 0; i < px.length; i++) ok &= (px[i] & 0xffffff) == 0x3366cc;

			byte[] rgb = new byte[px.length * 3];
			for (int i = 0; i < px.length; i++) {
				rgb[3 * i] = (byte) (px[i] >> 16);
				rgb[3 * i + 1] = (byte) (px[i] >> 8);
				rgb[3 * i + 2] = (byte) px[i];
			}
			ScreenDataBatch batch = new ScreenDataBatch();
			Message chunk = new Message(196611);
			chunk.append(50 << 16 | 60);
			chunk.append(100 << 16 | 80);
			chunk.append(batch.getEmpty());
			batch.addBlock(chunk, rgb, 0, rgb.length);
			Message m = batch.getBatchMessage();

			InputStream in = new InflaterInputStream(new ByteArrayInputStream((byte[]) m.get(1)));
			Message back = MessageUtils.readMessage(in);
			byte[] dat = new byte[VariableLengthStreamUtils.readInt(in)];
			new java.io.DataInputStream(in).readFully(dat);
			ok &= m.getType() == 196617 && m.getAsInt(0) == 1 && back.getType() == 196611 && back.getAsInt(1) == (100 << 16 | 80)
					&& java.util.Arrays.equals(dat, rgb) && in.read() == -1;
			System.exit(ok ? 0 : 1);
		}
	}

	/** Pixels are coded through the grab's colour table: never as 0 (which means unchanged). */
	@Test
	public void colourTableKeepsZeroForUnchanged() {
		byte[] full = new GrabSpec(0, 0, 1, 1, 3, 51, 105, 255, 0, null, false, false).byteModder.ref;
		byte[] eight = new GrabSpec(0, 0, 1, 1, 3, 51, 105, 8, 0, null, false, false).byteModder.ref;
		assertEquals(1, full[0 ^ 0x80]);
		assertEquals(200, full[200 ^ 0x80] & 0xff);
		assertEquals(255, eight[255 ^ 0x80] & 0xff);
		java.util.HashSet<Byte> levels = new java.util.HashSet<Byte>();
		for (int c = 0; c < 256; c++) {
			assertTrue(full[c] != 0 && eight[c] != 0);
			levels.add(eight[c]);
		}
		assertEquals(8, levels.size());
	}
}
