package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BaseAlertType complex type. What every alert has: the actions run at caution and danger, their delays and the trigger mode.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseAlertType", propOrder = {
    "cautionActionList",
    "dangerActionList",
    "cautionActionDelay",
    "dangerActionDelay",
    "alertTriggerMode"
})
@XmlSeeAlso({
    AlertType.class,
    SummaryAlertType.class,
    BaseTriageMapEntityAlertType.class,
    TriageMapSummaryAlertType.class
})
public abstract class BaseAlertType extends ElementType {

    @XmlElement(name = "CautionActionList")
    protected CautionActionListType cautionActionList;

    @XmlElement(name = "DangerActionList")
    protected DangerActionListType dangerActionList;

    @XmlElement(name = "CautionActionDelay")
    protected Integer cautionActionDelay;

    @XmlElement(name = "DangerActionDelay")
    protected Integer dangerActionDelay;

    @XmlElement(name = "AlertTriggerMode")
    protected Integer alertTriggerMode;

    public CautionActionListType getCautionActionList() {
        return cautionActionList;
    }

    public void setCautionActionList(CautionActionListType value) {
        this.cautionActionList = value;
    }

    public DangerActionListType getDangerActionList() {
        return dangerActionList;
    }

    public void setDangerActionList(DangerActionListType value) {
        this.dangerActionList = value;
    }

    public Integer getCautionActionDelay() {
        return cautionActionDelay;
    }

    public void setCautionActionDelay(Integer value) {
        this.cautionActionDelay = value;
    }

    public Integer getDangerActionDelay() {
        return dangerActionDelay;
    }

    public void setDangerActionDelay(Integer value) {
        this.dangerActionDelay = value;
    }

    public Integer getAlertTriggerMode() {
        return alertTriggerMode;
    }

    public void setAlertTriggerMode(Integer value) {
        this.alertTriggerMode = value;
    }
}
