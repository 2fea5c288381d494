package e.payparams;

import app.payment.ExtraEntry;
import core.PaymentForm;
import app.payment.PaymentItem;

public final class PayParams extends PaymentForm {
    protected final void fillParams(PaymentItem item) {
        super.fillParams(item);
        item.getFields().addElement(ExtraEntry.create("account_type", "1"));
        item.getFields().addElement(ExtraEntry.create("pay_type", "3005"));
        item.getFields().addElement(ExtraEntry.create("oper_type", "1"));
        item.getFields().addElement(ExtraEntry.create("", PaymentItem.defaultValue()));
    }
}
