package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SmartReportTemplateType complex type. A report template: its defaults and its elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SmartReportTemplateType", propOrder = {
    "defaults",
    "reportElement"
})
public class SmartReportTemplateType extends ElementType {

    @XmlElement(name = "Defaults")
    protected SmartReportTemplateType.Defaults defaults;

    @XmlElement(name = "ReportElement")
    protected List<ReportElementType> reportElement;

    public SmartReportTemplateType.Defaults getDefaults() {
        return defaults;
    }

    public void setDefaults(SmartReportTemplateType.Defaults value) {
        this.defaults = value;
    }

    public List<ReportElementType> getReportElement() {
        if (reportElement == null) {
            reportElement = new ArrayList<ReportElementType>();
        }
        return this.reportElement;
    }

    /**
     * <p>Java class for anonymous complex type. The default time range, schedule and parameters.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "historicalQueryRange",
        "frequency",
        "parameterList"
    })
    public static class Defaults {

        @XmlElement(name = "HistoricalQueryRange")
        protected HistoricalQueryRangeType historicalQueryRange;

        @XmlElement(name = "Frequency")
        protected FrequencyType frequency;

        @XmlElement(name = "ParameterList")
        protected ParameterList parameterList;

        public HistoricalQueryRangeType getHistoricalQueryRange() {
            return historicalQueryRange;
        }

        public void setHistoricalQueryRange(HistoricalQueryRangeType value) {
            this.historicalQueryRange = value;
        }

        public FrequencyType getFrequency() {
            return frequency;
        }

        public void setFrequency(FrequencyType value) {
            this.frequency = value;
        }

        public ParameterList getParameterList() {
            return parameterList;
        }

        public void setParameterList(ParameterList value) {
            this.parameterList = value;
        }
    }
}
