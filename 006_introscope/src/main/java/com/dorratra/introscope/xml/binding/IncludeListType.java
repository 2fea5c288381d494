package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for IncludeListType complex type. Regular expressions of the metric paths to keep.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IncludeListType", propOrder = {
    "pathSpecifierRegExp"
})
public class IncludeListType {

    @XmlElement(name = "PathSpecifierRegExp")
    protected List<String> pathSpecifierRegExp;

    public List<String> getPathSpecifierRegExp() {
        if (pathSpecifierRegExp == null) {
            pathSpecifierRegExp = new ArrayList<String>();
        }
        return this.pathSpecifierRegExp;
    }
}
