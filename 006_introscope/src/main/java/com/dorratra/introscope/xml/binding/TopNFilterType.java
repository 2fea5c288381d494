package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TopNFilterType complex type. Keeps the top (or bottom) count metrics of a data provider.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TopNFilterType", propOrder = {
    "includeList",
    "excludeList"
})
public class TopNFilterType {

    @XmlElement(name = "IncludeList")
    protected IncludeListType includeList;

    @XmlElement(name = "ExcludeList")
    protected ExcludeListType excludeList;

    @XmlAttribute
    protected Integer count;

    @XmlAttribute
    protected Boolean descending;

    public IncludeListType getIncludeList() {
        return includeList;
    }

    public void setIncludeList(IncludeListType value) {
        this.includeList = value;
    }

    public ExcludeListType getExcludeList() {
        return excludeList;
    }

    public void setExcludeList(ExcludeListType value) {
        this.excludeList = value;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer value) {
        this.count = value;
    }

    public Boolean isDescending() {
        return descending;
    }

    public void setDescending(Boolean value) {
        this.descending = value;
    }
}
