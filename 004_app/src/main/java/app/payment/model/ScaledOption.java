package app.payment.model;

import app.payment.Provider;

/** Payment from a mobile phone account; the rating is a percent of the sum taken, so the sum is divided by (1 - rating/100). */
public final class ScaledOption extends Option {
    private final double rating;

    public ScaledOption(Provider provider, Double rating) {
        super(provider);
        this.rating = rating.doubleValue();
    }

    public int getType() {
        return 4;
    }

    public int getId() {
        return 643;
    }

    public int getCode() {
        return 24366;
    }

    public String getName() {
        return "Счет Tele2";
    }

    public double getAdditionalCommission() {
        return rating;
    }

    public Amount convert(Amount sum) {
        long total = super.convert(sum).value;
        return new Amount(Math.round(total / (1 - rating / 100)), sum.currency);
    }
}
