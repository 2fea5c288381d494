package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CautionActionListType complex type. The actions run when an alert reaches caution.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CautionActionListType")
public class CautionActionListType extends ActionIDListType {

}
