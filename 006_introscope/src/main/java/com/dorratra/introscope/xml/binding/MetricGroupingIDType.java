package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MetricGroupingIDType complex type. A reference to a metric grouping.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MetricGroupingIDType")
public class MetricGroupingIDType extends BaseMetricGroupingIDType {

}
