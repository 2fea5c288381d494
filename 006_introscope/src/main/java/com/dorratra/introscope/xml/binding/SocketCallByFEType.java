package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SocketCallByFEType complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SocketCallByFEType", propOrder = {
    "socketGroupByFEID"
})
public class SocketCallByFEType
    extends EntityType
{

    // The superclass properties from ElementType and EntityType are written first, and this
    // element comes after them. It is marked required, but the field may still be null.
    @XmlElement(name = "SocketGroupByFEID", required = true)
    protected SocketGroupByFEIDType socketGroupByFEID;

    /**
     * Gets the value of the socketGroupByFEID property.
     * 
     * @return
     *     possible object is
     *     {@link SocketGroupByFEIDType }
     *     
     */
    public SocketGroupByFEIDType getSocketGroupByFEID() {
        return socketGroupByFEID;
    }

    /**
     * Sets the value of the socketGroupByFEID property.
     * 
     * @param value
     *     allowed object is
     *     {@link SocketGroupByFEIDType }
     *     
     */
    public void setSocketGroupByFEID(SocketGroupByFEIDType value) {
        this.socketGroupByFEID = value;
    }

    /**
     * Returns true if {@link #getSocketGroupByFEID() <code>SocketGroupByFEID</code>} property is set.
     */
    public boolean isSetSocketGroupByFEID() {
        // This is the only way to tell whether SocketGroupByFEID is present, because the getter
        // returns null when it is absent.
        return (this.socketGroupByFEID!= null);
    }

}
