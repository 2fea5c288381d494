package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TriageMapAlertIDType complex type. A reference to a triage-map alert.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TriageMapAlertIDType")
public class TriageMapAlertIDType extends BaseTriageMapAlertIDType {

}
