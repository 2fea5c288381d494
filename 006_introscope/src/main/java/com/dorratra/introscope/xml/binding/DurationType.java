package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DurationType complex type. A duration in milliseconds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DurationType")
public class DurationType {

    @XmlAttribute
    protected long value;

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
