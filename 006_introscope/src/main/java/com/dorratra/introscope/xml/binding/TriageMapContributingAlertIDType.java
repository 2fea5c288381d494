package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TriageMapContributingAlertIDType complex type. A reference to a contributing triage-map alert.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TriageMapContributingAlertIDType")
public class TriageMapContributingAlertIDType extends BaseTriageMapAlertIDType {

}
