package app.payment.model;

import app.payment.UserAccount;
import app.rates.CrossRates;

/**
 * A sum of money in minor units (kopecks, cents) and an ISO 4217 numeric currency code.
 */
public final class Amount {
    public final long value;
    public final int currency;

    public Amount(long value, int currency) {
        this.value = value;
        this.currency = currency;
    }

    /** Text such as "12.5" or "12,50"; throws NumberFormatException when it is not a sum. */
    public Amount(String text, int currency) {
        this(parse(text), currency);
    }

    /** Minor units of a decimal text; null or empty is 0. */
    public static long parse(String text) {
        if (text == null || text.trim().length() == 0) {
            return 0;
        }
        String s = text.trim().replace(',', '.');
        boolean negative = s.startsWith("-");
        if (negative) {
            s = s.substring(1);
        }
        int dot = s.indexOf('.');
        String whole = dot == -1 ? s : s.substring(0, dot);
        String fraction = dot == -1 ? "" : s.substring(dot + 1);
        if (fraction.length() > 2 || (whole.length() == 0 && fraction.length() == 0)) {
            throw new NumberFormatException(text);
        }
        fraction = (fraction + "00").substring(0, 2);
        long minor = Long.parseLong(whole.length() == 0 ? "0" : whole) * 100 + Long.parseLong(fraction);
        return negative ? -minor : minor;
    }

    public long getWhole() {
        return value / 100;
    }

    public int getFraction() {
        return (int) (value % 100);
    }

    public boolean isZero() {
        return value == 0;
    }

    public boolean isValid() {
        return value > 0;
    }

    /** Below 0, 0 or above 0 as this sum is smaller, equal or larger; currencies are not mixed. */
    public int compare(Amount other) {
        return value < other.value ? -1 : value == other.value ? 0 : 1;
    }

    /** The same sum at the cross rate from this currency to the other; 0 when no rate is known. */
    public Amount toCurrency(int code) {
        double rate = CrossRates.getRate(currency, code);
        return new Amount(Math.round(value * rate), code);
    }

    /** The plain decimal sum, e.g. "1250.00". */
    public String getValue() {
        long abs = Math.abs(value);
        return (value < 0 ? "-" : "") + abs / 100 + "." + (abs % 100 < 10 ? "0" : "") + abs % 100;
    }

    public String toString() {
        String code = UserAccount.getInstance().getCurrencyCode(currency);
        return getValue() + " " + (code == null ? String.valueOf(currency) : code);
    }
}
