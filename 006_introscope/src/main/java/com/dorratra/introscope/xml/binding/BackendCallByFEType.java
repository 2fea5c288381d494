package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BackendCallByFEType complex type. A back-end call of a group of calls made by a front end.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BackendCallByFEType", propOrder = {
    "backendCallGroupByFEID"
})
public class BackendCallByFEType extends EntityType {

    @XmlElement(name = "BackendCallGroupByFEID", required = true)
    protected BackendCallGroupByFEIDype backendCallGroupByFEID;

    public BackendCallGroupByFEIDype getBackendCallGroupByFEID() {
        return backendCallGroupByFEID;
    }

    public void setBackendCallGroupByFEID(BackendCallGroupByFEIDype value) {
        this.backendCallGroupByFEID = value;
    }
}
