package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DashboardType complex type. A dashboard: widgets laid out on a page.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DashboardType", propOrder = {
    "widget"
})
public class DashboardType extends ElementType {

    @XmlElement(name = "Widget")
    protected List<WidgetType> widget;

    public List<WidgetType> getWidget() {
        if (widget == null) {
            widget = new ArrayList<WidgetType>();
        }
        return this.widget;
    }
}
