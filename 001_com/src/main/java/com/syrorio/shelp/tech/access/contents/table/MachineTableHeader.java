/*
 * Paints the title row above the machine table: a panel 20 pixels high with a one-pixel bottom
 * rule, whose captions follow the shared layout in MachineTableColumns. On every paint and resize
 * it passes its own width to setAvailableWidth, then callPaintMethods calls back into the painter
 * methods here for the columns that fit. Icon-style columns get captions centered on their offset,
 * text columns get captions starting at the column's left edge, and the machine name sits at x =
 * 5.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.access.AccessStyle;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class MachineTableHeader extends JPanel implements ComponentListener, MachineTableColumns.MachineColumnPainter {

    public MachineTableHeader() {
        super();
        // set the border
        setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.GROUP_TITLE_BORDER_TOP));
        // listen for size changes
        this.addComponentListener(this);
    }

    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // Only the height is fixed; the width stays whatever the superclass prefers, so the layout
        // manager decides it.
        size.height = 20;
        return size;
    }

    // do the paint
    public void paintComponent(Graphics g) {
        // Recomputing before drawing keeps the captions in step with the current width even
        // without a resize event. This also changes the static layout every other reader sees, and
        // a call with an unchanged width returns at once.
        MachineTableColumns.setAvailableWidth(getWidth());
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setFont(AccessStyle.HEADER_TITLE_FONT);
        g2d.setColor(AccessStyle.HEADER_TITLE_COLOR);

        int width = super.getWidth();
        int height = super.getHeight();

        MachineTableColumns.callPaintMethods(g, width, height, this);

    }

    // draw text (centered on the given "center" point)
    private void drawTextCentered(Graphics g, String string, int centerX, int heightTotal) {
        FontMetrics metrics = g.getFontMetrics(g.getFont());
        // Places the baseline so the ascent is centered vertically: height 20 with ascent 12 gives
        // 20 - 4 = 16.
        int hgt = heightTotal - (heightTotal - metrics.getAscent()) / 2;
        int adv = metrics.stringWidth(string);
        g.drawString(string, centerX - adv / 2, hgt);
    }

    // draw text (starting at "x")
    private void drawText(Graphics g, String string, int x, int heightTotal) {
        FontMetrics metrics = g.getFontMetrics(g.getFont());
        // Same baseline rule as drawTextCentered, but x is the left edge of the text, not its
        // middle.
        int hgt = heightTotal - (heightTotal - metrics.getAscent()) / 2;
        @SuppressWarnings("unused") int adv = metrics.stringWidth(string);
        g.drawString(string, x, hgt);
    }

    //
    // ......................................................
    //  SIZE LISTENER
    // ......................................................
    //


    public void componentResized(ComponentEvent e) {
        // determine how many columns fit in the available width and
        // precompute centers for the decorations for each row
        MachineTableColumns.setAvailableWidth(getWidth());
        // Resizing triggers a repaint so the captions move to the new centers.
        repaint();
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }

    public void componentHidden(ComponentEvent e) {
    }

    //
    // ...................................................
    // implementation of the interface for painting the various columns
    // ...................................................
    //

    public void paintIP(Graphics g, int totalWidth, int totalHeight) {
        // Left edge = right edge + center - half the column width: a 900-pixel header showing 9
        // columns puts IP at 900 - 246 - 50 = 604.
        drawText(g, Language.get("IP"), totalWidth + MachineTableColumns.ipCenter - MachineTableColumns.IP_WIDTH / 2, totalHeight);

    }

    public void paintWANIP(Graphics g, int totalWidth, int totalHeight) {
        drawText(g, Language.get("WAN"), totalWidth + MachineTableColumns.wanIpCenter - MachineTableColumns.WANIP_WIDTH / 2, totalHeight);

    }

    public void paintHostname(Graphics g, int totalWidth, int totalHeight) {
        drawText(g, Language.get("HOSTNAME"), totalWidth + MachineTableColumns.hostnameCenter - MachineTableColumns.HOSTNAME_WIDTH / 2, totalHeight);
    }

    public void paintUsername(Graphics g, int totalWidth, int totalHeight) {
        drawText(g, Language.get("USERNAME"), totalWidth + MachineTableColumns.usernameCenter - MachineTableColumns.USERNAME_WIDTH / 2, totalHeight);
    }

    public void paintGraphs(Graphics g, int totalWidth, int totalHeight) {
        // Memory and CPU share one column count, so both captions appear together from 5 columns
        // upward.
        drawTextCentered(g, Language.get("MEMORY_ABBREV"), totalWidth + MachineTableColumns.memCenter, totalHeight);
        drawTextCentered(g, Language.get("CPU_ABBREV"), totalWidth + MachineTableColumns.cpuCenter, totalHeight);
    }

    public void paintOS(Graphics g, int totalWidth, int totalHeight) {
        drawTextCentered(g, Language.get("OPERATING_SYSTEM_ABBREV"), totalWidth + MachineTableColumns.osCenter, totalHeight);
    }

    public void paintStatus(Graphics g, int totalWidth, int totalHeight) {
        drawTextCentered(g, Language.get("STATUS"), totalWidth + MachineTableColumns.statusCenter, totalHeight);
    }

    public void paintMachineName(Graphics g, int totalWidth, int totalHeight) {
        // The name caption does not depend on width or centers, so it is drawn for every column
        // count.
        drawText(g, Language.get("MACHINE_NAME"), 5, totalHeight);
    }

    public void paintAlert(Graphics g, int totalWidth, int totalHeight) {
        drawTextCentered(g, Language.get("ALERTS"), totalWidth + MachineTableColumns.alertsCenter, totalHeight);
    }
}
