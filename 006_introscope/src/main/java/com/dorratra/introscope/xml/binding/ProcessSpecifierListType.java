package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ProcessSpecifierListType complex type. A list of process specifiers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessSpecifierListType", propOrder = {
    "processSpecifier"
})
public class ProcessSpecifierListType {

    @XmlElement(name = "ProcessSpecifier")
    protected List<ProcessSpecifierType> processSpecifier;

    public List<ProcessSpecifierType> getProcessSpecifier() {
        if (processSpecifier == null) {
            processSpecifier = new ArrayList<ProcessSpecifierType>();
        }
        return this.processSpecifier;
    }
}
