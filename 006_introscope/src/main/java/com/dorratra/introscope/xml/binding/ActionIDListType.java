package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ActionIDListType complex type. A list of action references.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActionIDListType", propOrder = {
    "actionID"
})
@XmlSeeAlso({
    CautionActionListType.class,
    DangerActionListType.class
})
public class ActionIDListType {

    @XmlElement(name = "ActionID")
    protected List<ActionIDType> actionID;

    public List<ActionIDType> getActionID() {
        if (actionID == null) {
            actionID = new ArrayList<ActionIDType>();
        }
        return this.actionID;
    }
}
