package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MapEntityMetricGroupingType complex type. A metric grouping over the metrics of one triage-map entity.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MapEntityMetricGroupingType", propOrder = {
    "entityID"
})
public class MapEntityMetricGroupingType extends BaseMetricGroupingType {

    @XmlElements({
        @XmlElement(name = "CEID", type = CEIDType.class),
        @XmlElement(name = "BSID", type = BSIDType.class),
        @XmlElement(name = "BTID", type = BTIDType.class),
        @XmlElement(name = "BTCID", type = BTCIDType.class),
        @XmlElement(name = "FrontendID", type = FrontendIDType.class),
        @XmlElement(name = "FrontendHealthID", type = FrontendHealthIDType.class),
        @XmlElement(name = "BackendCallByFEID", type = BackendCallByFEIDType.class),
        @XmlElement(name = "BackendCallGroupByFEID", type = BackendCallGroupByFEIDype.class),
        @XmlElement(name = "SocketCallByFEID", type = SocketCallByFEIDType.class),
        @XmlElement(name = "SocketGroupByFEID", type = SocketGroupByFEIDType.class)
    })
    protected Object entityID;

    public Object getEntityID() {
        return entityID;
    }

    public void setEntityID(Object value) {
        this.entityID = value;
    }
}
