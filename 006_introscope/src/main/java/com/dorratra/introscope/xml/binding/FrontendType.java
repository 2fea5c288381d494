package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for FrontendType complex type. An application front end.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FrontendType")
public class FrontendType extends EntityType {

}
