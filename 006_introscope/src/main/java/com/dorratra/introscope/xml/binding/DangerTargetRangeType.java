package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DangerTargetRangeType complex type. A danger threshold range.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DangerTargetRangeType", propOrder = {
    "dangerTargetMinValue",
    "dangerTargetMaxValue"
})
public class DangerTargetRangeType {

    @XmlElement(name = "DangerTargetMinValue")
    protected Long dangerTargetMinValue;

    @XmlElement(name = "DangerTargetMaxValue")
    protected Long dangerTargetMaxValue;

    public Long getDangerTargetMinValue() {
        return dangerTargetMinValue;
    }

    public void setDangerTargetMinValue(Long value) {
        this.dangerTargetMinValue = value;
    }

    public Long getDangerTargetMaxValue() {
        return dangerTargetMaxValue;
    }

    public void setDangerTargetMaxValue(Long value) {
        this.dangerTargetMaxValue = value;
    }
}
