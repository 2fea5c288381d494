/*
 * Counts per-file verification results for a batch of known size and renders the running state on
 * the summary label. recordResult and updateLabel synchronize on the same instance, so results
 * recorded from one thread stay consistent with a render on another. The label goes from starting,
 * to progress with done/total counts, and then to either all verified or a failed count once every
 * file has a result.
 */
package com.elsanor;

import javax.swing.JLabel;

import com.elsanor.waver.ui.swing.IconId;
import com.elsanor.waver.ui.swing.IconLoader;
import com.elsanor.waver.ui.swing.StatusColors;

public final class SummaryLabelUpdater
{
    private final static String startingText
            = String.format("<html><font color=%s>Starting verification...</font></html>",
                    StatusColors.INACTIVE.hexCode);
    /**
     * The doubled %% survives this first format as %d, and the two placeholders are filled on each
     * update with the done and total counts.
     */
    private final static String progressText
            = String.format("<html>"
                    + "<font color=%s>Verification in progress...</font>"
                    + "<font color=%s>(%%d/%%d)</font>"
                    + "</html>",
                    StatusColors.OK.hexCode, StatusColors.INACTIVE.hexCode);
    private final static String failedText
            = String.format("<html>"
                    + "<font color=%s>Verification failed </font>"
                    + "<font color=%s>(on %%d files out of %%d)</font>"
                    + "</html>",
                    StatusColors.FAILED.hexCode, StatusColors.INACTIVE.hexCode);
    private final static String verifiedText
            = String.format("<html><font color=%s>All files were verified as authentic</font></html>",
                    StatusColors.VERIFIED.hexCode);

    private final int totalFiles;

    private int failedCount;
    private int verifiedCount;

    public SummaryLabelUpdater(int totalFiles)
    {
        this.totalFiles = totalFiles;
    }

    public final synchronized void recordResult(VideoMessage videoMessage)
    {
        // WAITING and PROGRESS results are not counted. ERROR falls through into FAILED, so errors
        // count as failures.
        switch (videoMessage.status)
        {
            case ERROR:
            case FAILED:
                ++failedCount;
                break;
            case VERIFIED:
                ++verifiedCount;
        }
    }

    final synchronized void updateLabel(JLabel label)
    {
        // With totalFiles 4: no results gives the starting text, 2 results give "(2/4)", 4
        // verified give the verified text, and 3 verified with 1 error give "(on 1 files out of
        // 4)". With totalFiles 0 the sum is always 0, so the starting text stays.
        if (failedCount + verifiedCount == 0)
            setLabel(label, startingText, null, IconId.IC_SUMMARY_PROGRESS);

        else if (failedCount + verifiedCount < totalFiles)
            setLabel(label, String.format(progressText, failedCount + verifiedCount, totalFiles),
                    null, IconId.IC_SUMMARY_PROGRESS);

        else if (verifiedCount == totalFiles)
            setLabel(label, verifiedText, null, IconId.IC_SUMMARY_VERIFIED);

        else
            setLabel(label, String.format(failedText, failedCount, totalFiles),
                    null, IconId.IC_SUMMARY_FAILED);
    }

    static JLabel createLabel()
    {
        final JLabel label;

        (label = new JLabel()).setIconTextGap(20);
        return label;
    }

    /**
     * Blanks the summary area until the next updateLabel call.
     */
    static void resetLabel(JLabel label)
    {
        label.setText(null);
        label.setIcon(null);
    }

    /**
     * The tooltip is cleared on every call, whatever value is passed.
     */
    private static void setLabel(JLabel label, String text, String tooltip, IconId iconId)
    {
        label.setText(text);
        label.setToolTipText(null);
        label.setIcon(IconLoader.load(iconId));
    }
}
