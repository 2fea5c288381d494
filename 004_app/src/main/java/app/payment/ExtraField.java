package app.payment;

/** A named value the server returns with a payment check. */
public final class ExtraField {
    public final String name;
    public final String value;

    public ExtraField(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
