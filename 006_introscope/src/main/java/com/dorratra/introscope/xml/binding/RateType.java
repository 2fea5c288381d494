package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RateType complex type. A rate over a period.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RateType", propOrder = {
    "periodInSeconds"
})
public class RateType {

    @XmlElement(name = "PeriodInSeconds")
    protected Integer periodInSeconds;

    public Integer getPeriodInSeconds() {
        return periodInSeconds;
    }

    public void setPeriodInSeconds(Integer value) {
        this.periodInSeconds = value;
    }
}
