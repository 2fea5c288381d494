package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UnderlyingIntegerMetricTypeType complex type. An integer metric and how its values collate.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnderlyingIntegerMetricTypeType", propOrder = {
    "collatingType"
})
public class UnderlyingIntegerMetricTypeType {

    @XmlElement(name = "CollatingType")
    protected CollatingTypeType collatingType;

    public CollatingTypeType getCollatingType() {
        return collatingType;
    }

    public void setCollatingType(CollatingTypeType value) {
        this.collatingType = value;
    }
}
