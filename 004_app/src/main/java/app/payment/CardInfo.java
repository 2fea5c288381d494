/*
 * Holds one payment card as parsed from a card list reply: its id, masked and full card number,
 * expiry and balance, all kept as strings.
 */
package app.payment;

/**
 * Класс информации о карте
 */
public final class CardInfo {
    private String cardId;
    private String pan;
    private String panFull;
    private String expiry;
    private String balance;

    public final String getExpiryFormatted() {
        // Expects at least six characters and swaps two pairs, so "123456" gives "56/34"; a
        // shorter or null expiry throws.
        return expiry.substring(4, 6) + "/" + expiry.substring(2, 4);
    }

    public final String getExpiryCompact() {
        return expiry.substring(4, 6) + "" + expiry.substring(2, 4);
    }

    public final String getCardId() {
        return cardId;
    }

    public final void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public final String getPan() {
        return pan;
    }

    public final void setPan(String pan) {
        this.pan = pan;
    }

    public final String getPanFull() {
        return panFull;
    }

    public final void setPanFull(String panFull) {
        // Null becomes an empty string, so getPanFull never returns null once this setter has run.
        if (panFull == null) {
            this.panFull = "";
            return;
        }
        this.panFull = panFull;
    }

    public final String getExpiry() {
        return expiry;
    }

    public final void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public final String getBalance() {
        return balance;
    }

    public final void setBalance(String balance) {
        this.balance = balance;
    }
}
