package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for rules.content.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="rules.content">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *     &lt;sequence>
 *       &lt;element ref="{http://www.w3.org/2005/11/its}ns" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;choice maxOccurs="unbounded">
 *         &lt;element ref="{http://www.w3.org/2005/11/its}langRule"/>
 *         &lt;element ref="{http://www.w3.org/2005/11/its}locInfoRule"/>
 *         &lt;element ref="{http://www.w3.org/2005/11/its}rubyRule"/>
 *         &lt;element ref="{http://www.w3.org/2005/11/its}termRule"/>
 *         &lt;element ref="{http://www.w3.org/2005/11/its}dirRule"/>
 *         &lt;element ref="{http://www.w3.org/2005/11/its}translateRule"/>
 *         &lt;element ref="{http://www.w3.org/2005/11/its}withinTextRule"/>
 *       &lt;/choice>
 *     &lt;/sequence>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rules.content", namespace = "http://www.w3.org/2005/11/its", propOrder = {
    "ns",
    "translateRuleOrLocInfoRuleOrTermRule"
})
@XmlSeeAlso({
    // Rules is registered so a context that reaches this type also knows its subclass.
    Rules.class
})
public class RulesContent {

    // propOrder puts every ns element before any rule on marshal, whatever order items were added
    // in.
    @XmlElement(namespace = "http://www.w3.org/2005/11/its")
    protected List<Ns> ns;
    // One list holds all seven rule kinds in document order. On marshal, each item's class decides
    // its element name, so only instances of these seven classes map to an element. The schema
    // asks for at least one rule, but nothing here enforces that, and an empty list writes none.
    @XmlElements({
        @XmlElement(name = "langRule", namespace = "http://www.w3.org/2005/11/its", type = LangRule.class),
        @XmlElement(name = "locInfoRule", namespace = "http://www.w3.org/2005/11/its", type = LocInfoRule.class),
        @XmlElement(name = "rubyRule", namespace = "http://www.w3.org/2005/11/its", type = RubyRule.class),
        @XmlElement(name = "termRule", namespace = "http://www.w3.org/2005/11/its", type = TermRule.class),
        @XmlElement(name = "dirRule", namespace = "http://www.w3.org/2005/11/its", type = DirRule.class),
        @XmlElement(name = "translateRule", namespace = "http://www.w3.org/2005/11/its", type = TranslateRule.class),
        @XmlElement(name = "withinTextRule", namespace = "http://www.w3.org/2005/11/its", type = WithinTextRule.class)
    })
    protected List<Object> translateRuleOrLocInfoRuleOrTermRule;

    /**
     * Gets the value of the ns property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the ns property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getNs().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Ns }
     * 
     * 
     */
    public List<Ns> getNs() {
        // The list is created on first access, so the getter never returns null.
        if (ns == null) {
            ns = new ArrayList<Ns>();
        }
        return this.ns;
    }

    /**
     * Returns true if {@link #getNs() <code>ns</code>} property contains at least one item.
     */
    public boolean isSetNs() {
        // An empty ns list counts as not set, the same as a null one.
        return ((this.ns!= null)&&(!this.ns.isEmpty()));
    }

    // After this call the next getNs starts a new list, and lists handed out earlier are detached.
    public void unsetNs() {
        this.ns = null;
    }

    /**
     * Gets the value of the translateRuleOrLocInfoRuleOrTermRule property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the translateRuleOrLocInfoRuleOrTermRule property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTranslateRuleOrLocInfoRuleOrTermRule().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link LangRule }
     * {@link LocInfoRule }
     * {@link RubyRule }
     * {@link TermRule }
     * {@link DirRule }
     * {@link TranslateRule }
     * {@link WithinTextRule }
     * 
     * 
     */
    public List<Object> getTranslateRuleOrLocInfoRuleOrTermRule() {
        // The list is created on first access, so the getter never returns null. It is the live
        // list, so changes to it show up on marshal.
        if (translateRuleOrLocInfoRuleOrTermRule == null) {
            translateRuleOrLocInfoRuleOrTermRule = new ArrayList<Object>();
        }
        return this.translateRuleOrLocInfoRuleOrTermRule;
    }

    /**
     * Returns true if {@link #getTranslateRuleOrLocInfoRuleOrTermRule() <code>translateRuleOrLocInfoRuleOrTermRule</code>} property contains at least one item.
     */
    public boolean isSetTranslateRuleOrLocInfoRuleOrTermRule() {
        // An empty rule list counts as not set, the same as a null one.
        return ((this.translateRuleOrLocInfoRuleOrTermRule!= null)&&(!this.translateRuleOrLocInfoRuleOrTermRule.isEmpty()));
    }

    // After this call the next getter call starts a new empty list, and lists handed out earlier
    // are detached.
    public void unsetTranslateRuleOrLocInfoRuleOrTermRule() {
        this.translateRuleOrLocInfoRuleOrTermRule = null;
    }

}
