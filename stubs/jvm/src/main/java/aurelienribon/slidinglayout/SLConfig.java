/*
 * Stand-in for the sliding-layout library's layout (aurelienribon.slidinglayout.SLConfig): a grid of rows and
 * columns, each a fixed size in pixels (int) or a share of the room left (float), with gaps between them, and
 * the components placed in its cells.
 */
package aurelienribon.slidinglayout;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SLConfig {

    final SLPanel panel;
    private int hgap, vgap;
    private final List<Number> rows = new ArrayList<Number>();
    private final List<Number> cols = new ArrayList<Number>();
    final Map<Component, int[]> places = new LinkedHashMap<Component, int[]>();

    public SLConfig(SLPanel panel) {
        this.panel = panel;
    }

    public SLConfig gap(int hgap, int vgap) {
        this.hgap = hgap;
        this.vgap = vgap;
        return this;
    }

    public SLConfig row(float weight) {
        rows.add(weight);
        return this;
    }

    public SLConfig row(int pixels) {
        rows.add(pixels);
        return this;
    }

    public SLConfig col(float weight) {
        cols.add(weight);
        return this;
    }

    public SLConfig col(int pixels) {
        cols.add(pixels);
        return this;
    }

    public SLConfig place(int row, int col, Component c) {
        places.put(c, new int[] {row, col});
        return this;
    }

    /** Where each placed component goes in a panel of the given size. */
    Map<Component, Rectangle> bounds(int width, int height) {
        int[] xs = cells(cols, width, hgap), ys = cells(rows, height, vgap);
        Map<Component, Rectangle> m = new LinkedHashMap<Component, Rectangle>();
        for (Map.Entry<Component, int[]> e : places.entrySet()) {
            int r = e.getValue()[0], c = e.getValue()[1];
            if (r < rows.size() && c < cols.size()) {
                m.put(e.getKey(), new Rectangle(xs[2 * c], ys[2 * r], xs[2 * c + 1], ys[2 * r + 1]));
            }
        }
        return m;
    }

    /** Start and size of each cell along one axis. */
    private static int[] cells(List<Number> sizes, int total, int gap) {
        int fixed = gap * Math.max(0, sizes.size() - 1);
        float weights = 0;
        for (Number n : sizes) {
            if (n instanceof Float) weights += n.floatValue();
            else fixed += n.intValue();
        }
        int left = Math.max(0, total - fixed);
        int[] out = new int[2 * sizes.size()];
        int pos = 0;
        for (int i = 0; i < sizes.size(); i++) {
            Number n = sizes.get(i);
            int size = n instanceof Float ? (weights == 0 ? 0 : Math.round(left * n.floatValue() / weights)) : n.intValue();
            out[2 * i] = pos;
            out[2 * i + 1] = size;
            pos += size + gap;
        }
        return out;
    }
}
