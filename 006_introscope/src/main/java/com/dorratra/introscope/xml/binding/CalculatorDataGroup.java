package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CalculatorDataGroup complex type. A data group holding the module's Calculator elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CalculatorDataGroup", propOrder = {
    "calculator"
})
public class CalculatorDataGroup extends DataGroupType {

    @XmlElement(name = "Calculator")
    protected List<CalculatorType> calculator;

    public List<CalculatorType> getCalculator() {
        if (calculator == null) {
            calculator = new ArrayList<CalculatorType>();
        }
        return this.calculator;
    }
}
