package app.payment.model;

import app.payment.Provider;

/** Payment from a mobile phone account; the rating is a fixed sum in roubles. */
public final class FixedOption extends Option {
    private final double rating;

    public FixedOption(Provider provider, Double rating) {
        super(provider);
        this.rating = rating.doubleValue();
    }

    public int getType() {
        return 2;
    }

    public int getId() {
        return 643;
    }

    public int getCode() {
        return 1801;
    }

    public String getName() {
        return "Счет МегаФон";
    }

    public double getAdditionalCommission() {
        return rating;
    }

    public Amount convert(Amount sum) {
        long total = super.convert(sum).value;
        return new Amount(total + Math.round(rating * 100), sum.currency);
    }
}
