package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PathType complex type. A metric inside an agent: resource path and metric name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PathType", propOrder = {
    "resource",
    "metricName"
})
public class PathType {

    @XmlElement(name = "Resource")
    protected String resource;

    @XmlElement(name = "MetricName")
    protected String metricName;

    public String getResource() {
        return resource;
    }

    public void setResource(String value) {
        this.resource = value;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String value) {
        this.metricName = value;
    }
}
