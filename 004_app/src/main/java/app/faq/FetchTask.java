package app.faq;

import app.payment.Provider;
import app.payment.ProviderRegistry;

final class FetchTask implements Runnable {
    private final FetchListener owner;

    FetchTask(FetchListener owner) {
        this.owner = owner;
    }

    public final void run() {
        // A missing provider clears the icon, and the form is refreshed either way.
        int providerId = owner.worker.getRequestId();
        Provider provider = new ProviderRegistry().findById(providerId);
        FetchListener.getForm(owner).icon = provider == null ? null : provider.getIcon();
        FetchListener.getForm(owner).refresh();
    }
}
