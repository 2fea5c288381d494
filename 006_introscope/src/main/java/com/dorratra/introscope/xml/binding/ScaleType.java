package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ScaleType complex type. The value range of a graph axis.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ScaleType")
public class ScaleType {

    @XmlAttribute
    protected Long min;

    @XmlAttribute
    protected Long max;

    @XmlAttribute
    protected Boolean autoScale;

    public Long getMin() {
        return min;
    }

    public void setMin(Long value) {
        this.min = value;
    }

    public Long getMax() {
        return max;
    }

    public void setMax(Long value) {
        this.max = value;
    }

    public Boolean isAutoScale() {
        return autoScale;
    }

    public void setAutoScale(Boolean value) {
        this.autoScale = value;
    }
}
