package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for anonymous complex type. Marks the selected nodes as translatable (yes) or not (no).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "translateRule", namespace = "http://www.w3.org/2005/11/its")
public class TranslateRule {

    @XmlAttribute(required = true)
    protected String selector;

    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String translate;

    public String getSelector() {
        return selector;
    }

    public void setSelector(String value) {
        this.selector = value;
    }

    public String getTranslate() {
        return translate;
    }

    public void setTranslate(String value) {
        this.translate = value;
    }
}
