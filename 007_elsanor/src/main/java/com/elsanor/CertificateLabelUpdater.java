/*
 * Turns one certificate verification message into the text, tooltip and icon of a Swing label. The
 * constructor keeps the message, and updateLabel switches on its status. Four states get fixed
 * HTML strings. A verified certificate gets an HTML table built from the subject's CN, O and
 * SERIALNUMBER attributes. createLabel builds the starting label in the same "No certificate
 * selected" look that the WAITING branch produces.
 */
package com.elsanor;

import java.security.InvalidParameterException;

import javax.swing.JLabel;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import com.elsanor.waver.ui.swing.IconId;
import com.elsanor.waver.ui.swing.IconLoader;
import com.elsanor.waver.ui.swing.StatusColors;

public final class CertificateLabelUpdater
{
    /**
     * Each status string is formatted once, when the class loads, with a status colour hex code
     * and has no placeholders left.
     */
    private final static String noCertificateText
            = String.format("<html><font color=\"%s\">No certificate selected</font></html>",
                    StatusColors.INACTIVE.hexCode);
    private final static String processingText
            = String.format("<html><font color=\"%s\">Processing...</font></html>",
                    StatusColors.INACTIVE.hexCode);
    private final static String certificateErrorText
            = String.format("<html><font color=\"%s\">Certificate error</font></html>",
                    StatusColors.ERROR.hexCode);
    private final static String validationFailedText
            = String.format("<html><font color=\"%s\">Certificate validation failed</font></html>",
                    StatusColors.FAILED.hexCode);

    private final CertificateMessage certificateMessage;

    public CertificateLabelUpdater(CertificateMessage certificateMessage)
    {
        this.certificateMessage = certificateMessage;
    }

    final void updateLabel(JLabel label)
    {
        // There is no default branch, so a status outside these five cases leaves the text,
        // tooltip and icon as they were, and only the gap below is set.
        switch (certificateMessage.status)
        {
            case WAITING:
                setLabel(label, noCertificateText, null, IconId.IC_CERTIFICATE_NONE);
                break;
            case PROGRESS:
                setLabel(label, processingText, null, IconId.IC_CERTIFICATE_PROGRESS);
                break;
            case ERROR:
                // ERROR shows the raw message as the tooltip, while FAILED prefixes it with an
                // explanation.
                setLabel(label, certificateErrorText, certificateMessage.message, IconId.IC_CERTIFICATE_ERROR);
                break;
            case FAILED:
                setLabel(label, validationFailedText,
                        "The certificate is not valid: " + certificateMessage.message, IconId.IC_CERTIFICATE_FAILED);
                break;
            case VERIFIED:
                final X500Name subject;
                // A verified message must carry a subject, because a null one throws here instead
                // of rendering an empty table.
                if ((subject = certificateMessage.subject) == null)
                    throw new InvalidParameterException("X500Name can not be null on verified certificate.");

                final String name = getRdnValue(subject, BCStyle.CN);
                final String organization = getRdnValue(subject, BCStyle.O);
                // The recorder's certificate carries its MAC address as the subject's serial number.
                final String macAddress = getRdnValue(subject, BCStyle.SERIALNUMBER);

                // Attributes the subject lacks show as empty cells, because getRdnValue returns ""
                // for them.
                setLabel(label,
                        String.format("<html>"
                                + "<table>"
                                + "<tr><td width=\"120\">Name:</td><td>%s</td></tr>"
                                + "<tr><td>Organization:</td><td>%s</td></tr>"
                                + "<tr><td>MAC address:</td><td>%s</td></tr>"
                                + "</table></html>",
                                name, organization, macAddress),
                        null, IconId.IC_CERTIFICATE_VERIFIED);
                break;

        }
        // The verified table uses a 15-pixel gap. Every other state uses 20, the same as
        // createLabel, so the icon does not shift when leaving the verified state.
        label.setIconTextGap(certificateMessage.status == VerificationStatus.VERIFIED ? 15 : 20);
    }

    static JLabel createLabel()
    {
        final JLabel label;

        (label = new JLabel(noCertificateText)).setIcon(IconLoader.load(IconId.IC_CERTIFICATE_NONE));
        label.setIconTextGap(20);
        return label;
    }

    private static void setLabel(JLabel label, String text, String tooltip, IconId iconId)
    {
        label.setText(text);
        label.setToolTipText(tooltip);
        label.setIcon(IconLoader.load(iconId));
    }

    /**
     * Takes the first RDN holding the attribute and converts its first value with IETFUtils. For
     * example, subject "CN=Cam1,O=Example" gives "Cam1" for BCStyle.CN and "" for
     * BCStyle.SERIALNUMBER.
     */
    private static String getRdnValue(X500Name name, ASN1ObjectIdentifier attrDesc)
    {
        final RDN[] matched;

        if ((matched = name.getRDNs(attrDesc)).length == 0)
            return "";

        return IETFUtils.valueToString(matched[0].getFirst().getValue());
    }
}
