package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for anonymous complex type. Attaches localization information to the selected nodes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "locInfoRule", namespace = "http://www.w3.org/2005/11/its")
public class LocInfoRule extends LocInfoRuleContent {

    @XmlAttribute(required = true)
    protected String selector;

    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String locInfoType;

    @XmlAttribute
    protected String locInfoPointer;

    @XmlAttribute
    protected String locInfoRef;

    @XmlAttribute
    protected String locInfoRefPointer;

    public String getSelector() {
        return selector;
    }

    public void setSelector(String value) {
        this.selector = value;
    }

    public String getLocInfoType() {
        return locInfoType;
    }

    public void setLocInfoType(String value) {
        this.locInfoType = value;
    }

    public String getLocInfoPointer() {
        return locInfoPointer;
    }

    public void setLocInfoPointer(String value) {
        this.locInfoPointer = value;
    }

    public String getLocInfoRef() {
        return locInfoRef;
    }

    public void setLocInfoRef(String value) {
        this.locInfoRef = value;
    }

    public String getLocInfoRefPointer() {
        return locInfoRefPointer;
    }

    public void setLocInfoRefPointer(String value) {
        this.locInfoRefPointer = value;
    }
}
