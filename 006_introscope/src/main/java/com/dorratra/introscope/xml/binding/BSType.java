package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BSType complex type. A business service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BSType")
public class BSType extends EntityType {

}
