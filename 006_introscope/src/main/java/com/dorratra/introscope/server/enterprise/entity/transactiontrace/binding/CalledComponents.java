package com.dorratra.introscope.server.enterprise.entity.transactiontrace.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CalledComponents complex type. The components called by a component.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CalledComponents", propOrder = {
    "calledComponent"
})
public class CalledComponents {

    @XmlElement(name = "CalledComponent")
    protected List<CalledComponent> calledComponent;

    public List<CalledComponent> getCalledComponent() {
        if (calledComponent == null) {
            calledComponent = new ArrayList<CalledComponent>();
        }
        return this.calledComponent;
    }
}
