/*
 * Stand-in for the sliding-layout library (aurelienribon.slidinglayout), which no registry serves: the side a
 * component slides in from.
 */
package aurelienribon.slidinglayout;

public enum SLSide {
    LEFT, RIGHT, TOP, BOTTOM
}
