package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UnderlyingStringMetricTypeType complex type. A string metric.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnderlyingStringMetricTypeType", propOrder = {
    "individualEvents"
})
public class UnderlyingStringMetricTypeType {

    @XmlElement(name = "IndividualEvents")
    protected IndividualEventsTypeType individualEvents;

    public IndividualEventsTypeType getIndividualEvents() {
        return individualEvents;
    }

    public void setIndividualEvents(IndividualEventsTypeType value) {
        this.individualEvents = value;
    }
}
