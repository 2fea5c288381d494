/*
 * A Runnable that, when run, reads the host's passport data and read-card listener and passes the
 * data to onReadPassportSuccess only if both are non-null.
 */
package app.passport.notify;

import com.vallerex.bean.TalvaDexData;
import com.vallerex.listener.ReadCardListener;

/**
 * 护照读取成功后通知读卡监听器。
 */
public final class PassportReadNotifier implements Runnable {
    public final BleFxYlCardReader host;

    public PassportReadNotifier(BleFxYlCardReader host) {
        this.host = host;
    }

    @Override
    public void run() {
        { TalvaDexData data = host.getPassportData(); ReadCardListener listener = host.getReadCardListener(); if (data != null && listener != null) { listener.onReadPassportSuccess(data); } }
    }
}
