package app.payment.model;

import app.payment.Provider;
import app.payment.UserAccount;

/** Payment from the wallet balance in one currency, converted at the cross rate. */
public final class CurrencyOption extends Option {
    private final int currency;

    public CurrencyOption(Provider provider, int currency) {
        super(provider);
        this.currency = currency;
    }

    public int getType() {
        return 7;
    }

    public int getId() {
        return currency;
    }

    /** The wallet service. */
    public int getCode() {
        return 99;
    }

    public String getName() {
        return "Баланс " + UserAccount.getInstance().getCurrencyCode(currency);
    }

    public Amount convert(Amount sum) {
        Amount total = super.convert(sum);
        return total.currency == currency ? total : total.toCurrency(currency);
    }
}
