package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type. The full path of one metric: domain, agent and path.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "domainName",
    "process",
    "path"
})
@XmlRootElement(name = "FullPath")
public class FullPath {

    @XmlElement(name = "DomainName")
    protected String domainName;

    @XmlElement(name = "Process")
    protected ProcessType process;

    @XmlElement(name = "Path")
    protected PathType path;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String value) {
        this.domainName = value;
    }

    public ProcessType getProcess() {
        return process;
    }

    public void setProcess(ProcessType value) {
        this.process = value;
    }

    public PathType getPath() {
        return path;
    }

    public void setPath(PathType value) {
        this.path = value;
    }
}
