package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for FullMetricType complex type. A metric by full path and its data type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FullMetricType", propOrder = {
    "fullPath",
    "dataType"
})
public class FullMetricType {

    @XmlElement(name = "FullPath", required = true)
    protected FullPath fullPath;

    @XmlElement(name = "DataType")
    protected MetricTypeType dataType;

    public FullPath getFullPath() {
        return fullPath;
    }

    public void setFullPath(FullPath value) {
        this.fullPath = value;
    }

    public MetricTypeType getDataType() {
        return dataType;
    }

    public void setDataType(MetricTypeType value) {
        this.dataType = value;
    }
}
