package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type. Points to the language information of the selected nodes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "langRule", namespace = "http://www.w3.org/2005/11/its")
public class LangRule {

    @XmlAttribute(required = true)
    protected String selector;

    @XmlAttribute
    protected String langPointer;

    public String getSelector() {
        return selector;
    }

    public void setSelector(String value) {
        this.selector = value;
    }

    public String getLangPointer() {
        return langPointer;
    }

    public void setLangPointer(String value) {
        this.langPointer = value;
    }
}
