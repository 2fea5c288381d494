package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PercentageType complex type. A percentage.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PercentageType")
public class PercentageType {

    @XmlAttribute
    protected int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
