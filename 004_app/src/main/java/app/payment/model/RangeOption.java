package app.payment.model;

import app.payment.Provider;

/** Payment from a mobile phone account; the rating is a percent, at least one rouble. */
public final class RangeOption extends Option {
    private final double rating;

    public RangeOption(Provider provider, Double rating) {
        super(provider);
        this.rating = rating.doubleValue();
    }

    public int getType() {
        return 3;
    }

    public int getId() {
        return 643;
    }

    public int getCode() {
        return 1800;
    }

    public String getName() {
        return "Счет МТС";
    }

    public double getAdditionalCommission() {
        return rating;
    }

    public Amount convert(Amount sum) {
        long total = super.convert(sum).value;
        return new Amount(total + Math.max(100, Math.round(total * rating / 100)), sum.currency);
    }
}
