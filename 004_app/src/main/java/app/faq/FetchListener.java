/*
 * On event 0, a complete number restarts the background worker with the form's digits so that
 * FetchTask can look up its provider icon; an incomplete number clears the icon. The form is
 * marked dirty either way.
 */
package app.faq;

import app.payment.BackgroundWorker;

/**
 * Looks up the provider of a completely entered number in the background.
 */
final class FetchListener implements CommandListener {
    private final PaymentForm form;
    BackgroundWorker worker;

    FetchListener(PaymentForm form) {
        this.form = form;
        worker = new BackgroundWorker(new FetchTask(this));
    }

    public final void onCommand(Widget screen, short event) {
        if (event == 0) {
            if(form.isComplete()) {
                worker.reset();
                worker.request(form.getDigits());
                worker.start();
            } else {
            	form.icon = null;
            }

            form.dirty = true;
        }
    }

    static PaymentForm getForm(FetchListener listener) {
        return listener.form;
    }
}
