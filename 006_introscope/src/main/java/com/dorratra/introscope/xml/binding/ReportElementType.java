package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ReportElementType complex type. An element of a report (chart, table, text, sub-report).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReportElementType", propOrder = {
    "type",
    "reportTemplateID",
    "dataProvider",
    "attributes",
    "parameterList"
})
public class ReportElementType {

    @XmlElement(name = "Type", required = true)
    protected String type;

    @XmlElement(name = "ReportTemplateID")
    protected ReportTemplateIDType reportTemplateID;

    @XmlElement(name = "DataProvider")
    protected List<DataProviderType> dataProvider;

    @XmlElement(name = "Attributes")
    protected AttributesType attributes;

    @XmlElement(name = "ParameterList")
    protected ParameterList parameterList;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public ReportTemplateIDType getReportTemplateID() {
        return reportTemplateID;
    }

    public void setReportTemplateID(ReportTemplateIDType value) {
        this.reportTemplateID = value;
    }

    public List<DataProviderType> getDataProvider() {
        if (dataProvider == null) {
            dataProvider = new ArrayList<DataProviderType>();
        }
        return this.dataProvider;
    }

    public AttributesType getAttributes() {
        return attributes;
    }

    public void setAttributes(AttributesType value) {
        this.attributes = value;
    }

    public ParameterList getParameterList() {
        return parameterList;
    }

    public void setParameterList(ParameterList value) {
        this.parameterList = value;
    }
}
