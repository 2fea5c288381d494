/*
 * Runs a payment in two passes. While the batch's result code is -1, openPaymentList validates the
 * amount and sends a check batch holding only this payment. A successful mode-1 "pay" reply either
 * repeats openPaymentList, now down the second branch, or shows the server message as a warning.
 * The second branch fills pfp with a fresh id and sets pay_type before handing off to the parent
 * form.
 */
package app.bank;

import app.faq.Display;
import app.payment.PaymentBatch;
import app.payment.PaymentForm;
import app.payment.PaymentItem;
import app.payment.RequestBuilder;
import app.payment.ResponseListener;
import app.payment.Cancelable;

import javax.microedition.lcdui.AlertType;

public final class WalletPaymentScreen extends PaymentForm implements ResponseListener {
	private PaymentBatch selection;

	public WalletPaymentScreen() {
		this.selection = new PaymentBatch((byte) 0);
	}

	protected final void initForm(PaymentItem item) {
		super.initForm(item);
		// A new batch for every item stops an earlier result code from skipping the check.
		this.selection = new PaymentBatch((byte) 0);
	}

	protected final void initFields() {
	}

	public final void openPaymentList() {
		if (this.selection.getResultCode() == -1) {
			this.validateAmount(false);
			// The batch is emptied first so it holds exactly one payment.
			this.selection.removeAllElements();
			this.selection.addElement(this.payment);
			this.selection.payCheck(this);
		} else {
			this.payment.getExtras().find("pfp").value = PaymentItem.newId();
			this.payment.getExtras().find("pay_type").value = "4444";
			super.openPaymentList();
		}
	}

	public final boolean onSuccess(Cancelable request, String message, RequestBuilder builder, int resultCode) {
		if ("pay".equals(request.getRequestName()) && request instanceof PaymentBatch
				&& ((PaymentBatch) request).paymentMode == 1) {
			// A result code other than -1 means the check finished, so the real payment proceeds.
			if (this.selection.getResultCode() != -1) {
				this.openPaymentList();
			} else {
				Display.showAlert("Sample Pay Card", AlertType.WARNING, message, this);
			}

			return true;
		} else {
			return super.onSuccess(request, message, builder, resultCode);
		}
	}
}
