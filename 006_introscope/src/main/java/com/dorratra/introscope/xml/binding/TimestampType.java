package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TimestampType complex type. A point in time, in milliseconds since 1970.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TimestampType")
public class TimestampType {

    @XmlAttribute
    protected long value;

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
