package card.store;

import app.payment.CardInfo;

/** The card chosen for a card payment (provider 20082); null values while none is chosen. */
public final class CardStore {
    public static CardInfo card;

    private CardStore() {
    }

    public static String getCardNumber() {
        return card == null ? null : card.getPan();
    }

    public static String getFullCardNumber() {
        return card == null ? null : card.getPanFull();
    }

    public static String getClientId() {
        return card == null ? null : card.getCardId();
    }

    public static String getExpiryDate() {
        return card == null ? null : card.getExpiry();
    }

    /** The expiry as MMYY. */
    public static String getExpiryText() {
        return card == null ? null : card.getExpiryCompact();
    }
}
