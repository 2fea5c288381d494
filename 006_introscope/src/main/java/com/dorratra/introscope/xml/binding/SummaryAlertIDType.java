package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SummaryAlertIDType complex type. A reference to a summary alert.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SummaryAlertIDType")
public class SummaryAlertIDType extends BaseAlertIDType {

}
