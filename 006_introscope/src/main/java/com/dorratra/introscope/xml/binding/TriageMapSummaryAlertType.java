package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TriageMapSummaryAlertType complex type. A triage-map alert that combines other triage-map alerts.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TriageMapSummaryAlertType", propOrder = {
    "alertCombineOperator",
    "triageMapAlertID"
})
public class TriageMapSummaryAlertType extends BaseAlertType {

    @XmlElement(name = "AlertCombineOperator")
    protected Integer alertCombineOperator;

    @XmlElement(name = "TriageMapAlertID")
    protected List<BaseTriageMapAlertIDType> triageMapAlertID;

    public Integer getAlertCombineOperator() {
        return alertCombineOperator;
    }

    public void setAlertCombineOperator(Integer value) {
        this.alertCombineOperator = value;
    }

    public List<BaseTriageMapAlertIDType> getTriageMapAlertID() {
        if (triageMapAlertID == null) {
            triageMapAlertID = new ArrayList<BaseTriageMapAlertIDType>();
        }
        return this.triageMapAlertID;
    }
}
