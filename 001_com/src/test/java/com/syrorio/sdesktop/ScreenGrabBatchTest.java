package com.syrorio.sdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrorio.sdesktop.client.controller.ClientScreenDataBatch;
import com.syrorio.sdesktop.client.controller.ScreenController;
import com.syrorio.sdesktop.server.controller.EmptyChunkProcessor;
import com.syrorio.sdesktop.server.controller.GrabSpec;
import com.syrorio.sdesktop.server.controller.MultiScreenMapper;
import com.syrorio.sdesktop.server.controller.ScreenChunkGrabber;
import com.syrorio.sdesktop.util.HumanInputTracker;
import com.syrorio.sdesktop.util.ScreenDataBatch;
import com.syrorio.utils.LogicalArray;
import com.syrorio.utils.NonNativeLogicalArray;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import utils.message.Message;

public class ScreenGrabBatchTest {

	/**
	 * A window of one colour is grabbed through MultiScreenMapper; ScreenChunkGrabber sees it change
	 * colour, a changed chunk is batched as a screen chunk and ClientScreenDataBatch reads it back from the batch
	 * message. It needs a display, so it runs in a JVM of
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
			try {
				check();
			} finally {
				System.exit(1);
			}
		}

		private static void check() throws Exception {
			final JFrame frame = new JFrame();
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame.setUndecorated(true);
					frame.getContentPane().setBackground(new Color(0x3366cc));
					frame.setBounds(50, 60, 100, 80);
					frame.setVisible(true);
				}
			});
			Thread.sleep(1500);
			MultiScreenMapper screens = new MultiScreenMapper();
			int[] px = screens.getRGBPixels(new Rectangle(50, 60, 100, 80), false);
			boolean ok = screens.getScreenSize().width == 640 && px.length == 8000;
			for (int i = 0; i < px.length; i++) ok &= (px[i] & 0xffffff) == 0x3366cc;

			// The grabber's filter takes in the screen, then sees the window change colour and
			// hands the changed chunks on: the one at (64,64) is batched.
			ScreenChunkGrabber grabber = new ScreenChunkGrabber(new HumanInputTracker() {
				public long mostRecentAffectiveInput() {
					return 0;
				}
			});
			grabber.processChanges(new GrabSpec(0, 0, 640, 480, 3, 51, 105, 255, 0, null, false, false), new EmptyChunkProcessor());
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame.getContentPane().setBackground(new Color(0xcc6633));
				}
			});
			Thread.sleep(1000);
			final ScreenDataBatch batch = new ScreenDataBatch();
			final byte[] rgb = new byte[64 * 64 * 3];
			grabber.processChanges(new GrabSpec(0, 0, 640, 480, 3, 51, 105, 255, 0, null, false, false), new EmptyChunkProcessor() {
				public void processPixels(GrabSpec spec, NonNativeLogicalArray chunk, LogicalArray previous, int x, int y, boolean immediate, boolean scratch) {
					if (x != 64 || y != 64) return;
					for (int i = 0, n = 0; i < 64 * 64; i++) {
						int c = chunk.getXY(i % 64, i / 64);
						rgb[n++] = spec.byteModder.ref[(c >> 16 & 0xff) ^ 0x80];
						rgb[n++] = spec.byteModder.ref[(c >> 8 & 0xff) ^ 0x80];
						rgb[n++] = spec.byteModder.ref[(c & 0xff) ^ 0x80];
					}
					Message chunkMessage = new Message(196611);
					chunkMessage.append(x << 16 | y);
					chunkMessage.append(64 << 16 | 64);
					chunkMessage.append(((3 << 2 | 1) << 1 | 1) << 3); // enc 3, fil 51, black is empty, comp 100
					chunkMessage.append(batch.getEmpty());
					try {
						batch.addBlock(chunkMessage, rgb, 0, rgb.length);
					} catch (java.io.IOException e) {
						throw new IllegalStateException(e);
					}
				}
			});
			ok &= (rgb[0] & 0xff) == 0xcc && (rgb[1] & 0xff) == 0x66 && (rgb[2] & 0xff) == 0x33;
			Message m = batch.getBatchMessage();

			final java.util.List<Message> read = new java.util.ArrayList<Message>();
			ClientScreenDataBatch.pipeBatchMessage(m, new ScreenController(null, null, null, true) {
				public void handleMessage(Message chunk) {
					read.add(chunk);
				}
			});
			ok &= m.getType() == 196617 && read.size() == 1 && read.get(0).getType() == 196611
					&& read.get(0).getAsInt(0) == (64 << 16 | 64) && java.util.Arrays.equals((byte[]) read.get(0).get(3), rgb);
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
