package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TriageMapSummaryAlertIDType complex type. A reference to a triage-map summary alert.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TriageMapSummaryAlertIDType")
public class TriageMapSummaryAlertIDType extends BaseTriageMapAlertIDType {

}
