/*
 * Searches providers by title. search first drops earlier results whose titles no longer contain
 * the normalized term, then scans every provider name from ProviderNameEnumeration and adds
 * matches. Finally a numeric term is also tried as a provider id. The update callback fires after
 * each change to the results and the optional done callback at the end. Clearing searching through
 * stop ends the name scan early.
 */
package app.payment;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import faq.SearchEngine;
import app.util.XmlUtil;

/*******************************************************************************
 * Searches providers.
 *******************************************************************************/
final class ProviderSearch implements SearchEngine {
    public final Vector results = new Vector();
    /**
     * Volatile because stop is called from a different thread than the one running search.
     */
    volatile boolean searching = false;
    private Runnable updateCallback;
    private Runnable doneCallback;

    ProviderSearch() {
    }

    public final Vector getResults() {
        return results;
    }

    public final void stop() {
        searching = false;
    }

    public final boolean isSearching() {
        return searching;
    }
    
    /**
     * Synchronized, so searches on one object run one after another; stop lets a running search
     * finish early so the next can start.
     */
    public final synchronized void search(final String term, final Vector results) {
        // Terms shorter than three characters clear the results and return without calling any
        // callback.
        if (term.length() < 3) {
            results.removeAllElements();
            return;
        }

        searching = true;

        final String normalizedTerm = XmlUtil.normalize(term);
        int i = 0;

        // Earlier results are filtered in place, so refining "mos" to "mosc" keeps only titles
        // still containing the longer term.
        while (i < results.size()) {
            final String title = XmlUtil.normalize(((Provider) results.elementAt(i)).title);

            if (title.indexOf(normalizedTerm) == -1)
                results.removeElementAt(i);
            else
                ++i;
        }

        // The update callback is called without a null check, so it must be set before searching.
        updateCallback.run();

        ProviderNameEnumeration it = new ProviderNameEnumeration();
        while (it.hasMoreElements() && searching) {
            final String title = (String) it.nextElement();

            if (title != null &&
                XmlUtil.normalize(title).indexOf(normalizedTerm) != -1) {
                // The enumeration's last index is the position in ProviderList, and an index entry
                // there is read into a full provider.
                Object entry = ProviderList.getInstance().elementAt(it.getLastIndex());

                if (entry instanceof ProviderIndexEntry) {
                    ProviderRegistry providerManager = new ProviderRegistry();
                    entry = providerManager.findById(((ProviderIndexEntry)entry).providerId);
                }

                if (!results.contains(entry)) {
                    results.addElement(entry);
                    updateCallback.run();
                }
            }
        }
        it.close();

        if (searching) {
            try {
                // A numeric term such as "42" also adds provider 42 when its title lacks "42";
                // otherwise the name scan has already found it. Non-numeric terms skip this step.
                final int providerId = Integer.parseInt(normalizedTerm);
                final Provider provider = (new ProviderRegistry()).findById(providerId);

                if (provider != null && XmlUtil.normalize(provider.title).indexOf(normalizedTerm) == -1) {
                    results.addElement(provider);
                    updateCallback.run();
                }
            } catch (NumberFormatException ex) { }
        }

        searching = false;

        if (doneCallback != null)
            doneCallback.run();
    }

    public final void searchAsync(final String term) {
        new Thread(new SearchTask(this, term)).start();
    }

    public final Image getImage(final Object o) {
        Image icn = Icons.defaultIcon;

        // The shown icon is the provider's own, as chosen by Provider.getIcon.
        return ((Provider) o).getIcon();
    }

    public final void setUpdateCallback(final Runnable callback) {
        updateCallback = callback;
    }

    public final void setDoneCallback(final Runnable callback) {
        doneCallback = callback;
    }
}
