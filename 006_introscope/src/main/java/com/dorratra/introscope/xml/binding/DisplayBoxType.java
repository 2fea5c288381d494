package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DisplayBoxType complex type. The box of a widget on its dashboard.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DisplayBoxType", propOrder = {
    "originPoint",
    "cornerPoint"
})
public class DisplayBoxType {

    @XmlElement(name = "OriginPoint", required = true)
    protected OriginPointType originPoint;

    @XmlElement(name = "CornerPoint", required = true)
    protected CornerPointType cornerPoint;

    public OriginPointType getOriginPoint() {
        return originPoint;
    }

    public void setOriginPoint(OriginPointType value) {
        this.originPoint = value;
    }

    public CornerPointType getCornerPoint() {
        return cornerPoint;
    }

    public void setCornerPoint(CornerPointType value) {
        this.cornerPoint = value;
    }
}
