package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LinkListType complex type. The links of a widget.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LinkListType", propOrder = {
    "link"
})
public class LinkListType {

    @XmlElement(name = "Link")
    protected List<LinkType> link;

    public List<LinkType> getLink() {
        if (link == null) {
            link = new ArrayList<LinkType>();
        }
        return this.link;
    }
}
