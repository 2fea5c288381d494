package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TextType complex type. Text shown by a widget, in one or more languages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TextType", propOrder = {
    "text"
})
public class TextType {

    @XmlElement(name = "Text")
    protected List<TranslatableTextType> text;

    public List<TranslatableTextType> getText() {
        if (text == null) {
            text = new ArrayList<TranslatableTextType>();
        }
        return this.text;
    }
}
