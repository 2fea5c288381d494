package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ProcessSpecifierType complex type. Chooses agents, by name or by a regular expression.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessSpecifierType", propOrder = {
    "process",
    "processSpecifierRegExp"
})
public class ProcessSpecifierType {

    @XmlElement(name = "Process")
    protected ProcessType process;

    @XmlElement(name = "ProcessSpecifierRegExp")
    protected String processSpecifierRegExp;

    public ProcessType getProcess() {
        return process;
    }

    public void setProcess(ProcessType value) {
        this.process = value;
    }

    public String getProcessSpecifierRegExp() {
        return processSpecifierRegExp;
    }

    public void setProcessSpecifierRegExp(String value) {
        this.processSpecifierRegExp = value;
    }
}
