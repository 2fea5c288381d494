/*
 * Extends the inherited parameter filling by appending fixed extras: account_type 1, pay_type 3005
 * and oper_type 1, plus a fourth extra carrying PaymentItem.defaultValue().
 */
package e.payparams;

import app.payment.ExtraEntry;
import app.payment.PaymentForm;
import app.payment.PaymentItem;

public final class PayParams extends PaymentForm {
    protected final void fillParams(PaymentItem item) {
        super.fillParams(item);
        item.getExtras().addElement(ExtraEntry.create("account_type", "1"));
        item.getExtras().addElement(ExtraEntry.create("pay_type", "3005"));
        item.getExtras().addElement(ExtraEntry.create("oper_type", "1"));
        item.getExtras().addElement(ExtraEntry.create("", PaymentItem.defaultValue()));
    }
}
