package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SystemLogType complex type. A system log action; it has no settings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SystemLogType")
public class SystemLogType {

}
