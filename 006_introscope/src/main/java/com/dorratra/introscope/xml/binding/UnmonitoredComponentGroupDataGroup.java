package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UnmonitoredComponentGroupDataGroup complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="UnmonitoredComponentGroupDataGroup">
 *   &lt;complexContent>
 *     &lt;extension base="DataGroupType">
 *       &lt;sequence>
 *         &lt;element name="UnmonitoredComponentGroup" type="UnmonitoredComponentGroupType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnmonitoredComponentGroupDataGroup", propOrder = {
		"unmonitoredComponentGroup"
})
public class UnmonitoredComponentGroupDataGroup extends DataGroupType {

	// Stays null until the getter or unmarshalling fills it; null and an empty list both count as
	// "not set".
	@XmlElement(name = "UnmonitoredComponentGroup")
	protected List<UnmonitoredComponentGroupType> unmonitoredComponentGroup;

	/**
	 * Gets the value of the unmonitoredComponentGroup property.
	 * <p/>
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the unmonitoredComponentGroup property.
	 * <p/>
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getUnmonitoredComponentGroup().add(newItem);
	 * </pre>
	 * <p/>
	 * <p/>
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link UnmonitoredComponentGroupType }
	 */
	public List<UnmonitoredComponentGroupType> getUnmonitoredComponentGroup() {
		// Created on first read so callers can add without a null check. A bare get therefore
		// makes the field non-null while isSet stays false.
		if (unmonitoredComponentGroup == null) {
			unmonitoredComponentGroup = new ArrayList<UnmonitoredComponentGroupType>();
		}
		return this.unmonitoredComponentGroup;
	}

	/**
	 * Returns <tt>true</tt> if at least one UnmonitoredComponentGroup is set.
	 *
	 * @return <tt>true</tt> if at least one UnmonitoredComponentGroup is set.
	 */
	public boolean isSetUnmonitoredComponentGroup() {
		// Empty counts as unset, matching minOccurs="0": no UnmonitoredComponentGroup elements.
		return ((this.unmonitoredComponentGroup != null) && (!this.unmonitoredComponentGroup.isEmpty()));
	}

	/**
	 * Unsets the unmonitoredComponentGroup property.
	 * <p/>
	 * <p>
	 * After calling this method, <code>isSetUnmonitoredComponentGroup</code> will
	 * return <tt>false</tt>.
	 */
	public void unsetUnmonitoredComponentGroup() {
		// Lists handed out earlier are detached; later adds to them are not seen here, and the
		// next get creates a fresh list.
		this.unmonitoredComponentGroup = null;
	}


}
