package app.faq;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

/** A bar from 0 to 100, e.g. the strength of a new password. */
public class ProgressBar extends Widget {
    private int level;

    protected Item createPeer() {
        return new Gauge(null, false, 100, level);
    }

    public void setValue(int level) {
        this.level = Math.max(0, Math.min(100, level));
        if (peer != null) {
            ((Gauge) peer).setValue(this.level);
        }
    }
}
