package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HostFilterType complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostFilterType", propOrder = {
    "noFilter",
    "hostnameList"
})
public class HostFilterType {

    // NoFilter and HostnameList are separate optional fields, and each is judged present only by
    // being non-null. Nothing in this class stops both from being set at once.
    @XmlElement(name = "NoFilter")
    protected String noFilter;
    @XmlElement(name = "HostnameList")
    protected HostnameListType hostnameList;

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
     * Gets the value of the hostnameList property.
     * 
     * @return
     *     possible object is
     *     {@link HostnameListType }
     *     
     */
    public HostnameListType getHostnameList() {
        // This returns null when no HostnameList was read or set, so check isSetHostnameList
        // before using the result.
        return hostnameList;
    }

    /**
     * Sets the value of the hostnameList property.
     * 
     * @param value
     *     allowed object is
     *     {@link HostnameListType }
     *     
     */
    public void setHostnameList(HostnameListType value) {
        this.hostnameList = value;
    }

    /**
     * Returns true if {@link #getHostnameList() <code>HostnameList</code>} property is set.
     */
    public boolean isSetHostnameList() {
        return (this.hostnameList!= null);
    }

}
