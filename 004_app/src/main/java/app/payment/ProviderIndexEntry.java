/*
 * Index record of a provider: its ids, the offset of its full record in the data resource, and a
 * rating copied on load.
 */
package app.payment;

public final class ProviderIndexEntry implements Entry {
    public int parentId;
    public int providerId;
    public int offset;

    public final int getProviderId() {
        return providerId;
    }

    public final int getParentId() {
        return parentId;
    }

    protected Double rating;

    public final void setRating(Double rating) {
        this.rating = rating;
    }
}
