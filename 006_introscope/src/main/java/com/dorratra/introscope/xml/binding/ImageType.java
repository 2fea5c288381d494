package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ImageType complex type. An image: its content type and the data-stash entry holding its bytes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ImageType", propOrder = {
    "type",
    "dataStashID"
})
public class ImageType extends ElementType {

    @XmlElement(name = "Type", required = true)
    protected String type;

    @XmlElement(name = "DataStashID", required = true)
    protected String dataStashID;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getDataStashID() {
        return dataStashID;
    }

    public void setDataStashID(String value) {
        this.dataStashID = value;
    }
}
