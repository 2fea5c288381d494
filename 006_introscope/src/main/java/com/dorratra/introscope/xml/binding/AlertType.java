package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AlertType complex type. A simple alert: compares the metrics of a metric grouping with caution and danger thresholds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlertType", propOrder = {
    "metricGroupingID",
    "alertCompareOperator",
    "cautionTargetValue",
    "cautionTargetRange",
    "dangerTargetValue",
    "dangerTargetRange",
    "cautionMinNumPerPeriod",
    "cautionAlertPeriod",
    "dangerMinNumPerPeriod",
    "dangerAlertPeriod",
    "metricLevelNotification"
})
public class AlertType extends BaseAlertType {

    @XmlElement(name = "MetricGroupingID", required = true)
    protected MetricGroupingIDType metricGroupingID;

    @XmlElement(name = "AlertCompareOperator")
    protected Integer alertCompareOperator;

    @XmlElement(name = "CautionTargetValue")
    protected Long cautionTargetValue;

    @XmlElement(name = "CautionTargetRange")
    protected CautionTargetRangeType cautionTargetRange;

    @XmlElement(name = "DangerTargetValue")
    protected Long dangerTargetValue;

    @XmlElement(name = "DangerTargetRange")
    protected DangerTargetRangeType dangerTargetRange;

    @XmlElement(name = "CautionMinNumPerPeriod")
    protected Integer cautionMinNumPerPeriod;

    @XmlElement(name = "CautionAlertPeriod")
    protected Integer cautionAlertPeriod;

    @XmlElement(name = "DangerMinNumPerPeriod")
    protected Integer dangerMinNumPerPeriod;

    @XmlElement(name = "DangerAlertPeriod")
    protected Integer dangerAlertPeriod;

    @XmlElement(name = "MetricLevelNotification")
    protected Boolean metricLevelNotification;

    public MetricGroupingIDType getMetricGroupingID() {
        return metricGroupingID;
    }

    public void setMetricGroupingID(MetricGroupingIDType value) {
        this.metricGroupingID = value;
    }

    public Integer getAlertCompareOperator() {
        return alertCompareOperator;
    }

    public void setAlertCompareOperator(Integer value) {
        this.alertCompareOperator = value;
    }

    public Long getCautionTargetValue() {
        return cautionTargetValue;
    }

    public void setCautionTargetValue(Long value) {
        this.cautionTargetValue = value;
    }

    public CautionTargetRangeType getCautionTargetRange() {
        return cautionTargetRange;
    }

    public void setCautionTargetRange(CautionTargetRangeType value) {
        this.cautionTargetRange = value;
    }

    public Long getDangerTargetValue() {
        return dangerTargetValue;
    }

    public void setDangerTargetValue(Long value) {
        this.dangerTargetValue = value;
    }

    public DangerTargetRangeType getDangerTargetRange() {
        return dangerTargetRange;
    }

    public void setDangerTargetRange(DangerTargetRangeType value) {
        this.dangerTargetRange = value;
    }

    public Integer getCautionMinNumPerPeriod() {
        return cautionMinNumPerPeriod;
    }

    public void setCautionMinNumPerPeriod(Integer value) {
        this.cautionMinNumPerPeriod = value;
    }

    public Integer getCautionAlertPeriod() {
        return cautionAlertPeriod;
    }

    public void setCautionAlertPeriod(Integer value) {
        this.cautionAlertPeriod = value;
    }

    public Integer getDangerMinNumPerPeriod() {
        return dangerMinNumPerPeriod;
    }

    public void setDangerMinNumPerPeriod(Integer value) {
        this.dangerMinNumPerPeriod = value;
    }

    public Integer getDangerAlertPeriod() {
        return dangerAlertPeriod;
    }

    public void setDangerAlertPeriod(Integer value) {
        this.dangerAlertPeriod = value;
    }

    public Boolean isMetricLevelNotification() {
        return metricLevelNotification;
    }

    public void setMetricLevelNotification(Boolean value) {
        this.metricLevelNotification = value;
    }
}
