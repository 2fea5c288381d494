/*
 * Holds one static layout for the machine listing: how many of nine columns fit, and where each
 * column's center sits as a negative offset from the right edge. setAvailableWidth picks the
 * column count from a table of running widths, and setColumnsToShow then recomputes the centers
 * for that count. Painters that read these fields therefore match only the last width passed in.
 * callPaintMethods turns the count into calls on a MachineColumnPainter, which MachineTableHeader
 * implements. Because every field is static, all callers share a single layout rather than one per
 * component.
 */
package com.syrorio.shelp.tech.access.contents.table;

import java.awt.Graphics;

public class MachineTableColumns {

    // cumulative widths of the table columns; columnsToShow says how many are shown
    public static int[] cumulativeColumnWidths = new int[9];
    public static int columnsToShow = 0;

    // widths and constants for all columns that appear in the machine listing.
    public static final int GRAPH_WIDTHS = 40;
    /**
     * Gap placed between neighbouring columns; each running total and each center step adds it
     * once.
     */
    public static final int PADDING = 4;
    public static final int OS_WIDTH = 24;
    public static final int USERNAME_WIDTH = 100;
    public static final int STATUS_ICON_WIDTH = 30;
    public static final int ALERTS_ICON_WIDTH = 30;
    public static final int IP_WIDTH = 100;
    public static final int WANIP_WIDTH = 100;
    public static final int HOSTNAME_WIDTH = 150;

    // the center offset (from the right edge) for all of the columns that appear in the listing.
    public static int memCenter;
    public static int cpuCenter;
    public static int osCenter;
    public static int usernameCenter;
    public static int statusCenter;
    public static int alertsCenter;
    public static int ipCenter;
    public static int hostnameCenter;
    public static int wanIpCenter;

    /**
     * Last width given to setAvailableWidth, kept so that a repeated width skips the
     * recomputation.
     */
    private static int availableWidth;

    static {
        // Builds running totals, with i as the slot being filled and j as the slot before it: 0,
        // 30, 64, 92, 180, 284, 438, 542, 646. Slot 4 adds two graphs and two paddings, 80 + 8 =
        // 88. It ends with i at 9, so all nine columns count as shown until a width is set.
        int i = 0, j = 0;
        cumulativeColumnWidths[i++] = 0;
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + ALERTS_ICON_WIDTH;
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + STATUS_ICON_WIDTH;
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + OS_WIDTH;
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + 2 * PADDING + 2 * GRAPH_WIDTHS;
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + USERNAME_WIDTH;
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + HOSTNAME_WIDTH;
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + IP_WIDTH; // The part of the IP
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + WANIP_WIDTH;    // The part of the Wan Ip
        setColumnsToShow(i);
    }

    public static void setAvailableWidth(int width) {
        // availableWidth starts at 0, so a first call with width 0 also returns here and keeps the
        // count of 9 from the static block.
        if (width == availableWidth) return;
        availableWidth = width;
        // determine how many columns fit in the available width and
        // precompute centers for the decorations for each row
        int metricsWidth = width - 200;
        // A width below 200 leaves only the machine name column.
        if (metricsWidth < 0)
            setColumnsToShow(1);
        else {
            int colCount = cumulativeColumnWidths.length - 1;
            // Walks down from the widest total to the highest index whose total fits, then adds
            // one because index n means n + 1 columns including the name. Width 500 gives 300:
            // 646, 542 and 438 are too wide and 284 fits at index 5, so 6 columns show. Width 230
            // gives 30, which fits at index 1, so 2 show. A width of 846 or more shows all 9.
            while (colCount > 0 && cumulativeColumnWidths[colCount] > metricsWidth)
                colCount--;
            colCount++;
            setColumnsToShow(colCount);
        }
    }

    public static int getColumnsWidth() {
        // Returns the running total of the last shown column, for example 284 for 6 columns; the
        // -1 is for a count of 0, which neither setAvailableWidth nor the static block produces.
        if (columnsToShow == 0) return -1;
        return cumulativeColumnWidths[columnsToShow - 1];
    }

    private static void setColumnsToShow(int count) {
        columnsToShow = count;
        // Centers are laid out from the right edge leftwards. Each step subtracts half the
        // previous column, one padding and half the new column. Once graphs show, memory is
        // rightmost and CPU next, and each higher count puts its new column between CPU and the
        // earlier ones. With 9 columns: mem -24, cpu -68, WAN -142, IP -246, hostname -375,
        // username -504, OS -570, status -601, alerts -635. Counts 0 and 1 change no centers, and
        // the painters read none then.
        switch (columnsToShow) {
            case 2:
                alertsCenter = -PADDING - ALERTS_ICON_WIDTH / 2;
                break;
            case 3:
                statusCenter = -PADDING - STATUS_ICON_WIDTH / 2;
                alertsCenter = statusCenter - PADDING - STATUS_ICON_WIDTH / 2 - ALERTS_ICON_WIDTH / 2;
                break;
            case 4:
                osCenter = -PADDING - OS_WIDTH / 2;
                statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH / 2 - OS_WIDTH / 2;
                alertsCenter = statusCenter - PADDING - STATUS_ICON_WIDTH / 2 - ALERTS_ICON_WIDTH / 2;
                break;
            case 5:
                memCenter = -PADDING - GRAPH_WIDTHS / 2;
                // Both graphs are the same width, so half of one plus half of the other is a full
                // GRAPH_WIDTHS.
                cpuCenter = memCenter - PADDING - GRAPH_WIDTHS;
                osCenter = cpuCenter - PADDING - GRAPH_WIDTHS / 2 - OS_WIDTH / 2;
                statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH / 2 - OS_WIDTH / 2;
                alertsCenter = statusCenter - PADDING - STATUS_ICON_WIDTH / 2 - ALERTS_ICON_WIDTH / 2;
                break;
            case 6:
                memCenter = -PADDING - GRAPH_WIDTHS / 2;
                cpuCenter = memCenter - PADDING - GRAPH_WIDTHS;
                usernameCenter = cpuCenter - PADDING - GRAPH_WIDTHS / 2 - USERNAME_WIDTH / 2;
                osCenter = usernameCenter - PADDING - USERNAME_WIDTH / 2 - OS_WIDTH / 2;
                statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH / 2 - OS_WIDTH / 2;
                alertsCenter = statusCenter - PADDING - STATUS_ICON_WIDTH / 2 - ALERTS_ICON_WIDTH / 2;
                break;
            case 7:
                memCenter = -PADDING - GRAPH_WIDTHS / 2;
                cpuCenter = memCenter - PADDING - GRAPH_WIDTHS;
                hostnameCenter = cpuCenter - PADDING - GRAPH_WIDTHS / 2 - HOSTNAME_WIDTH / 2;
                usernameCenter = hostnameCenter - PADDING - HOSTNAME_WIDTH / 2 - USERNAME_WIDTH / 2;
                osCenter = usernameCenter - PADDING - USERNAME_WIDTH / 2 - OS_WIDTH / 2;
                statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH / 2 - OS_WIDTH / 2;
                alertsCenter = statusCenter - PADDING - STATUS_ICON_WIDTH / 2 - ALERTS_ICON_WIDTH / 2;
                break;
            case 8:
                memCenter = -PADDING - GRAPH_WIDTHS / 2;
                cpuCenter = memCenter - PADDING - GRAPH_WIDTHS;
                ipCenter = cpuCenter - PADDING - GRAPH_WIDTHS / 2 - IP_WIDTH / 2;
                hostnameCenter = ipCenter - PADDING - IP_WIDTH / 2 - HOSTNAME_WIDTH / 2;
                usernameCenter = hostnameCenter - PADDING - HOSTNAME_WIDTH / 2 - USERNAME_WIDTH / 2;
                osCenter = usernameCenter - PADDING - USERNAME_WIDTH / 2 - OS_WIDTH / 2;
                statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH / 2 - OS_WIDTH / 2;
                alertsCenter = statusCenter - PADDING - STATUS_ICON_WIDTH / 2 - ALERTS_ICON_WIDTH / 2;
                break;
            case 9:
                memCenter = -PADDING - GRAPH_WIDTHS / 2;
                cpuCenter = memCenter - PADDING - GRAPH_WIDTHS;
                wanIpCenter = cpuCenter - PADDING - GRAPH_WIDTHS / 2 - WANIP_WIDTH / 2;
                ipCenter = wanIpCenter - PADDING - WANIP_WIDTH / 2 - IP_WIDTH / 2;
                hostnameCenter = ipCenter - PADDING - IP_WIDTH / 2 - HOSTNAME_WIDTH / 2;
                usernameCenter = hostnameCenter - PADDING - HOSTNAME_WIDTH / 2 - USERNAME_WIDTH / 2;
                osCenter = usernameCenter - PADDING - USERNAME_WIDTH / 2 - OS_WIDTH / 2;
                statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH / 2 - OS_WIDTH / 2;
                alertsCenter = statusCenter - PADDING - STATUS_ICON_WIDTH / 2 - ALERTS_ICON_WIDTH / 2;
                break;
            default:
                break;
        }
    }

    public static void callPaintMethods(Graphics g, int totalWidth, int totalHeight, MachineColumnPainter machineColumnPainter) {
        // No case breaks before the last one, so a count of n paints column n and every narrower
        // column down to the machine name. For example, 5 paints graphs, OS, status, alerts and
        // then the name, and counts 0 and 1 paint only the name.
        switch (MachineTableColumns.columnsToShow) {
            case 9:
                machineColumnPainter.paintWANIP(g, totalWidth, totalHeight);
            case 8:
                machineColumnPainter.paintIP(g, totalWidth, totalHeight);
            case 7:
                machineColumnPainter.paintHostname(g, totalWidth, totalHeight);
            case 6:
                machineColumnPainter.paintUsername(g, totalWidth, totalHeight);
            case 5:
                machineColumnPainter.paintGraphs(g, totalWidth, totalHeight);
            case 4:
                machineColumnPainter.paintOS(g, totalWidth, totalHeight);
            case 3:
                machineColumnPainter.paintStatus(g, totalWidth, totalHeight);
            case 2:
                machineColumnPainter.paintAlert(g, totalWidth, totalHeight);
            case 0:
            case 1:
                machineColumnPainter.paintMachineName(g, totalWidth, totalHeight);
                break;
        }
    }

    /**
     * Each method draws one column group; totalWidth is the component width, to which the static
     * centers are added to get x positions.
     */
    public interface MachineColumnPainter {
        public void paintIP(Graphics g, int totalWidth, int totalHeight);

        public void paintWANIP(Graphics g, int totalWidth, int totalHeight);

        public void paintHostname(Graphics g, int totalWidth, int totalHeight);

        public void paintUsername(Graphics g, int totalWidth, int totalHeight);

        public void paintGraphs(Graphics g, int totalWidth, int totalHeight);

        public void paintOS(Graphics g, int totalWidth, int totalHeight);

        public void paintStatus(Graphics g, int totalWidth, int totalHeight);

        public void paintMachineName(Graphics g, int totalWidth, int totalHeight);

        public void paintAlert(Graphics g, int totalWidth, int totalHeight);
    }

}
