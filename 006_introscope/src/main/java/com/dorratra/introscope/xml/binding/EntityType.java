package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for EntityType complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EntityType", propOrder = {
    "label"
})
@XmlSeeAlso({
    // The subclasses are registered here so they can be bound wherever an EntityType or
    // ElementType is expected.
    CEType.class,
    BackendCallGroupByFEType.class,
    BSType.class,
    AnyAgentType.class,
    BTType.class,
    SocketCallByFEType.class,
    FrontendHealthType.class,
    SocketGroupByFEType.class,
    FrontendType.class,
    BackendCallByFEType.class,
    BTCType.class
})
public abstract class EntityType
    extends ElementType
{

    // Label follows the same lazy-list rules as Name and Description in ElementType. An empty list
    // writes no Label element, whatever the required flag says.
    @XmlElement(name = "Label", required = true)
    protected List<TranslatableTextType> label;
    // composite is a Boolean object rather than a primitive, so null can record that the attribute
    // was absent. isSetComposite and unsetComposite both rely on that null.
    @XmlAttribute
    protected Boolean composite;
    // CollapsedStringAdapter trims the value and reduces each inner run of whitespace to one space
    // when reading. For example, " a  b " is stored as "a b".
    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String category;

    /**
     * Gets the value of the label property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the label property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLabel().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TranslatableTextType }
     * 
     * 
     */
    public List<TranslatableTextType> getLabel() {
        // The list is created on first access, so the getter never returns null.
        if (label == null) {
            label = new ArrayList<TranslatableTextType>();
        }
        return this.label;
    }

    /**
     * Returns true if {@link #getLabel() <code>Label</code>} property contains at least one item.
     */
    public boolean isSetLabel() {
        return ((this.label!= null)&&(!this.label.isEmpty()));
    }

    // After this call a later getLabel starts a fresh empty list. Lists handed out earlier are
    // detached.
    public void unsetLabel() {
        this.label = null;
    }

    /**
     * Gets the value of the composite property.
     * 
     */
    public boolean isComposite() {
        return ((this.composite!= null)&&this.composite.booleanValue());
    }

    /**
     * Sets the value of the composite property.
     * 
     */
    public void setComposite(boolean value) {
        this.composite = value;
    }

    /**
     * Returns true if {@link #isComposite() <code>composite</code>} property is set.
     */
    public boolean isSetComposite() {
        return (this.composite!= null);
    }

    public void unsetComposite() {
        this.composite = null;
    }

    /**
     * Gets the value of the category property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCategory() {
        return category;
    }

    /**
     * Sets the value of the category property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCategory(String value) {
        this.category = value;
    }

    /**
     * Returns true if {@link #getCategory() <code>category</code>} property is set.
     */
    public boolean isSetCategory() {
        return (this.category!= null);
    }

}
