/*
 * Specializes the payment form for transfers from a wallet to a phone number: it adds explanatory
 * text, an offer button and a currency choice built from the user's balance list. updateAmount
 * rebuilds the amount area and inserts the currency caption and list in place. It wires the list
 * to TransferCommandListener, which calls back through the static getAmountField and refreshScreen
 * accessors. Input extras get a pattern-based field, and the offer button opens a document through
 * the platform.
 */
package app.wallet;

import app.payment.App;
import app.payment.ExtraEntry;
import app.payment.PaymentForm;
import app.payment.Provider;
import app.payment.UserAccount;
import app.payment.model.Amount;

import app.faq.Label;
import app.faq.ChoiceList;
import app.faq.Widget;

import app.util.XmlUtil;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;

public final class WalletTransferForm extends PaymentForm {
    /**
     * This command has an empty label; onCommand recognizes the offer button by comparing the
     * source's command with this instance.
     */
    private final Command offerCommand = new Command("", Command.ITEM, 1);
    private Label currencyLabel;
    private ChoiceList currencyList;

    protected final void initTitleField() {
        form.addText("Переводы Sample Pay позволяют отправить деньги друзьям и знакомым: достаточно знать номер мобильного телефона*");
        super.initTitleField();
    }

    protected final void updateAmount() {
        Provider provider = payment.getProvider();
        sumLabel.setText("Сумма к зачислению:");
        if (!form.items.contains(sumLabel)) {
            form.append(sumLabel);
        }

        // While the provider has a pending update, the field shows the rate-check amount instead
        // of the payment's own amount, and it is made read-only below.
        Amount amount = provider.hasPendingUpdate()? provider.rateCheck : payment.amount;
        amountField.setAmount(amount);
        amountField.editable = !provider.hasPendingUpdate();
        if (!form.items.contains(amountField)) {
            form.append(amountField);
        }

        // The amount field's position is taken before the old amount label and result field are
        // removed, and addAmountFields places the extra amount rows relative to it.
        int k = form.items.indexOf(amountField);
        form.remove(amountLabel);
        form.remove(resultField);

        addAmountFields(provider, k);
        // A repeated call replaces the caption and the choice where they stand.
        int at = form.items.indexOf(currencyLabel);
        form.remove(currencyLabel);
        form.remove(currencyList);
        // When no caption was on the form yet, at is -1, and the list inserted below then also
        // receives -1 instead of at + 1.
        form.insert(currencyLabel = new Label("Перевести в валюте"), at);
        Vector choices = new Vector();
        Label selected = null;
        int index = 0;

        // One choice is built per balance entry; once the index passes the end, the list is
        // created from the collected choices, preselected on the item matching the provider's
        // default rate code (or null when none matches), and the method returns.
        while (true) {
            if (index >= UserAccount.getInstance().balanceList.size()) {
                ChoiceList choicelist;
                (choicelist = new ChoiceList("Перевести в валюте", choices, selected)).setListener(new TransferCommandListener(this));
                form.insert(currencyList = choicelist, at < 0 ? -1 : at + 1);
                return;
            }

            int currency;
            Label item;
            (item = Label.create(UserAccount.getInstance().getCurrencyCode(currency = ((Amount) UserAccount.getInstance().balanceList.elementAt(index)).currency), null)).value = new Integer(currency);
            if (currency == payment.getProvider().getDefaultRate().getCode()) {
                selected = item;
            }

            choices.addElement(item);
            ++index;
        }
    }

    protected final void initFavorite() {
        super.initFavorite();
        form.append(Label.createText(""));
        form.addText("Sample Pay направит получателю SMS-уведомление о поступлении перевода.");
        form.addText("Чтобы воспользоваться деньгами получателю достаточно войти в Sample Pay или зарегистрироваться.");
        form.append(Label.createText("* Переводы осуществляются на номера российских операторов сотовой связи. Переводы осуществляются через Демо-Кредит (ЗАО). Услуга оказывается на основании Оферты."));
        form.append(Label.createButton(offerCommand));
    }

    /**
     * An input extra gets a field built from the entry's pattern and maximum length, prefilled
     * with the entry value and stored back into entry.item; other entries use the inherited
     * handling.
     */
    protected final void addField(ExtraEntry entry) {
        if (entry.isInput()) {
            form.addText(XmlUtil.format(entry.title));
            app.faq.PaymentForm field = app.faq.PaymentForm.createFromPattern(entry.pattern, entry.maxLength, null);
            String value = entry.value;
            payment.getProvider();
            field.setText(value);
            form.append(field);
            entry.item = field;
        } else {
            super.addField(entry);
        }
    }

    public final void onCommand(Widget source, short comm) {
        if (source.getCommand() == offerCommand) {
            try {
                // A true result from platformRequest means the MIDlet must exit before the
                // document can open, so the app destroys itself; if no handler exists, only the
                // stack trace is printed.
                if (App.midlet.platformRequest("http://docs.example/ru/doc/oferta_lk.pdf")) {
                    App.midlet.notifyDestroyed();
                }
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }

        } else {
            super.onCommand(source, comm);
        }
    }

    /**
     * These static accessors let TransferCommandListener reach the protected amount field and
     * updateRate.
     */
    static app.faq.PaymentForm getAmountField(WalletTransferForm form) {
        return form.amountField;
    }

    static void refreshScreen(WalletTransferForm form) {
        form.updateRate();
    }
}
