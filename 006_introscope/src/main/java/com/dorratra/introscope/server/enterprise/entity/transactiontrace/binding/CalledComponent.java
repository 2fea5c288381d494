package com.dorratra.introscope.server.enterprise.entity.transactiontrace.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CalledComponent complex type. A component called during a transaction, its parameters and the components it called.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CalledComponent", propOrder = {
    "parameters",
    "calledComponents"
})
public class CalledComponent {

    @XmlElement(name = "Parameters")
    protected Parameters parameters;

    @XmlElement(name = "CalledComponents")
    protected CalledComponents calledComponents;

    @XmlAttribute(name = "ComponentName")
    protected String componentName;

    @XmlAttribute(name = "ComponentType")
    protected String componentType;

    @XmlAttribute(name = "MetricPath")
    protected String metricPath;

    @XmlAttribute(name = "RelativeTimestamp")
    protected Long relativeTimestamp;

    @XmlAttribute(name = "Duration")
    protected Long duration;

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters value) {
        this.parameters = value;
    }

    public CalledComponents getCalledComponents() {
        return calledComponents;
    }

    public void setCalledComponents(CalledComponents value) {
        this.calledComponents = value;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String value) {
        this.componentName = value;
    }

    public String getComponentType() {
        return componentType;
    }

    public void setComponentType(String value) {
        this.componentType = value;
    }

    public String getMetricPath() {
        return metricPath;
    }

    public void setMetricPath(String value) {
        this.metricPath = value;
    }

    public Long getRelativeTimestamp() {
        return relativeTimestamp;
    }

    public void setRelativeTimestamp(Long value) {
        this.relativeTimestamp = value;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long value) {
        this.duration = value;
    }
}
