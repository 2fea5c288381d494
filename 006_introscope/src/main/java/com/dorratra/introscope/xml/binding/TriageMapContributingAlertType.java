package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TriageMapContributingAlertType complex type. A triage-map alert fed by the alerts that contribute to it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TriageMapContributingAlertType", propOrder = {
    "contributingAlertID"
})
public class TriageMapContributingAlertType extends BaseTriageMapEntityAlertType {

    @XmlElement(name = "ContributingAlertID")
    protected List<BaseTriageMapAlertIDType> contributingAlertID;

    public List<BaseTriageMapAlertIDType> getContributingAlertID() {
        if (contributingAlertID == null) {
            contributingAlertID = new ArrayList<BaseTriageMapAlertIDType>();
        }
        return this.contributingAlertID;
    }
}
