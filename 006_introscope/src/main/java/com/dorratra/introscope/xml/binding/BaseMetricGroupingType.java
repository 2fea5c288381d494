package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BaseMetricGroupingType complex type. A set of metrics chosen by metric specifiers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseMetricGroupingType", propOrder = {
    "metricSpecifier"
})
@XmlSeeAlso({
    MetricGroupingType.class,
    MapEntityMetricGroupingType.class
})
public abstract class BaseMetricGroupingType extends ElementType {

    @XmlElement(name = "MetricSpecifier")
    protected List<MetricSpecifierType> metricSpecifier;

    public List<MetricSpecifierType> getMetricSpecifier() {
        if (metricSpecifier == null) {
            metricSpecifier = new ArrayList<MetricSpecifierType>();
        }
        return this.metricSpecifier;
    }
}
