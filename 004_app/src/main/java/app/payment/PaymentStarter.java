package app.payment;

import app.faq.Action;
import app.faq.CommandListener;
import app.faq.Display;
import app.faq.Label;
import app.faq.Widget;

/**
 * The confirmation screen shown before a payment is sent: provider, account, the sum credited
 * and the sum taken with commission. The payment form adds the confirming command and listens.
 */
public final class PaymentStarter {
    private final PaymentItem item;
    private final Display form = new Display(516, "Подтверждение");
    private boolean favorite;

    private PaymentStarter(PaymentItem item) {
        this.item = item;
    }

    public static PaymentStarter create(PaymentItem item) {
        return new PaymentStarter(item);
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public Display getForm() {
        return form;
    }

    public void start() {
        form.append(Label.createText(item.getTitle()));
        form.append(Label.createText("Счет: " + item.getAccount()));
        form.append(Label.createText("К зачислению: " + item.amount));
        form.append(Label.createText("К списанию: " + (item.total == null ? item.amount : item.total)));
        if (favorite) {
            form.append(Label.createText("Платеж будет сохранен в избранном"));
        }
        // Its own back button: the form's listener takes the screen's commands.
        Label back = Label.createButton(Action.BACK);
        back.setListener(new CommandListener() {
            public void onCommand(Widget source, short event) {
                Display.close(form);
            }
        });
        form.append(back);
        Display.show(form);
    }
}
