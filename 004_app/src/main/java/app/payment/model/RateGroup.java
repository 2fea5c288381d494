package app.payment.model;

import java.util.Vector;

/** The rates of a multi-currency provider, one per currency and sum range. */
public final class RateGroup {
    private final Vector rates = new Vector();

    public void addRate(Rate rate) {
        rates.addElement(rate);
    }

    public Vector getRates() {
        return rates;
    }
}
