package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type. Maps the selected nodes to ruby markup.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "rubyRule", namespace = "http://www.w3.org/2005/11/its")
public class RubyRule {

    @XmlAttribute(required = true)
    protected String selector;

    @XmlAttribute
    protected String rubyPointer;

    @XmlAttribute
    protected String rtPointer;

    @XmlAttribute
    protected String rpPointer;

    @XmlAttribute
    protected String rbcPointer;

    @XmlAttribute
    protected String rtcPointer;

    @XmlAttribute
    protected String rbspanPointer;

    public String getSelector() {
        return selector;
    }

    public void setSelector(String value) {
        this.selector = value;
    }

    public String getRubyPointer() {
        return rubyPointer;
    }

    public void setRubyPointer(String value) {
        this.rubyPointer = value;
    }

    public String getRtPointer() {
        return rtPointer;
    }

    public void setRtPointer(String value) {
        this.rtPointer = value;
    }

    public String getRpPointer() {
        return rpPointer;
    }

    public void setRpPointer(String value) {
        this.rpPointer = value;
    }

    public String getRbcPointer() {
        return rbcPointer;
    }

    public void setRbcPointer(String value) {
        this.rbcPointer = value;
    }

    public String getRtcPointer() {
        return rtcPointer;
    }

    public void setRtcPointer(String value) {
        this.rtcPointer = value;
    }

    public String getRbspanPointer() {
        return rbspanPointer;
    }

    public void setRbspanPointer(String value) {
        this.rbspanPointer = value;
    }
}
