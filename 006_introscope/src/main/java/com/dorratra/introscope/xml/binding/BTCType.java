package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BTCType complex type. A component of a business transaction.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BTCType", propOrder = {
    "btid"
})
public class BTCType extends EntityType {

    @XmlElement(name = "BTID", required = true)
    protected BTIDType btid;

    public BTIDType getBTID() {
        return btid;
    }

    public void setBTID(BTIDType value) {
        this.btid = value;
    }
}
