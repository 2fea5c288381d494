/*
 * Stand-in for the JWrapper GUI automation helpers (jwrapper.jwutils.swing.JWAutomate).
 */
package jwrapper.jwutils.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

public class JWAutomate {

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException x) {
            Thread.currentThread().interrupt();
        }
    }

    public static void sleepMins(double mins) {
        sleep((long) (mins * 60000));
    }

    /**
     * Writes a PNG of each frame (of the shown ones only unless includeHidden) into the target folder, and beside
     * it the texts of its components of the given classes.
     */
    public static void dumpScreenshots(Frame[] frames, File target, boolean includeHidden, Class[] textClasses) throws IOException {
        target.mkdirs();
        for (int i = 0; i < frames.length; i++) {
            Frame f = frames[i];
            if ((!f.isShowing() && !includeHidden) || f.getWidth() <= 0 || f.getHeight() <= 0) continue;
            BufferedImage img = new BufferedImage(f.getWidth(), f.getHeight(), BufferedImage.TYPE_INT_RGB);
            f.paintAll(img.getGraphics());
            ImageIO.write(img, "png", new File(target, "frame" + i + ".png"));
            try (PrintWriter w = new PrintWriter(new File(target, "frame" + i + ".txt"), "UTF-8")) {
                w.println(f.getTitle());
                dumpTexts(f, textClasses, w);
            }
        }
    }

    private static void dumpTexts(Container c, Class[] classes, PrintWriter w) {
        for (Component k : c.getComponents()) {
            for (Class cl : classes) {
                if (cl.isInstance(k)) {
                    try {
                        Method m = k.getClass().getMethod("getText");
                        w.println(cl.getSimpleName() + ": " + m.invoke(k));
                    } catch (Exception x) {
                        w.println(cl.getSimpleName() + ": " + k.getName());
                    }
                }
            }
            if (k instanceof Container) dumpTexts((Container) k, classes, w);
        }
    }
}
