package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PortFilterType complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PortFilterType", propOrder = {
    "noFilter",
    "port",
    "portRange"
})
public class PortFilterType {

    // NoFilter, Port and PortRange are each optional and are judged present only by being
    // non-null. Nothing here makes them mutually exclusive, and marshal writes them in propOrder
    // sequence.
    @XmlElement(name = "NoFilter")
    protected String noFilter;
    // Port is an Integer, so an absent element is null rather than 0. No range check is done on
    // the value.
    @XmlElement(name = "Port")
    protected Integer port;
    @XmlElement(name = "PortRange")
    protected PortRangeType portRange;

    /**
     * Gets the value of the noFilter property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNoFilter() {
        return noFilter;
    }

    /**
     * Sets the value of the noFilter property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNoFilter(String value) {
        this.noFilter = value;
    }

    /**
     * Returns true if {@link #getNoFilter() <code>NoFilter</code>} property is set.
     */
    public boolean isSetNoFilter() {
        return (this.noFilter!= null);
    }

    /**
     * Gets the value of the port property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getPort() {
        // This returns null when Port is absent. Unboxing the result straight into an int would
        // then throw NullPointerException.
        return port;
    }

    /**
     * Sets the value of the port property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setPort(Integer value) {
        this.port = value;
    }

    /**
     * Returns true if {@link #getPort() <code>Port</code>} property is set.
     */
    public boolean isSetPort() {
        return (this.port!= null);
    }

    /**
     * Gets the value of the portRange property.
     * 
     * @return
     *     possible object is
     *     {@link PortRangeType }
     *     
     */
    public PortRangeType getPortRange() {
        // This returns null when no PortRange was read or set.
        return portRange;
    }

    /**
     * Sets the value of the portRange property.
     * 
     * @param value
     *     allowed object is
     *     {@link PortRangeType }
     *     
     */
    public void setPortRange(PortRangeType value) {
        this.portRange = value;
    }

    /**
     * Returns true if {@link #getPortRange() <code>PortRange</code>} property is set.
     */
    public boolean isSetPortRange() {
        return (this.portRange!= null);
    }

}
