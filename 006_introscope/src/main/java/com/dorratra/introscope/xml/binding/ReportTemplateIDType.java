package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ReportTemplateIDType complex type. A reference to a construct by its management module and construct name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReportTemplateIDType", propOrder = {
    "managementModuleName",
    "constructName"
})
public class ReportTemplateIDType {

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
