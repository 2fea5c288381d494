package app.faq;

import app.payment.Provider;
import app.payment.ProviderRegistry;

final class FetchTask implements Runnable {
    private final FetchListener owner;

    FetchTask(FetchListener owner) {
        this.owner = owner;
    }

    public final void run() {
        // A missing provider clears the icon, and the form is refreshed either way, unless the number
        // is no longer complete (its icon was cleared meanwhile).
        int providerId = owner.worker.getRequestId();
        Provider provider = new ProviderRegistry().findById(providerId);
        if (!FetchListener.getForm(owner).isComplete()) {
            return;
        }
        FetchListener.getForm(owner).icon = provider == null ? null : provider.getIcon();
        FetchListener.getForm(owner).refresh();
    }
}
