package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for WidgetType complex type. A widget of a dashboard (graph, alert light, text, image...), its box, properties and data.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WidgetType", propOrder = {
    "type",
    "displayBox",
    "property",
    "dataProvider",
    "linkList",
    "viewerShowsLiveData",
    "historyShowsOnlyLive",
    "labelsVisible"
})
public class WidgetType {

    @XmlElement(name = "Type", required = true)
    protected String type;

    @XmlElement(name = "DisplayBox")
    protected DisplayBoxType displayBox;

    @XmlElement(name = "Property")
    protected List<WidgetPropertyType> property;

    @XmlElement(name = "DataProvider")
    protected List<DataProviderType> dataProvider;

    @XmlElement(name = "LinkList")
    protected LinkListType linkList;

    @XmlElement(name = "ViewerShowsLiveData")
    protected String viewerShowsLiveData;

    @XmlElement(name = "HistoryShowsOnlyLive")
    protected String historyShowsOnlyLive;

    @XmlElement(name = "LabelsVisible")
    protected String labelsVisible;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public DisplayBoxType getDisplayBox() {
        return displayBox;
    }

    public void setDisplayBox(DisplayBoxType value) {
        this.displayBox = value;
    }

    public List<WidgetPropertyType> getProperty() {
        if (property == null) {
            property = new ArrayList<WidgetPropertyType>();
        }
        return this.property;
    }

    public List<DataProviderType> getDataProvider() {
        if (dataProvider == null) {
            dataProvider = new ArrayList<DataProviderType>();
        }
        return this.dataProvider;
    }

    public LinkListType getLinkList() {
        return linkList;
    }

    public void setLinkList(LinkListType value) {
        this.linkList = value;
    }

    public String getViewerShowsLiveData() {
        return viewerShowsLiveData;
    }

    public void setViewerShowsLiveData(String value) {
        this.viewerShowsLiveData = value;
    }

    public String getHistoryShowsOnlyLive() {
        return historyShowsOnlyLive;
    }

    public void setHistoryShowsOnlyLive(String value) {
        this.historyShowsOnlyLive = value;
    }

    public String getLabelsVisible() {
        return labelsVisible;
    }

    public void setLabelsVisible(String value) {
        this.labelsVisible = value;
    }
}
