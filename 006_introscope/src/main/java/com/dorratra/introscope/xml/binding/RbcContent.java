package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for rbc.content complex type. Content of rbc: ruby bases.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rbc.content", namespace = "http://www.w3.org/2005/11/its", propOrder = {
    "rb"
})
@XmlSeeAlso({
    Rbc.class
})
public class RbcContent {

    @XmlElement(name = "rb", namespace = "http://www.w3.org/2005/11/its")
    protected List<Rb> rb;

    public List<Rb> getRb() {
        if (rb == null) {
            rb = new ArrayList<Rb>();
        }
        return this.rb;
    }
}
