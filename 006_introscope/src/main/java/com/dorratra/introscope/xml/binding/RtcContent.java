package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for rtc.content complex type. Content of rtc: ruby texts.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rtc.content", namespace = "http://www.w3.org/2005/11/its", propOrder = {
    "rt"
})
@XmlSeeAlso({
    Rtc.class
})
public class RtcContent {

    @XmlElement(name = "rt", namespace = "http://www.w3.org/2005/11/its")
    protected List<Rt> rt;

    public List<Rt> getRt() {
        if (rt == null) {
            rt = new ArrayList<Rt>();
        }
        return this.rt;
    }
}
