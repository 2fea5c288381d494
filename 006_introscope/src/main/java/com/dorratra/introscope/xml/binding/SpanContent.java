package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for span.content complex type. Text mixed with ITS span and ruby elements, in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "span.content", namespace = "http://www.w3.org/2005/11/its", propOrder = {
    "content"
})
@XmlSeeAlso({
    Span.class,
    LocInfo.class
})
public class SpanContent {

    @XmlMixed
    @XmlElementRefs({
        @XmlElementRef(name = "span", namespace = "http://www.w3.org/2005/11/its", type = Span.class),
        @XmlElementRef(name = "ruby", namespace = "http://www.w3.org/2005/11/its", type = Ruby.class)
    })
    protected List<Object> content;

    public List<Object> getContent() {
        if (content == null) {
            content = new ArrayList<Object>();
        }
        return this.content;
    }
}
