package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MetricType complex type. A metric of an agent and its data type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MetricType", propOrder = {
    "path",
    "dataType"
})
public class MetricType {

    @XmlElement(name = "Path", required = true)
    protected PathType path;

    @XmlElement(name = "DataType")
    protected MetricTypeType dataType;

    public PathType getPath() {
        return path;
    }

    public void setPath(PathType value) {
        this.path = value;
    }

    public MetricTypeType getDataType() {
        return dataType;
    }

    public void setDataType(MetricTypeType value) {
        this.dataType = value;
    }
}
