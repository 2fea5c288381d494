package app.payment;

/** A provider in the catalogue: loaded, or only indexed. */
public interface Entry {
    int getProviderId();

    int getParentId();

    void setRating(Double rating);
}
