package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DataGroupType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DataGroupType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataGroupType")
@XmlSeeAlso({
    // Listing the subclasses lets a context built from this abstract type bind them wherever a
    // DataGroupType is expected. A subclass left out here must be made known to the context some
    // other way.
    DashboardDataGroup.class,
    MapEntityMetricGroupingDataGroup.class,
    ReportDataGroup.class,
    MetricGroupingDataGroup.class,
    AlertDataGroup.class,
    SnmpCollectionDataGroup.class,
    EntityDataGroup.class,
    UnmonitoredComponentGroupDataGroup.class,
    CalculatorDataGroup.class,
    ActionDataGroup.class,
    ImageDataGroup.class,
    TriageMapAlertDataGroup.class
})
public abstract class DataGroupType {


}
