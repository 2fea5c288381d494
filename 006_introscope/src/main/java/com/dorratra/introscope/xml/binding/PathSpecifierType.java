package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PathSpecifierType complex type. Chooses metric paths, by path or by a regular expression.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PathSpecifierType", propOrder = {
    "path",
    "pathSpecifierRegExp"
})
public class PathSpecifierType {

    @XmlElement(name = "Path")
    protected PathType path;

    @XmlElement(name = "PathSpecifierRegExp")
    protected String pathSpecifierRegExp;

    public PathType getPath() {
        return path;
    }

    public void setPath(PathType value) {
        this.path = value;
    }

    public String getPathSpecifierRegExp() {
        return pathSpecifierRegExp;
    }

    public void setPathSpecifierRegExp(String value) {
        this.pathSpecifierRegExp = value;
    }
}
