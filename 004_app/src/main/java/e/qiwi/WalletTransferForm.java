package e.qiwi;

import core.AppHolder;
import app.payment.ExtraEntry;
import core.PaymentForm;
import app.payment.Provider;
import core.SettingsStore;
import core.money.Amount;

import ui.ChoiceItem;
import ui.ChoiceList;
import ui.InputField;
import ui.Widget;

import app.util.XmlUtil;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class WalletTransferForm extends PaymentForm {
    private final Command offerCommand = new Command("", Command.ITEM, 1);

    protected final void initTitleField() {
        view.addText("Переводы Sample Pay позволяют отправить деньги друзьям и знакомым: достаточно знать номер мобильного телефона*");
        super.initTitleField();
    }

    protected final void updateAmount() {
        Provider provider = payment.getProvider();
        sumLabel.setCaption("Сумма к зачислению:");
        if (!view.items.contains(sumLabel)) {
            view.append(sumLabel);
        }

        Amount amount = provider.hasPendingUpdate()? provider.rateCheck : payment.amount;
        amountField.setAmount(amount);
        ((Widget) amountField).enabled = !provider.hasPendingUpdate();
        if (!view.items.contains(amountField)) {
            view.append(amountField);
        }

        int k = view.items.indexOf(amountField);
        view.remove(amountLabel);
        view.remove(resultField);

        addAmountFields(provider, k);
        view.append(new ChoiceItem("Перевести в валюте"));
        Vector choices = new Vector();
        ChoiceItem selected = null;
        int index = 0;

        while (true) {
            if (index >= SettingsStore.getInstance().balanceList.size()) {
                ChoiceList choicelist;
                (choicelist = new ChoiceList("Перевести в валюте", choices, selected)).setListener(new TransferCommandListener(this));
                view.append(choicelist);
                return;
            }

            int currency;
            ChoiceItem item;
            (item = ChoiceItem.create(SettingsStore.getInstance().getCurrencyCode(currency = ((Amount) SettingsStore.getInstance().balanceList.elementAt(index)).currency), (Image)null)).data = new Integer(currency);
            if (currency == payment.getProvider().getAmount().getCurrency()) {
                selected = item;
            }

            choices.addElement(item);
            ++index;
        }
    }

    protected final void initFavorite() {
        super.initFavorite();
        view.append(ChoiceItem.separator());
        view.addText("Sample Pay направит получателю SMS-уведомление о поступлении перевода.");
        view.addText("Чтобы воспользоваться деньгами получателю достаточно войти в Sample Pay или зарегистрироваться.");
        view.append(ChoiceItem.note("* Переводы осуществляются на номера российских операторов сотовой связи. Переводы осуществляются через Демо-Кредит (ЗАО). Услуга оказывается на основании Оферты."));
        view.append(ChoiceItem.link(offerCommand));
    }

    protected final void addField(ExtraEntry entry) {
        if (entry.isInput()) {
            view.addText(XmlUtil.format(entry.title));
            InputField field = InputField.create();
            String value = entry.value;
            payment.getProvider();
            field.setText(value);
            view.append(field);
            entry.input = field;
        } else {
            super.addField(entry);
        }
    }

    public final void onCommand(Widget source, short comm) {
        if (source.getCommand() == offerCommand) {
            try {
                if (((MIDlet) AppHolder.midlet).platformRequest("http://docs.example/ru/doc/oferta_lk.pdf")) {
                    ((MIDlet) AppHolder.midlet).notifyDestroyed();
                }
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }

        } else {
            super.onCommand(source, comm);
        }
    }

    static InputField getPayAccount(WalletTransferForm form) {
        return form.amountField;
    }

    static void refreshScreen(WalletTransferForm form) {
        form.updateRate();
    }
}
