package app.payment;

import java.util.Enumeration;

/** What a RecordStoreManager keeps: the store name and the items saved in it. */
public interface Storable {
    String getRecordName();

    Enumeration enumerateItems();

    /** A blank item for the next record read. */
    Item newItem();

    void addItem(Item item);

    void setDirty(boolean dirty);
}
