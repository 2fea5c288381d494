package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ReportDataGroup complex type. A data group holding the module's report templates.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReportDataGroup", propOrder = {
    "smartReportTemplate"
})
public class ReportDataGroup extends DataGroupType {

    @XmlElement(name = "SmartReportTemplate")
    protected List<SmartReportTemplateType> smartReportTemplate;

    public List<SmartReportTemplateType> getSmartReportTemplate() {
        if (smartReportTemplate == null) {
            smartReportTemplate = new ArrayList<SmartReportTemplateType>();
        }
        return this.smartReportTemplate;
    }
}
