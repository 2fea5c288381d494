package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for IndividualEventsTypeType complex type. Values kept as individual events.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IndividualEventsTypeType")
public class IndividualEventsTypeType {

}
