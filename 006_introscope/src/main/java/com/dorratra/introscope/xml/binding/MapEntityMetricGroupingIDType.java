package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MapEntityMetricGroupingIDType complex type. A reference to a map-entity metric grouping.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MapEntityMetricGroupingIDType")
public class MapEntityMetricGroupingIDType extends BaseMetricGroupingIDType {

}
