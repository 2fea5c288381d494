package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AttributesType complex type. Display attributes of a report element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributesType", propOrder = {
    "attr"
})
public class AttributesType {

    @XmlElement(name = "Attr")
    protected List<AttributesType.Attr> attr;

    public List<AttributesType.Attr> getAttr() {
        if (attr == null) {
            attr = new ArrayList<AttributesType.Attr>();
        }
        return this.attr;
    }

    /**
     * <p>Java class for anonymous complex type. A name and value.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Attr {

        @XmlAttribute(required = true)
        protected String name;

        @XmlAttribute
        protected String value;

        public String getName() {
            return name;
        }

        public void setName(String value) {
            this.name = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
