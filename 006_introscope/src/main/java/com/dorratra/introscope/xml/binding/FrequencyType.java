package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for FrequencyType complex type. When a report runs: start offset and period.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FrequencyType", propOrder = {
    "startInMinutes",
    "periodInSeconds"
})
public class FrequencyType {

    @XmlElement(name = "StartInMinutes")
    protected String startInMinutes;

    @XmlElement(name = "PeriodInSeconds")
    protected Integer periodInSeconds;

    public String getStartInMinutes() {
        return startInMinutes;
    }

    public void setStartInMinutes(String value) {
        this.startInMinutes = value;
    }

    public Integer getPeriodInSeconds() {
        return periodInSeconds;
    }

    public void setPeriodInSeconds(Integer value) {
        this.periodInSeconds = value;
    }
}
