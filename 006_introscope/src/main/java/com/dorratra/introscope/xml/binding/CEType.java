package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CEType complex type. A component entity.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CEType")
public class CEType extends EntityType {

}
