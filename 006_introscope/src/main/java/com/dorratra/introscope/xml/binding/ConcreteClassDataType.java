package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ConcreteClassDataType complex type. A metric whose values are instances of a class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConcreteClassDataType", propOrder = {
    "className"
})
public class ConcreteClassDataType {

    @XmlElement(name = "ClassName", required = true)
    protected String className;

    public String getClassName() {
        return className;
    }

    public void setClassName(String value) {
        this.className = value;
    }
}
