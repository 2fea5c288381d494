/*
 * Stand-in for the sliding-layout library's panel (aurelienribon.slidinglayout.SLPanel): shows the components of
 * its current layout (SLConfig) in that layout's grid.
 */
package aurelienribon.slidinglayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.Map;

import javax.swing.JPanel;

public class SLPanel extends JPanel {

    private SLConfig current;
    private Object tweenManager;
    private boolean transitioning;

    public SLPanel() {
        super(null);
        setLayout(new LayoutManager() {
            public void addLayoutComponent(String name, Component comp) {
            }

            public void removeLayoutComponent(Component comp) {
            }

            public Dimension preferredLayoutSize(Container parent) {
                Dimension d = new Dimension();
                if (current != null) {
                    for (Component c : current.places.keySet()) {
                        Dimension p = c.getPreferredSize();
                        d.width = Math.max(d.width, p.width);
                        d.height = Math.max(d.height, p.height);
                    }
                }
                return d;
            }

            public Dimension minimumLayoutSize(Container parent) {
                return new Dimension();
            }

            public void layoutContainer(Container parent) {
                if (current == null) return;
                for (Map.Entry<Component, Rectangle> e : current.bounds(getWidth(), getHeight()).entrySet()) {
                    e.getKey().setBounds(e.getValue());
                }
            }
        });
    }

    public void setTweenManager(Object tweenManager) {
        this.tweenManager = tweenManager;
    }

    /** Shows the layout's components in its grid, in place of the ones shown before. */
    public void initialize(SLConfig config) {
        current = config;
        removeAll();
        for (Component c : config.places.keySet()) add(c);
        revalidate();
        repaint();
    }

    public SLTransition createTransition() {
        return new SLTransition(this);
    }

    synchronized boolean startTransition() {
        if (transitioning) return false;
        transitioning = true;
        return true;
    }

    synchronized void endTransition() {
        transitioning = false;
    }
}
