package com.dorratra.introscope.server.enterprise.entity.transactiontrace.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TransactionTrace complex type. One traced transaction: where it ran and its root component.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransactionTrace", propOrder = {
    "calledComponent"
})
public class TransactionTrace {

    @XmlElement(name = "CalledComponent", required = true)
    protected CalledComponent calledComponent;

    @XmlAttribute(name = "Host")
    protected String host;

    @XmlAttribute(name = "Process")
    protected String process;

    @XmlAttribute(name = "Agent")
    protected String agent;

    @XmlAttribute(name = "StartTime")
    protected Long startTime;

    @XmlAttribute(name = "Duration")
    protected Long duration;

    public CalledComponent getCalledComponent() {
        return calledComponent;
    }

    public void setCalledComponent(CalledComponent value) {
        this.calledComponent = value;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String value) {
        this.host = value;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String value) {
        this.process = value;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String value) {
        this.agent = value;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long value) {
        this.startTime = value;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long value) {
        this.duration = value;
    }
}
