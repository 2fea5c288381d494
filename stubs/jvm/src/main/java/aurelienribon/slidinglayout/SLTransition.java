/*
 * Stand-in for the sliding-layout library's transition (aurelienribon.slidinglayout.SLTransition): keyframes
 * played in turn. Without animation, play applies them one after the other on the event thread; it answers false
 * while another transition of the same panel is still being applied.
 */
package aurelienribon.slidinglayout;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class SLTransition {

    private final SLPanel panel;
    private final List<SLKeyframe> keyframes = new ArrayList<SLKeyframe>();

    SLTransition(SLPanel panel) {
        this.panel = panel;
    }

    public SLTransition push(SLKeyframe keyframe) {
        keyframes.add(keyframe);
        return this;
    }

    public boolean play() {
        if (!panel.startTransition()) return false;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    for (SLKeyframe k : keyframes) panel.initialize(k.config);
                } finally {
                    panel.endTransition();
                }
            }
        });
        return true;
    }
}
