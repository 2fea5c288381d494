package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MetricTypeType complex type. The data type of a metric: integer, long, string or a concrete class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MetricTypeType", propOrder = {
    "underlyingType"
})
public class MetricTypeType {

    @XmlElements({
        @XmlElement(name = "UnderlyingIntegerMetricType", type = UnderlyingIntegerMetricTypeType.class),
        @XmlElement(name = "UnderlyingLongMetricType", type = UnderlyingLongMetricTypeType.class),
        @XmlElement(name = "UnderlyingStringMetricType", type = UnderlyingStringMetricTypeType.class),
        @XmlElement(name = "ConcreteClassData", type = ConcreteClassDataType.class)
    })
    protected Object underlyingType;

    public Object getUnderlyingType() {
        return underlyingType;
    }

    public void setUnderlyingType(Object value) {
        this.underlyingType = value;
    }
}
