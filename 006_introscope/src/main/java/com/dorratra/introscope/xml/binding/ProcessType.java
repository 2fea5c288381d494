package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ProcessType complex type. An agent: host, process and agent name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessType", propOrder = {
    "hostSegment",
    "processSegment",
    "idSegment"
})
public class ProcessType {

    @XmlElement(name = "HostSegment")
    protected String hostSegment;

    @XmlElement(name = "ProcessSegment")
    protected String processSegment;

    @XmlElement(name = "IDSegment")
    protected String idSegment;

    public String getHostSegment() {
        return hostSegment;
    }

    public void setHostSegment(String value) {
        this.hostSegment = value;
    }

    public String getProcessSegment() {
        return processSegment;
    }

    public void setProcessSegment(String value) {
        this.processSegment = value;
    }

    public String getIDSegment() {
        return idSegment;
    }

    public void setIDSegment(String value) {
        this.idSegment = value;
    }
}
