package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TriageMapAlertType complex type. A triage-map alert that follows a simple alert.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TriageMapAlertType", propOrder = {
    "alertID"
})
public class TriageMapAlertType extends BaseTriageMapEntityAlertType {

    @XmlElement(name = "AlertID", required = true)
    protected AlertIDType alertID;

    public AlertIDType getAlertID() {
        return alertID;
    }

    public void setAlertID(AlertIDType value) {
        this.alertID = value;
    }
}
