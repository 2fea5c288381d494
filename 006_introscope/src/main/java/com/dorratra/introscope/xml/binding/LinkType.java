package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LinkType complex type. A link from a widget to a dashboard or a web page.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LinkType", propOrder = {
    "target"
})
public class LinkType {

    @XmlElements({
        @XmlElement(name = "DashboardID", type = LinkType.DashboardID.class),
        @XmlElement(name = "WebURL", type = WebURLType.class)
    })
    protected Object target;

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object value) {
        this.target = value;
    }

    /**
     * <p>Java class for anonymous complex type. The dashboard a link opens.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "managementModuleName",
        "constructName"
    })
    public static class DashboardID {

        @XmlElement(name = "ManagementModuleName", required = true)
        protected String managementModuleName;

        @XmlElement(name = "ConstructName", required = true)
        protected String constructName;

        public String getManagementModuleName() {
            return managementModuleName;
        }

        public void setManagementModuleName(String value) {
            this.managementModuleName = value;
        }

        public String getConstructName() {
            return constructName;
        }

        public void setConstructName(String value) {
            this.constructName = value;
        }
    }
}
