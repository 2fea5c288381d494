package app.payment.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import app.payment.Provider;

public class OptionTest {
    private static Provider provider(double percent, long fixed, long minCommission, long maxCommission) {
        Provider p = new Provider(2);
        p.setDefaultRate(new Rate(643, percent, fixed, minCommission, maxCommission, 100, 1500000));
        return p;
    }

    @Test
    public void phoneOptionsAddTheirCommissionToTheProviders() {
        Provider p = provider(2.0, 0, 0, 0);
        Amount sum = new Amount(10000, 643);
        assertEquals(10200, p.getDefaultRate().convert(sum).value);
        assertEquals(10710, new PercentOption(p, new Double(5)).convert(sum).value);
        assertEquals(11200, new FixedOption(p, new Double(10)).convert(sum).value);
        assertEquals(10300, new RangeOption(p, new Double(0.5)).convert(sum).value);
        assertEquals(10302, new RangeOption(p, new Double(1)).convert(sum).value);
    }

    @Test
    public void rateCommissionKeepsItsBoundsAndFixedPart() {
        assertEquals(10050, provider(0.1, 0, 50, 0).getDefaultRate().convert(new Amount(10000, 643)).value);
        assertEquals(1003000, provider(1.0, 1000, 0, 2000).getDefaultRate().convert(new Amount(1000000, 643)).value);
        Rate plain = provider(1.0, 0, 0, 0).getDefaultRate();
        assertNull(plain.getMin());
        assertEquals(1515000, plain.getMaxWithCommission().value);
    }

    @Test
    public void amountsParseAndPrintInMinorUnits() {
        assertEquals(1250, Amount.parse("12,5"));
        assertEquals(1205, Amount.parse("12.05"));
        assertEquals(0, Amount.parse(null));
        assertEquals("-0.05", new Amount(-5, 643).getValue());
        try {
            Amount.parse("1.234");
            throw new AssertionError("three decimals accepted");
        } catch (NumberFormatException expected) {
        }
    }
}
