package app.rennora;

/** A country a transfer can be sent to, with the system's code for it. */
public final class Country {
    private final String name;
    private final int code;
    /** Whether transfers to it are paid out in roubles too. */
    public final boolean roubles;

    public Country(String name, int code, boolean roubles) {
        this.name = name;
        this.code = code;
        this.roubles = roubles;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    public String toString() {
        return name;
    }
}
