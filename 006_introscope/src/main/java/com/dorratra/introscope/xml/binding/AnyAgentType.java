package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AnyAgentType complex type. An entity that stands for any agent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnyAgentType")
public class AnyAgentType extends EntityType {

}
