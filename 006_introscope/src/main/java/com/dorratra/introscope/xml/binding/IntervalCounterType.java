package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for IntervalCounterType complex type. A counter that restarts each interval.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntervalCounterType")
public class IntervalCounterType {

}
