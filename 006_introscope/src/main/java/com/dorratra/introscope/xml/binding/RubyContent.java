package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ruby.content.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="ruby.content">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *     &lt;choice maxOccurs="unbounded">
 *       &lt;element ref="{http://www.w3.org/2005/11/its}rp"/>
 *       &lt;element ref="{http://www.w3.org/2005/11/its}rb"/>
 *       &lt;element ref="{http://www.w3.org/2005/11/its}rt"/>
 *       &lt;element ref="{http://www.w3.org/2005/11/its}rbc"/>
 *       &lt;element ref="{http://www.w3.org/2005/11/its}rtc"/>
 *     &lt;/choice>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ruby.content", namespace = "http://www.w3.org/2005/11/its", propOrder = {
    "content"
})
@XmlSeeAlso({
    // Ruby is registered so a context that reaches this type also knows its subclass.
    Ruby.class
})
public class RubyContent {

    // A single mixed list keeps rp, rb, rt, rbc and rtc items in their document order, including
    // how they interleave. On marshal, each item's class picks its element name, so only instances
    // of these five classes can be written.
    @XmlElementRefs({
        @XmlElementRef(name = "rp", namespace = "http://www.w3.org/2005/11/its", type = Rp.class),
        @XmlElementRef(name = "rb", namespace = "http://www.w3.org/2005/11/its", type = Rb.class),
        @XmlElementRef(name = "rt", namespace = "http://www.w3.org/2005/11/its", type = Rt.class),
        @XmlElementRef(name = "rbc", namespace = "http://www.w3.org/2005/11/its", type = Rbc.class),
        @XmlElementRef(name = "rtc", namespace = "http://www.w3.org/2005/11/its", type = Rtc.class)
    })
    protected List<Object> content;

    /**
     * Gets the value of the content property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the content property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getContent().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Rp }
     * {@link Rb }
     * {@link Rt }
     * {@link Rbc }
     * {@link Rtc }
     * 
     * 
     */
    public List<Object> getContent() {
        // The list is created on first access, so the getter never returns null. This class has no
        // isSet or unset method. An untouched instance and one whose list is empty both marshal
        // with no children.
        if (content == null) {
            content = new ArrayList<Object>();
        }
        return this.content;
    }

}
