package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ActionType complex type. An action run when an alert changes state: send an e-mail or write to the system log.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActionType", propOrder = {
    "emailData",
    "systemLog"
})
public class ActionType extends ElementType {

    @XmlElement(name = "EmailData")
    protected EmailData emailData;

    @XmlElement(name = "SystemLog")
    protected SystemLogType systemLog;

    public EmailData getEmailData() {
        return emailData;
    }

    public void setEmailData(EmailData value) {
        this.emailData = value;
    }

    public SystemLogType getSystemLog() {
        return systemLog;
    }

    public void setSystemLog(SystemLogType value) {
        this.systemLog = value;
    }
}
