package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CollatingTypeType complex type. How the values of a metric collate over an interval: as a counter, a rate or individual events.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollatingTypeType", propOrder = {
    "collating"
})
public class CollatingTypeType {

    @XmlElements({
        @XmlElement(name = "Counter", type = CounterTypeType.class),
        @XmlElement(name = "Rate", type = RateType.class),
        @XmlElement(name = "IndividualEvents", type = IndividualEventsTypeType.class)
    })
    protected Object collating;

    public Object getCollating() {
        return collating;
    }

    public void setCollating(Object value) {
        this.collating = value;
    }
}
