package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AlertListType complex type. A list of alert references.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlertListType", propOrder = {
    "alertID"
})
public class AlertListType {

    @XmlElement(name = "AlertID")
    protected List<BaseAlertIDType> alertID;

    public List<BaseAlertIDType> getAlertID() {
        if (alertID == null) {
            alertID = new ArrayList<BaseAlertIDType>();
        }
        return this.alertID;
    }
}
