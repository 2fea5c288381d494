package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for FrontendHealthType complex type. The health of a front end.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FrontendHealthType", propOrder = {
    "frontendID"
})
public class FrontendHealthType extends EntityType {

    @XmlElement(name = "FrontendID", required = true)
    protected FrontendIDType frontendID;

    public FrontendIDType getFrontendID() {
        return frontendID;
    }

    public void setFrontendID(FrontendIDType value) {
        this.frontendID = value;
    }
}
