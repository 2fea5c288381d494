package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SnmpCollectionType complex type. Metric groupings published through SNMP.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SnmpCollectionType", propOrder = {
    "metricGroupingID",
    "periodInSeconds"
})
public class SnmpCollectionType extends ElementType {

    @XmlElement(name = "MetricGroupingID")
    protected List<BaseMetricGroupingIDType> metricGroupingID;

    @XmlElement(name = "PeriodInSeconds")
    protected Integer periodInSeconds;

    public List<BaseMetricGroupingIDType> getMetricGroupingID() {
        if (metricGroupingID == null) {
            metricGroupingID = new ArrayList<BaseMetricGroupingIDType>();
        }
        return this.metricGroupingID;
    }

    public Integer getPeriodInSeconds() {
        return periodInSeconds;
    }

    public void setPeriodInSeconds(Integer value) {
        this.periodInSeconds = value;
    }
}
