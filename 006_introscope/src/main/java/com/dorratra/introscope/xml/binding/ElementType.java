package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ElementType complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ElementType", propOrder = {
    "name",
    "description"
})
@XmlSeeAlso({
    // These subclasses are registered so that a context that knows only ElementType can still bind
    // them. The class itself cannot be instantiated.
    DashboardType.class,
    SmartReportTemplateType.class,
    ActionType.class,
    UnmonitoredComponentGroupType.class,
    CalculatorType.class,
    ImageType.class,
    BaseMetricGroupingType.class,
    SnmpCollectionType.class,
    EntityType.class,
    BaseAlertType.class,
    ManagementModule.class
})
public abstract class ElementType {

    // Name is a list so one element can hold several TranslatableTextType entries. The required
    // flag is not enforced by this class, and an empty list is written with no Name element at
    // all.
    @XmlElement(name = "Name", required = true)
    protected List<TranslatableTextType> name;
    @XmlElement(name = "Description")
    protected List<TranslatableTextType> description;
    // isActive is a primitive. A missing attribute therefore reads as false, and nothing can tell
    // it apart from an explicit false.
    @XmlAttribute(name = "IsActive", required = true)
    protected boolean isActive;
    @XmlAttribute(name = "DescriptionContentType")
    protected String descriptionContentType;

    /**
     * Gets the value of the name property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the name property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getName().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TranslatableTextType }
     * 
     * 
     */
    public List<TranslatableTextType> getName() {
        // The list is created on first access, so this getter never returns null. After unsetName
        // a new empty list is made, and any list handed out earlier is no longer attached.
        if (name == null) {
            name = new ArrayList<TranslatableTextType>();
        }
        return this.name;
    }

    /**
     * Returns true if {@link #getName() <code>Name</code>} property contains at least one item.
     */
    public boolean isSetName() {
        // An empty list counts as not set, the same as a null one.
        return ((this.name!= null)&&(!this.name.isEmpty()));
    }

    // Dropping the list makes isSetName false until an item is added again.
    public void unsetName() {
        this.name = null;
    }

    /**
     * Gets the value of the description property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the description property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDescription().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TranslatableTextType }
     * 
     * 
     */
    public List<TranslatableTextType> getDescription() {
        if (description == null) {
            description = new ArrayList<TranslatableTextType>();
        }
        return this.description;
    }

    /**
     * Returns true if {@link #getDescription() <code>Description</code>} property contains at least one item.
     */
    public boolean isSetDescription() {
        return ((this.description!= null)&&(!this.description.isEmpty()));
    }

    public void unsetDescription() {
        this.description = null;
    }

    /**
     * Gets the value of the isActive property.
     * 
     */
    public boolean isIsActive() {
        return isActive;
    }

    /**
     * Sets the value of the isActive property.
     * 
     */
    public void setIsActive(boolean value) {
        this.isActive = value;
    }

    /**
     * Returns true if {@link #isIsActive() <code>IsActive</code>} property is set.
     */
    public boolean isSetIsActive() {
        // This is always true, because a primitive boolean has no unset state.
        return true;
    }

    /**
     * Gets the value of the descriptionContentType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescriptionContentType() {
        // Null means the attribute was absent. The getter then reports text/plain, but the field
        // stays null, isSetDescriptionContentType stays false, and nothing is written on marshal.
        if (descriptionContentType == null) {
            return "text/plain";
        } else {
            return descriptionContentType;
        }
    }

    /**
     * Sets the value of the descriptionContentType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescriptionContentType(String value) {
        this.descriptionContentType = value;
    }

    /**
     * Returns true if {@link #getDescriptionContentType() <code>DescriptionContentType</code>} property is set.
     */
    public boolean isSetDescriptionContentType() {
        return (this.descriptionContentType!= null);
    }

}
