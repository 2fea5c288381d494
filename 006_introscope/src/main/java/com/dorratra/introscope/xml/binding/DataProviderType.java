package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DataProviderType complex type. Where a widget or report element takes its data from, and how it shows it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataProviderType", propOrder = {
    "source",
    "topNFilter",
    "viewerType",
    "tristateViewerType"
})
public class DataProviderType {

    @XmlElements({
        @XmlElement(name = "MetricGroupingID", type = MetricGroupingIDType.class),
        @XmlElement(name = "MapEntityMetricGroupingID", type = MapEntityMetricGroupingIDType.class),
        @XmlElement(name = "AlertID", type = AlertIDType.class),
        @XmlElement(name = "SummaryAlertID", type = SummaryAlertIDType.class),
        @XmlElement(name = "CalculatorID", type = CalculatorIDType.class),
        @XmlElement(name = "FullMetric", type = FullMetricType.class),
        @XmlElement(name = "FullMetricSpecifier", type = FullMetricSpecifierType.class)
    })
    protected Object source;

    @XmlElement(name = "TopNFilter")
    protected TopNFilterType topNFilter;

    @XmlElement(name = "ViewerType")
    protected String viewerType;

    @XmlElement(name = "TristateViewerType")
    protected String tristateViewerType;

    public Object getSource() {
        return source;
    }

    public void setSource(Object value) {
        this.source = value;
    }

    public TopNFilterType getTopNFilter() {
        return topNFilter;
    }

    public void setTopNFilter(TopNFilterType value) {
        this.topNFilter = value;
    }

    public String getViewerType() {
        return viewerType;
    }

    public void setViewerType(String value) {
        this.viewerType = value;
    }

    public String getTristateViewerType() {
        return tristateViewerType;
    }

    public void setTristateViewerType(String value) {
        this.tristateViewerType = value;
    }
}
