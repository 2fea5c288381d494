package app.rates;

/** One cross rate: the plain rate and the rate with the wallet's commission. */
final class Rate {
    private final double rate;
    private final double rateQvc;

    Rate(double rate, double rateQvc) {
        this.rate = rate;
        this.rateQvc = rateQvc;
    }

    double getRate() {
        return rate;
    }

    double getRateQvc() {
        return rateQvc;
    }
}
