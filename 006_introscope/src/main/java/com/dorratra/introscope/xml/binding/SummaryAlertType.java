package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SummaryAlertType complex type. An alert that combines the states of other alerts.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SummaryAlertType", propOrder = {
    "alertCombineOperator",
    "alertList"
})
public class SummaryAlertType extends BaseAlertType {

    @XmlElement(name = "AlertCombineOperator")
    protected Integer alertCombineOperator;

    @XmlElement(name = "AlertList")
    protected AlertListType alertList;

    public Integer getAlertCombineOperator() {
        return alertCombineOperator;
    }

    public void setAlertCombineOperator(Integer value) {
        this.alertCombineOperator = value;
    }

    public AlertListType getAlertList() {
        return alertList;
    }

    public void setAlertList(AlertListType value) {
        this.alertList = value;
    }
}
