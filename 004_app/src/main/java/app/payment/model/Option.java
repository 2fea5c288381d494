package app.payment.model;

import app.payment.Provider;

/**
 * A way to pay for a provider: from a wallet balance in one currency (type 7) or from a mobile
 * phone account (the subclasses with a rating, the operator's extra commission in percent).
 * getId is the currency the money is taken in, getCode the service the money comes from.
 */
public abstract class Option implements Comparable {
    protected final Provider provider;

    protected Option(Provider provider) {
        this.provider = provider;
    }

    public abstract int getType();

    public abstract int getId();

    public abstract int getCode();

    public abstract String getName();

    /** The currency whose provider rate applies. */
    public int getRateCode() {
        return getId();
    }

    public Rate getCommission() {
        return provider.getDefaultRate();
    }

    public double getAdditionalCommission() {
        return 0;
    }

    /** The sum taken from the source for a payment of the given sum, commissions included. */
    public Amount convert(Amount sum) {
        return getCommission().convert(sum);
    }

    public int compareTo(Object other) {
        return getType() - ((Option) other).getType();
    }

    public String toString() {
        return getName();
    }
}
