package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TriageMapAlertDataGroup complex type. A data group holding the module's triage-map alerts.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TriageMapAlertDataGroup", propOrder = {
    "triageMapAlert"
})
public class TriageMapAlertDataGroup extends DataGroupType {

    // Each entry names its concrete type with xsi:type.
    @XmlElement(name = "TriageMapAlert")
    protected List<BaseAlertType> triageMapAlert;

    public List<BaseAlertType> getTriageMapAlert() {
        if (triageMapAlert == null) {
            triageMapAlert = new ArrayList<BaseAlertType>();
        }
        return this.triageMapAlert;
    }
}
