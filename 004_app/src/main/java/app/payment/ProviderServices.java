/*
 * Loads a table of per-service rates for one mobile operator from a gzip-compressed resource and
 * passes it to ProviderList.applyRates. The four factories each fix a resource path and an
 * operator code. load first waits for the user account to leave state -2, then does nothing unless
 * the account matches that operator code. The resource holds an int count, followed by count pairs
 * of an int id and a long carrying the bits of a double.
 */
package app.payment;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import app.gzip.GZIPInputStream;
import app.util.XmlUtil;

public final class ProviderServices implements Requestable {
    private String resourcePath;
    private int operatorCode;

    public static ProviderServices beeline() {
        return new ProviderServices("/services/beeline.gz", 1004);
    }

    public static ProviderServices mts() {
        return new ProviderServices("/services/mts.gz", 1800);
    }

    public static ProviderServices megafon() {
        return new ProviderServices("/services/megafon.gz", 1801);
    }

    public static ProviderServices tele2() {
        return new ProviderServices("/services/tele2.gz", 24366);
    }

    private ProviderServices(String path, int operatorCode) {
        this.resourcePath = path;
        this.operatorCode = operatorCode;
    }

    public final void load(LoadCallback callback) {
        // Blocks the calling thread, polling once a second, for as long as the account state stays
        // -2; an interrupt is printed and the polling goes on.
        while (UserAccount.getInstance().getState() == -2) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        System.out.println("load services");

        System.out.println("BEELINE " + UserAccount.getInstance().isBeeline());
        // Only the check whose code equals operatorCode can return; the other three always pass
        // through.
        if (!UserAccount.getInstance().isBeeline() && this.operatorCode == 1004) return;

        System.out.println("MTS " + UserAccount.getInstance().isMts());
        if (!UserAccount.getInstance().isMts() && this.operatorCode == 1800) return;

        System.out.println("MEGAFON " + UserAccount.getInstance().isMegafon());
        if (!UserAccount.getInstance().isMegafon() && this.operatorCode == 1801) return;

        System.out.println("TELE2 " + UserAccount.getInstance().isTele2());
        if (!UserAccount.getInstance().isTele2() && this.operatorCode == 24366) return;

        if (callback != null) {
            callback.setMessage("Загрузка способов оплаты");
        }
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try {
            inputStream = getClass().getResourceAsStream(this.resourcePath);
            GZIPInputStream gzip = new GZIPInputStream(inputStream, (byte) 0);
            dataInputStream = new DataInputStream(gzip);
            int count = dataInputStream.readInt();
            if (callback != null) {
                callback.setTotal(count);
            }
            Hashtable rates = new Hashtable();
            for (int i = 0; i < count; ++i) {
                // Progress is reported every ten entries: for a count of 25 the callback gets 0,
                // 10 and 20, but never 25.
                if (i % 10 == 0 && callback != null) {
                    callback.setProgress(i);
                }
                int id = dataInputStream.readInt();
                Double rate = new Double(Double.longBitsToDouble(dataInputStream.readLong()));
                rates.put(new Integer(id), rate);
            }
            // Rates reach ProviderList only after every entry was read; an exception partway
            // through is printed by the catch, and no rates are applied.
            ProviderList.getInstance().applyRates(rates);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            XmlUtil.close(inputStream);
        }
    }
}
