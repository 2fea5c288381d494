package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SocketGroupByFEType complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SocketGroupByFEType", propOrder = {
    "backendCallGroupByFEID"
})
public class SocketGroupByFEType
    extends EntityType
{

    // Inherited Name, Description and Label are written before this element. It is marked
    // required, but nothing here sets it, so the getter may return null.
    @XmlElement(name = "BackendCallGroupByFEID", required = true)
    protected BackendCallGroupByFEIDype backendCallGroupByFEID;

    /**
     * Gets the value of the backendCallGroupByFEID property.
     * 
     * @return
     *     possible object is
     *     {@link BackendCallGroupByFEIDype }
     *     
     */
    public BackendCallGroupByFEIDype getBackendCallGroupByFEID() {
        return backendCallGroupByFEID;
    }

    /**
     * Sets the value of the backendCallGroupByFEID property.
     * 
     * @param value
     *     allowed object is
     *     {@link BackendCallGroupByFEIDype }
     *     
     */
    public void setBackendCallGroupByFEID(BackendCallGroupByFEIDype value) {
        this.backendCallGroupByFEID = value;
    }

    /**
     * Returns true if {@link #getBackendCallGroupByFEID() <code>BackendCallGroupByFEID</code>} property is set.
     */
    public boolean isSetBackendCallGroupByFEID() {
        // This reports presence by non-null only, so check it before using the getter's result.
        return (this.backendCallGroupByFEID!= null);
    }

}
