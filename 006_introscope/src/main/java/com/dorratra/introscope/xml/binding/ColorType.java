package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ColorType complex type. An RGB colour.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ColorType")
public class ColorType {

    @XmlAttribute
    protected int red;

    @XmlAttribute
    protected int green;

    @XmlAttribute
    protected int blue;

    public int getRed() {
        return red;
    }

    public void setRed(int value) {
        this.red = value;
    }

    public int getGreen() {
        return green;
    }

    public void setGreen(int value) {
        this.green = value;
    }

    public int getBlue() {
        return blue;
    }

    public void setBlue(int value) {
        this.blue = value;
    }
}
