package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for WidgetPropertyType complex type. A named property of a widget and its typed value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WidgetPropertyType", propOrder = {
    "value"
})
public class WidgetPropertyType {

    @XmlAttribute(name = "Name", required = true)
    protected String name;

    @XmlElements({
        @XmlElement(name = "Integer", type = IntegerType.class),
        @XmlElement(name = "Boolean", type = BooleanType.class),
        @XmlElement(name = "Color", type = ColorType.class),
        @XmlElement(name = "Text", type = TextType.class),
        @XmlElement(name = "Scale", type = ScaleType.class),
        @XmlElement(name = "Saturation", type = SaturationType.class),
        @XmlElement(name = "Percentage", type = PercentageType.class),
        @XmlElement(name = "WebURL", type = WebURLType.class),
        @XmlElement(name = "ImageID", type = ImageIDType.class),
        @XmlElement(name = "Duration", type = DurationType.class),
        @XmlElement(name = "Timestamp", type = TimestampType.class)
    })
    protected Object value;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
