package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BaseTriageMapEntityAlertType complex type. An alert on one entity of the triage map.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseTriageMapEntityAlertType", propOrder = {
    "entityID"
})
@XmlSeeAlso({
    TriageMapAlertType.class,
    TriageMapContributingAlertType.class
})
public class BaseTriageMapEntityAlertType extends BaseAlertType {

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
