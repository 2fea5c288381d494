package com.dorratra.introscope.server.enterprise.entity.transactiontrace.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type. A transaction tracer session and the traces it caught.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "transactionTrace"
})
@XmlRootElement(name = "TransactionTracerSession")
public class TransactionTracerSession {

    @XmlElement(name = "TransactionTrace")
    protected List<TransactionTrace> transactionTrace;

    @XmlAttribute(name = "Version")
    protected String version;

    @XmlAttribute(name = "StartTime")
    protected Long startTime;

    @XmlAttribute(name = "EndTime")
    protected Long endTime;

    public List<TransactionTrace> getTransactionTrace() {
        if (transactionTrace == null) {
            transactionTrace = new ArrayList<TransactionTrace>();
        }
        return this.transactionTrace;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long value) {
        this.startTime = value;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long value) {
        this.endTime = value;
    }
}
