/*
 * Pairs an alphabetic currency code with its numeric code; getCode returns the numeric one.
 */
package app.payment;

/**
 * Валюта
 */
public final class Currency {
    public final String alphaCode;
    public final int numericCode;

    public Currency(String alpha, int numeric) {
        alphaCode = alpha;
        numericCode = numeric;
    }

    public int getCode() {
        return numericCode;
    }
}
