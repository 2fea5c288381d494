package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CornerPointType complex type. The bottom right corner of a box.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CornerPointType")
public class CornerPointType {

    @XmlAttribute
    protected int x;

    @XmlAttribute
    protected int y;

    public int getX() {
        return x;
    }

    public void setX(int value) {
        this.x = value;
    }

    public int getY() {
        return y;
    }

    public void setY(int value) {
        this.y = value;
    }
}
