package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CautionTargetRangeType complex type. A caution threshold range.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CautionTargetRangeType", propOrder = {
    "cautionTargetMinValue",
    "cautionTargetMaxValue"
})
public class CautionTargetRangeType {

    @XmlElement(name = "CautionTargetMinValue")
    protected Long cautionTargetMinValue;

    @XmlElement(name = "CautionTargetMaxValue")
    protected Long cautionTargetMaxValue;

    public Long getCautionTargetMinValue() {
        return cautionTargetMinValue;
    }

    public void setCautionTargetMinValue(Long value) {
        this.cautionTargetMinValue = value;
    }

    public Long getCautionTargetMaxValue() {
        return cautionTargetMaxValue;
    }

    public void setCautionTargetMaxValue(Long value) {
        this.cautionTargetMaxValue = value;
    }
}
