package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for FullMetricSpecifierEntryType complex type. One entry of a full metric specifier.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FullMetricSpecifierEntryType", propOrder = {
    "fullPathSpecifier"
})
public class FullMetricSpecifierEntryType {

    @XmlElement(name = "FullPathSpecifier", required = true)
    protected FullPathSpecifier fullPathSpecifier;

    public FullPathSpecifier getFullPathSpecifier() {
        return fullPathSpecifier;
    }

    public void setFullPathSpecifier(FullPathSpecifier value) {
        this.fullPathSpecifier = value;
    }
}
