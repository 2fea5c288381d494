package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AlertDataGroup complex type. A data group holding the module's alerts.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlertDataGroup", propOrder = {
    "alert"
})
public class AlertDataGroup extends DataGroupType {

    // Each entry names its concrete type with xsi:type.
    @XmlElement(name = "Alert")
    protected List<BaseAlertType> alert;

    public List<BaseAlertType> getAlert() {
        if (alert == null) {
            alert = new ArrayList<BaseAlertType>();
        }
        return this.alert;
    }
}
