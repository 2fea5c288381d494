package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AlertIDType complex type. A reference to a simple alert.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlertIDType")
public class AlertIDType extends BaseAlertIDType {

}
