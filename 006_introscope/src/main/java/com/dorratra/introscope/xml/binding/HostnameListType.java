package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HostnameListType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="HostnameListType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Hostname" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostnameListType", propOrder = {
    "hostname"
})
public class HostnameListType {

    // Zero or more Hostname elements are kept in document order. Duplicates are kept as they
    // appear, and the values are not checked.
    @XmlElement(name = "Hostname")
    protected List<String> hostname;

    /**
     * Gets the value of the hostname property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the hostname property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getHostname().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getHostname() {
        // The list is created on first access, so the getter never returns null. It is the live
        // list, and changes to it show up on marshal.
        if (hostname == null) {
            hostname = new ArrayList<String>();
        }
        return this.hostname;
    }

    /**
     * Returns true if {@link #getHostname() <code>Hostname</code>} property contains at least one item.
     */
    public boolean isSetHostname() {
        // An empty list counts as not set, and it marshals with no Hostname children.
        return ((this.hostname!= null)&&(!this.hostname.isEmpty()));
    }

    // After this call a later getHostname makes a new list, and lists handed out earlier no longer
    // belong to this object.
    public void unsetHostname() {
        this.hostname = null;
    }

}
