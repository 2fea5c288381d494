package app.payment.model;

/**
 * A provider's commission and limits for one currency: a percent of the sum kept between a
 * minimum and a maximum commission (0 means no bound), plus a fixed part, and the smallest and
 * largest sum. A multi-currency provider's rate also covers only the sums from getFrom to getTo.
 * All sums are in minor units of the rate's currency.
 */
public final class Rate {
    private final int code;
    private final double percent;
    private final long fixed;
    private final long minCommission;
    private final long maxCommission;
    private final long min;
    private final long max;
    private long from;
    private long to;

    public Rate(int code, double percent, long fixed, long minCommission, long maxCommission,
                long min, long max) {
        this.code = code;
        this.percent = percent;
        this.fixed = fixed;
        this.minCommission = minCommission;
        this.maxCommission = maxCommission;
        this.min = min;
        this.max = max;
    }

    public int getCode() {
        return code;
    }

    public double getPercent() {
        return percent;
    }

    private Amount orNull(long v) {
        return v == 0 ? null : new Amount(v, code);
    }

    public Amount getFixed() {
        return orNull(fixed);
    }

    public Amount getMin() {
        return orNull(minCommission);
    }

    public Amount getMax() {
        return orNull(maxCommission);
    }

    public void setFrom(long from) {
        this.from = from;
    }

    public void setTo(long to) {
        this.to = to;
    }

    public Amount getFrom() {
        return new Amount(from, code);
    }

    public Amount getTo() {
        return new Amount(to, code);
    }

    /** The commission on a sum, in minor units. */
    public long commissionOf(long sum) {
        long c = Math.round(sum * percent / 100);
        if (minCommission != 0 && c < minCommission) {
            c = minCommission;
        }
        if (maxCommission != 0 && c > maxCommission) {
            c = maxCommission;
        }
        return c + fixed;
    }

    /** The sum with its commission, in the sum's currency. */
    public Amount convert(Amount sum) {
        return new Amount(sum.value + commissionOf(sum.value), sum.currency);
    }

    public Amount getMinWithCommission() {
        return min == 0 ? null : new Amount(min + commissionOf(min), code);
    }

    public Amount getMaxWithCommission() {
        return max == 0 ? null : new Amount(max + commissionOf(max), code);
    }

    /** The commission as text, e.g. "2.5% + 10.00 RUB". */
    public String getCommission() {
        String text = percent + "%";
        return fixed == 0 ? text : text + " + " + getFixed();
    }
}
