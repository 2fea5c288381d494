package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 
 *                 This is a placeholder for the information that defines
 *                 a Management Module.
 *             	
 *           
 * <p>Java class for anonymous complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "processSpecifierList",
    "dataGroups"
})
@XmlRootElement(name = "ManagementModule")
public class ManagementModule
    extends ElementType
{

    // The anonymous type (name "") together with @XmlRootElement makes ManagementModule usable as
    // a document root. ProcessSpecifierList is optional and is null when absent.
    @XmlElement(name = "ProcessSpecifierList")
    protected ProcessSpecifierListType processSpecifierList;
    // DataGroups is a wrapper object, so the XML has one DataGroups element holding the DataGroup
    // children. It is marked required, but the field can still be null here.
    @XmlElement(name = "DataGroups", required = true)
    protected ManagementModule.DataGroups dataGroups;
    // editable is a primitive, so a missing Editable attribute reads as false.
    @XmlAttribute(name = "Editable", required = true)
    protected boolean editable;
    // version is a primitive double. A missing Version attribute reads as 0.0, and isSetVersion
    // cannot reveal that it was absent.
    @XmlAttribute(name = "Version", required = true)
    protected double version;
    // This maps to xml:lang in the XML namespace. It is written with the xml prefix and does not
    // need a namespace declaration.
    @XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
    protected String lang;
    // These ITS attributes have the same names and namespace as those on TranslatableTextType.
    // Here they sit on the module element itself.
    @XmlAttribute(namespace = "http://www.w3.org/2005/11/its")
    @XmlSchemaType(name = "anyURI")
    protected String locInfoRef;
    // Whitespace in locInfoType is collapsed when reading. For example, " text " is stored as
    // "text".
    @XmlAttribute(namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String locInfoType;
    // locInfo has no adapter, so its whitespace is kept exactly as read.
    @XmlAttribute(namespace = "http://www.w3.org/2005/11/its")
    protected String locInfo;
    // translate is collapsed like locInfoType. For example, " no " reads back as "no".
    @XmlAttribute(namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String translate;

    /**
     * Gets the value of the processSpecifierList property.
     * 
     * @return
     *     possible object is
     *     {@link ProcessSpecifierListType }
     *     
     */
    public ProcessSpecifierListType getProcessSpecifierList() {
        return processSpecifierList;
    }

    /**
     * Sets the value of the processSpecifierList property.
     * 
     * @param value
     *     allowed object is
     *     {@link ProcessSpecifierListType }
     *     
     */
    public void setProcessSpecifierList(ProcessSpecifierListType value) {
        this.processSpecifierList = value;
    }

    /**
     * Returns true if {@link #getProcessSpecifierList() <code>ProcessSpecifierList</code>} property is set.
     */
    public boolean isSetProcessSpecifierList() {
        return (this.processSpecifierList!= null);
    }

    /**
     * Gets the value of the dataGroups property.
     * 
     * @return
     *     possible object is
     *     {@link ManagementModule.DataGroups }
     *     
     */
    public ManagementModule.DataGroups getDataGroups() {
        // This may return null even though DataGroups is required, so check isSetDataGroups first.
        return dataGroups;
    }

    /**
     * Sets the value of the dataGroups property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagementModule.DataGroups }
     *     
     */
    public void setDataGroups(ManagementModule.DataGroups value) {
        this.dataGroups = value;
    }

    /**
     * Returns true if {@link #getDataGroups() <code>DataGroups</code>} property is set.
     */
    public boolean isSetDataGroups() {
        return (this.dataGroups!= null);
    }

    /**
     * Gets the value of the editable property.
     * 
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * Sets the value of the editable property.
     * 
     */
    public void setEditable(boolean value) {
        this.editable = value;
    }

    /**
     * Returns true if {@link #isEditable() <code>Editable</code>} property is set.
     */
    public boolean isSetEditable() {
        // This is always true, because the primitive field has no unset state.
        return true;
    }

    /**
     * Gets the value of the version property.
     * 
     */
    public double getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     */
    public void setVersion(double value) {
        this.version = value;
    }

    /**
     * Returns true if {@link #getVersion() <code>Version</code>} property is set.
     */
    public boolean isSetVersion() {
        // This is always true. An absent Version and an explicit 0.0 look the same.
        return true;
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
        return (this.translate!= null);
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "dataGroup"
    })
    public static class DataGroups {

        // Each entry is declared as the abstract DataGroupType. The concrete class is chosen by
        // xsi:type, so only the subclasses named in DataGroupType's @XmlSeeAlso, or otherwise
        // known to the context, can be read or written.
        @XmlElement(name = "DataGroup")
        protected List<DataGroupType> dataGroup;

        /**
         * Gets the value of the dataGroup property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the dataGroup property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getDataGroup().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link DataGroupType }
         * 
         * 
         */
        public List<DataGroupType> getDataGroup() {
            // The list is created on first access, so the getter never returns null.
            if (dataGroup == null) {
                dataGroup = new ArrayList<DataGroupType>();
            }
            return this.dataGroup;
        }

        /**
         * Returns true if {@link #getDataGroup() <code>DataGroup</code>} property contains at least one item.
         */
        public boolean isSetDataGroup() {
            return ((this.dataGroup!= null)&&(!this.dataGroup.isEmpty()));
        }

        // This detaches the list. isSetDataGroup then returns false, and the next getDataGroup
        // starts empty.
        public void unsetDataGroup() {
            this.dataGroup = null;
        }

    }

}
