package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type. The mail server, sender and recipients of an e-mail action.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "smtpHost",
    "smtpSender",
    "smtpRecipient",
    "sendShortText"
})
@XmlRootElement(name = "EmailData")
public class EmailData {

    @XmlElement(name = "SMTPHost", required = true)
    protected String smtpHost;

    @XmlElement(name = "SMTPSender", required = true)
    protected String smtpSender;

    @XmlElement(name = "SMTPRecipient")
    protected List<String> smtpRecipient;

    @XmlElement(name = "SendShortText")
    protected Boolean sendShortText;

    public String getSMTPHost() {
        return smtpHost;
    }

    public void setSMTPHost(String value) {
        this.smtpHost = value;
    }

    public String getSMTPSender() {
        return smtpSender;
    }

    public void setSMTPSender(String value) {
        this.smtpSender = value;
    }

    public List<String> getSMTPRecipient() {
        if (smtpRecipient == null) {
            smtpRecipient = new ArrayList<String>();
        }
        return this.smtpRecipient;
    }

    public Boolean isSendShortText() {
        return sendShortText;
    }

    public void setSendShortText(Boolean value) {
        this.sendShortText = value;
    }
}
