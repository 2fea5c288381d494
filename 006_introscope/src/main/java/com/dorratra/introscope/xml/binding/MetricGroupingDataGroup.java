package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MetricGroupingDataGroup complex type. A data group holding the module's MetricGrouping elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MetricGroupingDataGroup", propOrder = {
    "metricGrouping"
})
public class MetricGroupingDataGroup extends DataGroupType {

    @XmlElement(name = "MetricGrouping")
    protected List<MetricGroupingType> metricGrouping;

    public List<MetricGroupingType> getMetricGrouping() {
        if (metricGrouping == null) {
            metricGrouping = new ArrayList<MetricGroupingType>();
        }
        return this.metricGrouping;
    }
}
