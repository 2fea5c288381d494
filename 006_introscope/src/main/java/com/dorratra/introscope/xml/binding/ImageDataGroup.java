package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ImageDataGroup complex type. A data group holding the module's Image elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ImageDataGroup", propOrder = {
    "image"
})
public class ImageDataGroup extends DataGroupType {

    @XmlElement(name = "Image")
    protected List<ImageType> image;

    public List<ImageType> getImage() {
        if (image == null) {
            image = new ArrayList<ImageType>();
        }
        return this.image;
    }
}
