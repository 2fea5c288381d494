/*
 * Payment form for a card transfer that lets the user pick one of two card currencies.
 * updateAmount rebuilds the amount area and puts a fresh currency label and choice, tagged 555 and
 * 666, back where the old ones stood. A CurrencyListener on that choice resets rates and calls
 * back through the static accessors. openPaymentList sends a copy with another provider id while
 * USD is active. Phone fields get their own input and an SMS notice, and an offer command opens a
 * document.
 */
package app.rennora.ui;

import app.faq.ChoiceList;
import app.faq.Widget;
import app.faq.Label;
import app.payment.App;
import app.payment.ExtraEntry;
import app.payment.PaymentBatch;
import app.payment.PaymentForm;
import app.payment.PaymentItem;
import app.payment.Provider;
import app.payment.UserAccount;
import app.payment.model.Amount;

import app.util.XmlUtil;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;

public final class CardTransferForm extends PaymentForm {
    /**
     * Added to the screen in initFavorite and recognised in onCommand by identity.
     */
    private final Command offerCommand = new Command("Оферта", Command.ITEM, 10);

    protected final void updateAmount() {
        Provider provider = payment.getProvider();
        sumLabel.setText("Сумма к зачислению:");
        if(!form.items.contains(sumLabel))
            form.append(sumLabel);

        // While the provider has a pending update, its rateCheck amount is shown and editing is
        // turned off; otherwise the payment's own amount is shown and can be edited.
        Amount amount = provider.hasPendingUpdate() ? provider.rateCheck : payment.amount;
        amountField.setAmount(amount);
        amountField.editable = !provider.hasPendingUpdate();
        if(!form.items.contains(amountField))
            form.append(amountField);

        // Read before any removal so addAmountFields gets the amount field's current position.
        int amountIndex = form.items.indexOf(amountField);
        form.remove(amountLabel);
        form.remove(resultField);
        // Both positions are taken before the old label and choice are removed, so the new ones
        // are inserted in the same places.
        int currencyIndex = form.items.indexOf(form.findById(555));
        int rateIndex = form.items.indexOf(form.findById(666));
        form.remove(form.findById(555));
        form.remove(form.findById(666));
        addAmountFields(provider, amountIndex);
        Label label;
        (label = new Label("Валюта карты")).id = 555;
        form.insert(label, currencyIndex);
        Vector values = new Vector();
        Label rubItem;
        (rubItem = Label.create("RUB", null)).value = new Integer(643);
        values.addElement(rubItem);
        Label usdItem;
        (usdItem = Label.create("USD", null)).value = new Integer(840);
        values.addElement(usdItem);
        // The item matching the current amount currency is preselected when the choice is rebuilt.
        Label selectedItem = amountField.getAmount().currency == 840 ? usdItem : rubItem;
        Widget choice;
        (choice = new ChoiceList("Валюта карты", values, selectedItem)).id = 666;
        // A new listener is attached on every rebuild because the choice itself is new.
        choice.setListener(new CurrencyListener(this));
        form.insert(choice, rateIndex);
    }

    public final void openPaymentList() {
        // The batch holds one item: for USD a copy whose provider id is set to 23321, for any
        // other currency the payment itself.
        PaymentBatch batch = new PaymentBatch((byte)0);
        if(amountField.getAmount().currency == 840) {
            PaymentItem usdPayment;
            (usdPayment = payment.copy()).setProviderId(23321);
            batch.addElement(usdPayment);
        } else {
            batch.addElement(payment);
        }
        batch.payAuth(this);
    }

    protected final void addField(ExtraEntry field) {
        // A missing or empty phone value is prefilled with the account phone before the input is
        // built, so the input starts with it.
        if(field.isPhone() && (field.value == null || field.value.length() == 0))
            field.value = UserAccount.getInstance().getPhone();

        if(field.isPhone()) {
            form.addText(XmlUtil.format(field.title));
            app.faq.PaymentForm phoneField;
            (phoneField = app.faq.PaymentForm.createPhoneForm()).fillFields(field.value);
            form.append(phoneField);
            // Links the entry to the widget that now holds its value.
            field.item = phoneField;
        } else {
            super.addField(field);
        }

        // Appended after the phone input, so the notice appears below it.
        if(field.isPhone())
            form.append(Label.createText("На данный номер телефона будет выслано SMS-сообщение с реквизитами карты."));
    }

    protected final void initFavorite() {
        super.initFavorite();
        // Runs after the inherited setup, then adds the offer command and a line of text pointing
        // to the offer document.
        form.screen.addCommand(offerCommand);
        form.append(Label.createText("Услуга предоставляется согласно оферте. Подробнее на http://static.wallet.example/ru/doc/vmt.pdf"));
    }

    public final void onCommand(Widget source, short event) {
        // Only event 3 from the offer command is handled here; every other command goes to the
        // parent.
        if(event == 3 && source.getCommand() == offerCommand) {
            try {
                // A true result from platformRequest means the app must exit before the document
                // can be opened, so notifyDestroyed follows.
                if(App.midlet.platformRequest("http://static.wallet.example/ru/doc/vmt.pdf"))
                    App.midlet.notifyDestroyed();
            } catch(ConnectionNotFoundException exception) {
                // A failed request is only printed and the form stays open.
                exception.printStackTrace();
            }
        } else {
            super.onCommand(source, event);
        }
    }

    // Accessors used by CurrencyListener for inherited members.
    static app.faq.PaymentForm getAmountField(CardTransferForm form) {
        return form.amountField;
    }

    /**
     * getReceipt and getSummary return the same payment, and refreshView and refreshSummary both
     * call recalculate.
     */
    static PaymentItem getReceipt(CardTransferForm form) {
        return form.payment;
    }

    static void refreshView(CardTransferForm form) {
        form.recalculate();
    }

    static PaymentItem getSummary(CardTransferForm form) {
        return form.payment;
    }

    static void refreshSummary(CardTransferForm form) {
        form.recalculate();
    }

    /**
     * CurrencyListener calls this last, after any currency change it handles.
     */
    static void reload(CardTransferForm form) {
        form.refresh();
    }

}
