package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for FullMetricSpecifierType complex type. Chooses metrics by full path specifiers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FullMetricSpecifierType", propOrder = {
    "entry"
})
public class FullMetricSpecifierType {

    @XmlElement(name = "Entry")
    protected List<FullMetricSpecifierEntryType> entry;

    public List<FullMetricSpecifierEntryType> getEntry() {
        if (entry == null) {
            entry = new ArrayList<FullMetricSpecifierEntryType>();
        }
        return this.entry;
    }
}
