package app.payment.model;

import app.payment.Provider;

/** Payment from a mobile phone account; the rating is a percent of the sum with the provider's commission. */
public final class PercentOption extends Option {
    private final double rating;

    public PercentOption(Provider provider, Double rating) {
        super(provider);
        this.rating = rating.doubleValue();
    }

    public int getType() {
        return 1;
    }

    public int getId() {
        return 643;
    }

    public int getCode() {
        return 1004;
    }

    public String getName() {
        return "Счет Билайн";
    }

    public double getAdditionalCommission() {
        return rating;
    }

    public Amount convert(Amount sum) {
        long total = super.convert(sum).value;
        return new Amount(total + Math.round(total * rating / 100), sum.currency);
    }
}
