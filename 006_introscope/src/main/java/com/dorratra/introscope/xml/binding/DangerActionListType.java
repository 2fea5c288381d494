package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DangerActionListType complex type. The actions run when an alert reaches danger.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DangerActionListType")
public class DangerActionListType extends ActionIDListType {

}
