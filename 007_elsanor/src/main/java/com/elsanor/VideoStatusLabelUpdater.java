/*
 * Holds one video file's display text and its latest verification result, and renders them into
 * two labels. The name label is coloured by status, and the details label gets a status word, the
 * message as tooltip, an icon and a colour. setResult and all rendering methods synchronize on the
 * instance, so a result set from another thread is seen whole by the next render.
 */
package com.elsanor;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import com.elsanor.waver.ui.swing.IconId;
import com.elsanor.waver.ui.swing.IconLoader;
import com.elsanor.waver.ui.swing.StatusColors;

public final class VideoStatusLabelUpdater
{
    private final String text;
    private VideoMessage result;

    public VideoStatusLabelUpdater(String text)
    {
        this.text = text;
    }

    public final synchronized void setResult(VideoMessage result)
    {
        this.result = result;
    }

    public final synchronized void updateLabel(JLabel label)
    {
        // Text, icon and border are reset on every call, so a label reused for another file
        // carries no leftover icon.
        label.setText(text);
        label.setIcon(null);
        label.setBorder(new EmptyBorder(0, 10, 0, 10));

        // Before any result arrives, the name is shown greyed.
        if (result == null)
        {
            label.setForeground(StatusColors.INACTIVE.color);
            return;
        }

        // VERIFIED uses the OK colour here but the VERIFIED colour on the details label.
        switch (result.status)
        {
            case WAITING:
            case PROGRESS:
                label.setForeground(StatusColors.INACTIVE.color);
                break;
            case ERROR:
                label.setForeground(StatusColors.ERROR.color);
                break;
            case FAILED:
                label.setForeground(StatusColors.FAILED.color);
                break;
            case VERIFIED:
                label.setForeground(StatusColors.OK.color);
                break;
        }
    }

    public final synchronized void updateDetails(JLabel label)
    {
        label.setBorder(new EmptyBorder(0, 10, 0, 10));

        if (result == null)
        {
            // With no result, text, tooltip and icon are cleared and the foreground is set to
            // null, which makes Swing inherit the parent's colour.
            applyStyle(label, null, null, null, null);
            return;
        }

        switch (result.status)
        {
            case WAITING:
                applyStyle(label, null, null, null, null);
                break;
            case PROGRESS:
                applyStyle(label, "Processing...", result.message,
                        IconId.IC_VIDEO_PROGRESS, StatusColors.INACTIVE.color);
                break;
            case ERROR:
                applyStyle(label, "Error", result.message, IconId.IC_VIDEO_ERROR, StatusColors.ERROR.color);
                break;
            case FAILED:
                applyStyle(label, "Verification failed", result.message,
                        IconId.IC_VIDEO_FAILED, StatusColors.FAILED.color);
                break;
            case VERIFIED:
                applyStyle(label, "Verified", result.message, IconId.IC_VIDEO_VERIFIED, StatusColors.VERIFIED.color);
                break;
        }
    }

    public final synchronized String getText()
    {
        return text;
    }

    /**
     * Returns null before any result. Otherwise it joins the status's toString and the message as
     * "status: message".
     */
    public final synchronized String describeResult()
    {
        final String statusString, messageString;

        if (result == null)
            return null;

        statusString = result.status.toString();
        messageString = result.message.toString();
        return statusString + ": " + messageString;
    }

    /**
     * Every details state, including the blank ones, uses the same 10-pixel icon gap.
     */
    private static void applyStyle(JLabel label, String text, String tooltip,
            IconId iconId, Color color)
    {
        label.setText(text);
        label.setToolTipText(tooltip);
        label.setIcon(IconLoader.load(iconId));
        label.setIconTextGap(10);
        label.setForeground(color);
    }
}
