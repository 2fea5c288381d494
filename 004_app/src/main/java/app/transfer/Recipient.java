package app.transfer;

/**
 * A money-transfer recipient with its sender, as an Anelik look-up returns it and as a saved
 * transfer address prefills a payment.
 */
public final class Recipient {
    public String account;
    public String bank;
    public String city;
    public String country;
    public String recCode;
    public String status;
    public String toAddr;
    public String toName;
    public String toNameFirst;
    public String fromName;
    public String fromFirstName;
    public String fromPatronymic;
    public String reference;
}
