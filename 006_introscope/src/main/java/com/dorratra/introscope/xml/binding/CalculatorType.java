package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CalculatorType complex type. Computes a new metric from the metrics of a metric grouping.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CalculatorType", propOrder = {
    "metricGroupingID",
    "calculatorOperator",
    "calculatorMetricType",
    "outputMetric"
})
public class CalculatorType extends ElementType {

    @XmlElement(name = "MetricGroupingID", required = true)
    protected BaseMetricGroupingIDType metricGroupingID;

    @XmlElement(name = "CalculatorOperator")
    protected Integer calculatorOperator;

    @XmlElement(name = "CalculatorMetricType")
    protected Integer calculatorMetricType;

    @XmlElement(name = "OutputMetric")
    protected FullMetricType outputMetric;

    public BaseMetricGroupingIDType getMetricGroupingID() {
        return metricGroupingID;
    }

    public void setMetricGroupingID(BaseMetricGroupingIDType value) {
        this.metricGroupingID = value;
    }

    public Integer getCalculatorOperator() {
        return calculatorOperator;
    }

    public void setCalculatorOperator(Integer value) {
        this.calculatorOperator = value;
    }

    public Integer getCalculatorMetricType() {
        return calculatorMetricType;
    }

    public void setCalculatorMetricType(Integer value) {
        this.calculatorMetricType = value;
    }

    public FullMetricType getOutputMetric() {
        return outputMetric;
    }

    public void setOutputMetric(FullMetricType value) {
        this.outputMetric = value;
    }
}
