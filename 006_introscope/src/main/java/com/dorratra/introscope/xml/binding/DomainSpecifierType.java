package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DomainSpecifierType complex type. Chooses domains, by name or by a regular expression.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainSpecifierType", propOrder = {
    "domainName",
    "domainSpecifierRegExp"
})
public class DomainSpecifierType {

    @XmlElement(name = "DomainName")
    protected String domainName;

    @XmlElement(name = "DomainSpecifierRegExp")
    protected String domainSpecifierRegExp;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String value) {
        this.domainName = value;
    }

    public String getDomainSpecifierRegExp() {
        return domainSpecifierRegExp;
    }

    public void setDomainSpecifierRegExp(String value) {
        this.domainSpecifierRegExp = value;
    }
}
