package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type. Chooses metrics by domain, agent and path.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "domainSpecifier",
    "processSpecifier",
    "pathSpecifier"
})
@XmlRootElement(name = "FullPathSpecifier")
public class FullPathSpecifier {

    @XmlElement(name = "DomainSpecifier")
    protected DomainSpecifierType domainSpecifier;

    @XmlElement(name = "ProcessSpecifier")
    protected ProcessSpecifierType processSpecifier;

    @XmlElement(name = "PathSpecifier")
    protected PathSpecifierType pathSpecifier;

    public DomainSpecifierType getDomainSpecifier() {
        return domainSpecifier;
    }

    public void setDomainSpecifier(DomainSpecifierType value) {
        this.domainSpecifier = value;
    }

    public ProcessSpecifierType getProcessSpecifier() {
        return processSpecifier;
    }

    public void setProcessSpecifier(ProcessSpecifierType value) {
        this.processSpecifier = value;
    }

    public PathSpecifierType getPathSpecifier() {
        return pathSpecifier;
    }

    public void setPathSpecifier(PathSpecifierType value) {
        this.pathSpecifier = value;
    }
}
