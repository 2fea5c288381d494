package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BTType complex type. A business transaction of a business service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BTType", propOrder = {
    "bsid"
})
public class BTType extends EntityType {

    @XmlElement(name = "BSID", required = true)
    protected BSIDType bsid;

    public BSIDType getBSID() {
        return bsid;
    }

    public void setBSID(BSIDType value) {
        this.bsid = value;
    }
}
