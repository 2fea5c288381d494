/*
 * Stand-in for the sliding-layout library's keyframe (aurelienribon.slidinglayout.SLKeyframe): a layout to reach
 * and how long the move takes (not animated here).
 */
package aurelienribon.slidinglayout;

import java.awt.Component;

public class SLKeyframe {

    final SLConfig config;
    final float duration;

    public SLKeyframe(SLConfig config, float duration) {
        this.config = config;
        this.duration = duration;
    }

    /** The side the components come in from; with no animation they simply appear. */
    public SLKeyframe setStartSide(SLSide side, Component... components) {
        return this;
    }
}
