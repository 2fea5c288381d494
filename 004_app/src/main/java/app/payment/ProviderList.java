/*
 * Holds the app-wide list of provider entries, filled by load from the bundled index resource.
 * That resource holds a version, an entry count, then parent id, provider id and offset per entry;
 * IndexReader reads the names that follow. Entries start as ProviderIndexEntry objects, and
 * ProviderRegistry reads full Provider records for them on demand. applyRates attaches ratings by
 * provider id.
 */
package app.payment;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import app.airline.Airline;
import app.util.XmlUtil;

public final class ProviderList extends Vector implements Requestable {
    /**
     * load sets version and loadedVersion together, so hasUpdate is true only when version later
     * exceeds a loadedVersion that a load has set.
     */
    protected long version = 0;
    private long loadedVersion = 0;

    private static ProviderList instance = new ProviderList();

    public static ProviderList getInstance() {
        return instance;
    }

    public final void load(final LoadCallback callback) {
        boolean defaultFound = false;

        // A null callback just skips all progress reporting.
        if (callback != null)
            callback.setMessage("Загрузка провайдеров");

        InputStream is = null;
        try {
            is = getClass().getResourceAsStream("/index.dat");
            DataInputStream indexStream = new DataInputStream(is);
            final long newVersion = indexStream.readLong();

            // A newer version than the known one clears the stored settings.
            if (newVersion > version) {
                version = newVersion;
                loadedVersion = version;
                UserAccount.getInstance().getStorage().clear();
            }

            final int count = indexStream.readInt();
            int loaded = 0;

            if (callback != null)
                callback.setTotal(count);
            System.out.println("Reading providers from resources.");
            System.out.println("Providers count: " + count);

            for (int i = 0; i < count; ++i) {
                ProviderIndexEntry entry = new ProviderIndexEntry();
                ++loaded;
                entry.parentId = indexStream.readInt();
                entry.providerId = indexStream.readInt();
                entry.offset = indexStream.readInt();

                // Records whether any entry has the id Airline.defaultCode. The flag is handed to
                // Airline.populate even when reading failed part way.
                if (!defaultFound && entry.providerId == Airline.defaultCode)
                    defaultFound = true;

                addElement(entry);

                if (callback != null)
                    callback.setProgress(loaded);
            }

            IndexReader.getInstance().readNames(callback, indexStream);
        } catch (Throwable e) {
            // Any read error is only printed; entries added before the failure stay in the list.
            e.printStackTrace();
        } finally {
            XmlUtil.close(is);
        }

        Airline.populate(defaultFound);
    }

    public final void applyRates(final Hashtable rates) {
        for (int i = 0; i < size(); i++) {
            // Keys are Integer provider ids and values are Double ratings; entries with no key
            // keep their current rating.
            if (rates.containsKey(new Integer(((Entry) elementAt(i)).getProviderId())))
                ((Entry) elementAt(i)).setRating((Double) rates.get(new Integer(((Entry) elementAt(i)).getProviderId())));
        }
    }

    public final boolean hasUpdate() {
        return version > loadedVersion && loadedVersion != 0;
    }

    public final long getVersion() {
        return version;
    }

    public static void init() {
    }

    public static void shutdown() {
    }
}
