package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UnmonitoredComponentGroupType complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="UnmonitoredComponentGroupType">
 *   &lt;complexContent>
 *     &lt;extension base="ElementType">
 *       &lt;sequence>
 *         &lt;element name="HostFilter" type="HostFilterType"/>
 *         &lt;element name="PortFilter" type="PortFilterType"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnmonitoredComponentGroupType", propOrder = {
		"hostFilter",
		"portFilter"
})
public class UnmonitoredComponentGroupType extends ElementType {

	// required only describes the schema; nothing in this class enforces it, and the setter
	// accepts null.
	@XmlElement(name = "HostFilter", required = true)
	protected HostFilterType hostFilter;
	// propOrder emits HostFilter before PortFilter, as the schema sequence requires.
	@XmlElement(name = "PortFilter", required = true)
	protected PortFilterType portFilter;

	/**
	 * Gets the value of the hostFilter property.
	 *
	 * @return possible object is
	 * {@link HostFilterType }
	 */
	public HostFilterType getHostFilter() {
		return hostFilter;
	}

	/**
	 * Sets the value of the hostFilter property.
	 *
	 * @param value allowed object is
	 *              {@link HostFilterType }
	 */
	public void setHostFilter(HostFilterType value) {
		// Passing null is the same as unsetting; the caller's object is kept by reference.
		this.hostFilter = value;
	}

	/**
	 * Returns <tt>true</tt> if the hostFilter property is set.
	 *
	 * @return <tt>true</tt> if hostFilter is set.
	 */
	public boolean isSetHostFilter() {
		// Null is the only unset state, so a set value always reads as set.
		return (this.hostFilter != null);
	}

	/**
	 * Gets the value of the portFilter property.
	 *
	 * @return possible object is
	 * {@link PortFilterType }
	 */
	public PortFilterType getPortFilter() {
		return portFilter;
	}

	/**
	 * Sets the value of the portFilter property.
	 *
	 * @param value allowed object is
	 *              {@link PortFilterType }
	 */
	public void setPortFilter(PortFilterType value) {
		this.portFilter = value;
	}

	/**
	 * Returns <tt>true</tt> if the portFilter property is set.
	 *
	 * @return <tt>true</tt> if portFilter is set.
	 */
	public boolean isSetPortFilter() {
		// Same rule as isSetHostFilter: only a null portFilter counts as unset.
		return (this.portFilter != null);
	}


}
