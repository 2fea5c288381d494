package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BackendCallGroupByFEType complex type. A group of back-end calls made by a front end.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BackendCallGroupByFEType", propOrder = {
    "frontendID"
})
public class BackendCallGroupByFEType extends EntityType {

    @XmlElement(name = "FrontendID", required = true)
    protected FrontendIDType frontendID;

    public FrontendIDType getFrontendID() {
        return frontendID;
    }

    public void setFrontendID(FrontendIDType value) {
        this.frontendID = value;
    }
}
