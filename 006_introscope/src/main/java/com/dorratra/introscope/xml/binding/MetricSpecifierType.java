package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MetricSpecifierType complex type. Chooses metrics by a regular expression over the metric path, and optionally over the metric name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MetricSpecifierType", propOrder = {
    "metricSpecifierRegExp",
    "metricNameSpecifier"
})
public class MetricSpecifierType {

    @XmlElement(name = "MetricSpecifierRegExp", required = true)
    protected String metricSpecifierRegExp;

    @XmlElement(name = "MetricNameSpecifier")
    protected String metricNameSpecifier;

    public String getMetricSpecifierRegExp() {
        return metricSpecifierRegExp;
    }

    public void setMetricSpecifierRegExp(String value) {
        this.metricSpecifierRegExp = value;
    }

    public String getMetricNameSpecifier() {
        return metricNameSpecifier;
    }

    public void setMetricNameSpecifier(String value) {
        this.metricNameSpecifier = value;
    }
}
