package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DashboardDataGroup complex type. A data group holding the module's dashboards.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DashboardDataGroup", propOrder = {
    "dashboard"
})
public class DashboardDataGroup extends DataGroupType {

    @XmlElement(name = "Dashboard")
    protected List<DashboardType> dashboard;

    public List<DashboardType> getDashboard() {
        if (dashboard == null) {
            dashboard = new ArrayList<DashboardType>();
        }
        return this.dashboard;
    }
}
