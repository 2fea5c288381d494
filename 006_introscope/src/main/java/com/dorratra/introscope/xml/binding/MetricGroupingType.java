package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MetricGroupingType complex type. A metric grouping over the agents that its process specifiers choose.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MetricGroupingType", propOrder = {
    "processSpecifierList"
})
public class MetricGroupingType extends BaseMetricGroupingType {

    @XmlElement(name = "ProcessSpecifierList")
    protected ProcessSpecifierListType processSpecifierList;

    public ProcessSpecifierListType getProcessSpecifierList() {
        return processSpecifierList;
    }

    public void setProcessSpecifierList(ProcessSpecifierListType value) {
        this.processSpecifierList = value;
    }
}
