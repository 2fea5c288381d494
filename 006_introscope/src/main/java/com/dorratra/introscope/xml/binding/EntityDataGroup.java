package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for EntityDataGroup complex type. A data group holding the module's entities.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EntityDataGroup", propOrder = {
    "entity"
})
public class EntityDataGroup extends DataGroupType {

    // Each entry names its concrete type with xsi:type.
    @XmlElement(name = "Entity")
    protected List<EntityType> entity;

    public List<EntityType> getEntity() {
        if (entity == null) {
            entity = new ArrayList<EntityType>();
        }
        return this.entity;
    }
}
