package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SnmpCollectionDataGroup complex type. A data group holding the module's SnmpCollection elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SnmpCollectionDataGroup", propOrder = {
    "snmpCollection"
})
public class SnmpCollectionDataGroup extends DataGroupType {

    @XmlElement(name = "SnmpCollection")
    protected List<SnmpCollectionType> snmpCollection;

    public List<SnmpCollectionType> getSnmpCollection() {
        if (snmpCollection == null) {
            snmpCollection = new ArrayList<SnmpCollectionType>();
        }
        return this.snmpCollection;
    }
}
