package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for anonymous complex type. Marks the selected nodes as terms.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "termRule", namespace = "http://www.w3.org/2005/11/its")
public class TermRule {

    @XmlAttribute(required = true)
    protected String selector;

    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String term;

    @XmlAttribute
    protected String termInfoPointer;

    @XmlAttribute
    protected String termInfoRef;

    @XmlAttribute
    protected String termInfoRefPointer;

    public String getSelector() {
        return selector;
    }

    public void setSelector(String value) {
        this.selector = value;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String value) {
        this.term = value;
    }

    public String getTermInfoPointer() {
        return termInfoPointer;
    }

    public void setTermInfoPointer(String value) {
        this.termInfoPointer = value;
    }

    public String getTermInfoRef() {
        return termInfoRef;
    }

    public void setTermInfoRef(String value) {
        this.termInfoRef = value;
    }

    public String getTermInfoRefPointer() {
        return termInfoRefPointer;
    }

    public void setTermInfoRefPointer(String value) {
        this.termInfoRefPointer = value;
    }
}
