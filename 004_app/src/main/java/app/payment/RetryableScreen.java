/*
 * A PaymentForm that creates and keeps no fields. Its favorite area shows Main.retryNotice when
 * built with code 20082 and the inherited content otherwise.
 */
package app.payment;

import app.faq.Label;

/**
 * @see PaymentForm
 */
public final class RetryableScreen extends PaymentForm {
    private int errorCode;

    public RetryableScreen(int ec) {
        errorCode = ec;
    }

    /**
     * Uses code 0, which always takes the inherited favorite area.
     */
    public RetryableScreen() {
        this(0);
    }

    protected final void initTitleField() {
        super.initTitleField();
    }

    protected final void initFields() {
        //Этот метод не создает полей
    }

    protected final void addField(ExtraEntry field) {//Поля не сохраняются
    }

    protected final void initFavorite() {
        if (errorCode == 20082) {
            form.append(Label.createText(Main.retryNotice));
        } else {
            super.initFavorite();
        }
    }
}
