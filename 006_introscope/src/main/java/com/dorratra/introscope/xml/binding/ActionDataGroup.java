package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ActionDataGroup complex type. A data group holding the module's Action elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActionDataGroup", propOrder = {
    "action"
})
public class ActionDataGroup extends DataGroupType {

    @XmlElement(name = "Action")
    protected List<ActionType> action;

    public List<ActionType> getAction() {
        if (action == null) {
            action = new ArrayList<ActionType>();
        }
        return this.action;
    }
}
