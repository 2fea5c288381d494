package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for TranslatableTextType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TranslatableTextType">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attribute ref="{http://www.w3.org/XML/1998/namespace}lang"/>
 *       &lt;attribute ref="{http://www.w3.org/2005/11/its}locInfoRef"/>
 *       &lt;attribute ref="{http://www.w3.org/2005/11/its}locInfoType"/>
 *       &lt;attribute ref="{http://www.w3.org/2005/11/its}locInfo"/>
 *       &lt;attribute ref="{http://www.w3.org/2005/11/its}translate"/>
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TranslatableTextType", propOrder = {
    "value"
})
public class TranslatableTextType {

    // @XmlValue makes value the element's text content. Every other field is an attribute, so this
    // type can have no child elements.
    @XmlValue
    protected String value;
    // This maps to xml:lang in the XML namespace and is written with the xml prefix.
    @XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
    protected String lang;
    // The value is typed anyURI in the schema but held as a plain String. It is not parsed or
    // resolved here.
    @XmlAttribute(namespace = "http://www.w3.org/2005/11/its")
    @XmlSchemaType(name = "anyURI")
    protected String locInfoRef;
    // Whitespace is collapsed when reading. For example, " text  note " is stored as "text note".
    @XmlAttribute(namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String locInfoType;
    // locInfo has no adapter, so its whitespace is kept exactly as read.
    @XmlAttribute(namespace = "http://www.w3.org/2005/11/its")
    protected String locInfo;
    // translate is collapsed like locInfoType. For example, " yes " reads back as "yes".
    @XmlAttribute(namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String translate;

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        // This returns null only when the value was never set or was set to null.
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        // Passing null here makes isSetValue return false.
        this.value = value;
    }

    /**
     * Returns true if {@link #getValue() <code>Value</code>} property is set.
     */
    public boolean isSetValue() {
        // Presence is judged only by being non-null.
        return (this.value!= null);
    }

    /**
     * Gets the value of the lang property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLang() {
        return lang;
    }

    /**
     * Sets the value of the lang property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLang(String value) {
        this.lang = value;
    }

    /**
     * Returns true if {@link #getLang() <code>lang</code>} property is set.
     */
    public boolean isSetLang() {
        // A null lang means no xml:lang attribute is written for this text.
        return (this.lang!= null);
    }

    /**
     * Gets the value of the locInfoRef property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLocInfoRef() {
        return locInfoRef;
    }

    /**
     * Sets the value of the locInfoRef property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLocInfoRef(String value) {
        this.locInfoRef = value;
    }

    /**
     * Returns true if {@link #getLocInfoRef() <code>locInfoRef</code>} property is set.
     */
    public boolean isSetLocInfoRef() {
        return (this.locInfoRef!= null);
    }

    /**
     * Gets the value of the locInfoType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLocInfoType() {
        return locInfoType;
    }

    /**
     * Sets the value of the locInfoType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLocInfoType(String value) {
        this.locInfoType = value;
    }

    /**
     * Returns true if {@link #getLocInfoType() <code>locInfoType</code>} property is set.
     */
    public boolean isSetLocInfoType() {
        // This checks the stored value after collapsing, not the raw attribute text.
        return (this.locInfoType!= null);
    }

    /**
     * Gets the value of the locInfo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLocInfo() {
        return locInfo;
    }

    /**
     * Sets the value of the locInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLocInfo(String value) {
        this.locInfo = value;
    }

    /**
     * Returns true if {@link #getLocInfo() <code>locInfo</code>} property is set.
     */
    public boolean isSetLocInfo() {
        return (this.locInfo!= null);
    }

    /**
     * Gets the value of the translate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTranslate() {
        return translate;
    }

    /**
     * Sets the value of the translate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTranslate(String value) {
        this.translate = value;
    }

    /**
     * Returns true if {@link #getTranslate() <code>translate</code>} property is set.
     */
    public boolean isSetTranslate() {
        // A null translate means no translate attribute is written for this text.
        return (this.translate!= null);
    }

}
