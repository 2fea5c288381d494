package app.bank;

import app.payment.LoadCallback;
import app.payment.Provider;
import app.payment.ProviderRegistry;
import app.payment.Requestable;

import app.util.XmlUtil;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Внутренний класс, не предназначенный для использования в других классах.
 * Используется для создания формы достуных банков.
 */
final class BankLoader
implements Requestable {

    /**
     * Built only through the package-private byte constructor used by BankCatalog.createLoader.
     */
    private BankLoader() {
    }

    public final void load(LoadCallback callback) {
        if (callback != null)
            callback.setMessage("Загрузка банков");

        /* Создаем общую форму платежа произвольного банка,
         * если такой формы еще нет. */
        ProviderRegistry pr = new ProviderRegistry();
        // The parent entry 929 is created once; each BankCatalog sets parentId 929.
        Provider it = pr.findById(929);

        if (it == null) {
            it = new Provider(929);
            it.hidden = true;
            it.title = "Погашение кредитов";
            it.sortOrder = 6;
            it.providerId = 929;
            it.reloadFields();
            ProviderRegistry.register(it);
        }

        InputStream res = null;

        try {
            // The absolute path "/banks/banks" is resolved through the app's own class.
            Class c = getClass();
            String filename = "/banks/banks";
            res = c.getResourceAsStream(filename);

            /* Читаем количество банков: */
            DataInputStream dis = new DataInputStream(res);
            // File layout: a bank count, then for each bank an int provider id and a UTF title.
            int len = dis.readInt();
            
            if (callback != null)
                callback.setTotal(len);

            for (int i=0; i<len; i++) {
                it = new BankCatalog();
                it.providerId = dis.readInt();
                it.title = dis.readUTF();
                // Banks keep the order in which they appear in the file.
                it.sortOrder = i;
                it.reloadFields();
                ProviderRegistry.register(it);

                // Progress is reported at 0, 10, 20 and so on; the last bank is not reported.
                if (i % 10 == 0 && callback != null) {
                    callback.setProgress(i);
                }
            }
        } catch (Exception e) {
            // On failure the banks read so far stay registered.
            e.printStackTrace();
        } finally {
            XmlUtil.close(res);
        }
    }

    BankLoader(byte unused) {
        this();
    }
}
