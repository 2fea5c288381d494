package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CounterTypeType complex type. The kind of counter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CounterTypeType", propOrder = {
    "counter"
})
public class CounterTypeType {

    @XmlElements({
        @XmlElement(name = "IntervalCounter", type = IntervalCounterType.class),
        @XmlElement(name = "FluctuatingCounter", type = FluctuatingCounter.class),
        @XmlElement(name = "MonotonicallyIncreasingCounter", type = MonotonicallyIncreasingCounter.class)
    })
    protected Object counter;

    public Object getCounter() {
        return counter;
    }

    public void setCounter(Object value) {
        this.counter = value;
    }
}
