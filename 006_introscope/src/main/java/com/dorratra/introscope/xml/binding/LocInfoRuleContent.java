package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for locInfoRule.content complex type. Content of locInfoRule: the localization note itself.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "locInfoRule.content", namespace = "http://www.w3.org/2005/11/its", propOrder = {
    "locInfo"
})
@XmlSeeAlso({
    LocInfoRule.class
})
public class LocInfoRuleContent {

    @XmlElement(name = "locInfo", namespace = "http://www.w3.org/2005/11/its")
    protected LocInfo locInfo;

    public LocInfo getLocInfo() {
        return locInfo;
    }

    public void setLocInfo(LocInfo value) {
        this.locInfo = value;
    }
}
