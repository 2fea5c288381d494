package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Has one available start port and one available end port.
 *             
 * 
 * <p>Java class for PortRangeType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="PortRangeType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="StartPort" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="EndPort" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PortRangeType", propOrder = {
    "startPort",
    "endPort"
})
public class PortRangeType {

    // Both ports are primitives, so a missing StartPort or EndPort element reads as 0.
    @XmlElement(name = "StartPort")
    protected int startPort;
    @XmlElement(name = "EndPort")
    protected int endPort;

    /**
     * Gets the value of the startPort property.
     * 
     */
    public int getStartPort() {
        return startPort;
    }

    /**
     * Sets the value of the startPort property.
     * 
     */
    public void setStartPort(int value) {
        // No check ties the two ends together. For example, setStartPort(9000) followed by
        // setEndPort(8000) is kept exactly as given.
        this.startPort = value;
    }

    /**
     * Returns true if {@link #getStartPort() <code>StartPort</code>} property is set.
     */
    public boolean isSetStartPort() {
        // This is always true, and the same holds for isSetEndPort. An absent port cannot be told
        // apart from 0.
        return true;
    }

    /**
     * Gets the value of the endPort property.
     * 
     */
    public int getEndPort() {
        return endPort;
    }

    /**
     * Sets the value of the endPort property.
     * 
     */
    public void setEndPort(int value) {
        this.endPort = value;
    }

    /**
     * Returns true if {@link #getEndPort() <code>EndPort</code>} property is set.
     */
    public boolean isSetEndPort() {
        return true;
    }

}
