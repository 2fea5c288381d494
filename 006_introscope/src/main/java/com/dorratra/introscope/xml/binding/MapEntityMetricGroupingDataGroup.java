package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MapEntityMetricGroupingDataGroup complex type. A data group holding the module's MapEntityMetricGrouping elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MapEntityMetricGroupingDataGroup", propOrder = {
    "mapEntityMetricGrouping"
})
public class MapEntityMetricGroupingDataGroup extends DataGroupType {

    @XmlElement(name = "MapEntityMetricGrouping")
    protected List<MapEntityMetricGroupingType> mapEntityMetricGrouping;

    public List<MapEntityMetricGroupingType> getMapEntityMetricGrouping() {
        if (mapEntityMetricGrouping == null) {
            mapEntityMetricGrouping = new ArrayList<MapEntityMetricGroupingType>();
        }
        return this.mapEntityMetricGrouping;
    }
}
