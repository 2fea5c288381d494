/*
 * Stand-in for the sliding-layout library's animator (aurelienribon.slidinglayout.SLAnimator). Transitions are not
 * animated here, so the tween manager is only a token the panel keeps.
 */
package aurelienribon.slidinglayout;

public class SLAnimator {

    public static Object createTweenManager() {
        return new Object();
    }
}
