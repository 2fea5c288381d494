package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HistoricalQueryRangeType complex type. A time range: start and end, or a duration up to now.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HistoricalQueryRangeType", propOrder = {
    "startTime",
    "endTime",
    "duration"
})
public class HistoricalQueryRangeType {

    @XmlElement(name = "StartTime")
    protected Long startTime;

    @XmlElement(name = "EndTime")
    protected Long endTime;

    @XmlElement(name = "Duration")
    protected DurationType duration;

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long value) {
        this.startTime = value;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long value) {
        this.endTime = value;
    }

    public DurationType getDuration() {
        return duration;
    }

    public void setDuration(DurationType value) {
        this.duration = value;
    }
}
