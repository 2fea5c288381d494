/*
 * Looks providers up in the shared ProviderList and turns index entries into full Provider objects
 * by reading each one's record from the bundled provider data resource at its offset. findById
 * returns one provider and findChildren returns all providers under a parent. Both read fresh
 * objects for index entries on every call and do not store them back into the list.
 */
package app.payment;

import java.io.DataInputStream;
import java.util.Vector;

import faq.SearchEngine;
import common.CountingInputStream;
import app.util.XmlUtil;

/*******************************************************************************
 * Offers access to the providers data.
 *******************************************************************************/
public final class ProviderRegistry {
    /**
     * A registered Provider sits in the list as it is, so lookups return that very object without
     * reading resources.
     */
    public static void register(final Provider provider) {
        ProviderList.getInstance().addElement(provider);
    }

    /**
     * Blank provider with id 0; getDisplayName treats it as having no parent.
     */
    public static final Provider NULL_PROVIDER = new Provider();

    public final Provider findById(final int id) {
        // Id -1 returns null without scanning; otherwise the first entry with a matching id is
        // used.
        if (id == -1)
            return null;
        Entry p;
        for (int i = 0; i < ProviderList.getInstance().size(); i++) {
            p = (Entry) ProviderList.getInstance().elementAt(i);

            // A null list element is replaced by a blank provider with id 0, so a lookup for id 0
            // returns that blank object.
            if (p == null) {
                p = new Provider();
                p.getProviderId();
                System.out.println("p null");
            }

            if (p.getProviderId() == id) {
                if (p instanceof Provider)
                    return (Provider) p;
                else if (p instanceof ProviderIndexEntry) {
                    // Wraps the single entry in a list to reuse loadProviders; an empty result
                    // after a read failure gives null.
                    ProviderList providerList = new ProviderList();
                    providerList.addElement(p);

                    final Vector v = loadProviders(providerList);
                    return v.size() > 0 ? (Provider) v.elementAt(0) : null;
                }
            }
        }
        System.out.println("p is null");
        return null;
    }

    private Vector loadProviders(ProviderList providerList) {
        Runtime.getRuntime().gc();

        final Vector v = new Vector();
        CountingInputStream cis = null;
        DataInputStream dis = null;

        try {
            for (int i = 0; i < providerList.size(); ++i) {
                Object o = providerList.elementAt(i);

                if (o instanceof Provider)
                    v.addElement(o);
                else if (o instanceof ProviderIndexEntry) {
                    // The stream is opened only once an index entry needs reading, and its leading
                    // int is skipped before any record.
                    if (cis == null) {
                        cis = new CountingInputStream(getClass().getResourceAsStream("/prv.dat"));
                        dis = new DataInputStream(cis);
                        dis.readInt();
                    }

                    // Skips forward from the counter's current position to the record's offset,
                    // for example 116 bytes from position 4 to offset 120. Since skipping only
                    // goes forward, entries must come in ascending offset order.
                    dis.skipBytes(((ProviderIndexEntry) o).offset -
                                 cis.getPosition());

                    Provider p = new Provider();
                    p.readFrom(dis);
                    // Ids and rating come from the index entry, not from the record.
                    p.providerId = ((ProviderIndexEntry) o).providerId;
                    p.parentId = ((ProviderIndexEntry) o).parentId;
                    p.rating = ((ProviderIndexEntry) o).rating;
                    v.addElement(p);
                }
            }
        } catch (Throwable th) {
            System.out.println("readResources fail");
            th.printStackTrace();
        } finally {
            XmlUtil.close(cis);
        }

        return v;
    }

    public final Vector findChildren(final Provider parent) {
        final int id = parent.getProviderId();
        final Vector v = new Vector();
        final ProviderList toLoad = new ProviderList();

        for (int i = 0; i < ProviderList.getInstance().size(); ++i) {
            final Object o = ProviderList.getInstance().elementAt(i);

            // Already loaded children are returned as they are, and matching index entries are
            // collected so all of them are read in one pass.
            if (o instanceof Provider &&
                ((Provider) o).getParentId() == id)
                v.addElement(o);
            else if (o instanceof ProviderIndexEntry &&
                     ((ProviderIndexEntry) o).getParentId() == id)
                toLoad.addElement(o);
        }

        new Vector();
        final Vector loaded = loadProviders(toLoad);

        // Freshly read children come after the already loaded ones, so the result need not follow
        // list order.
        for (int i = 0; i < loaded.size(); ++i) {
            loaded.elementAt(i);
            v.addElement(loaded.elementAt(i));
        }

        XmlUtil.release(v);
        Runtime.getRuntime().gc();
        return v;
    }

    /**
     * Creates a new provider search.
     */
    public static SearchEngine newSearch() {
        return new ProviderSearch();
    }
}
