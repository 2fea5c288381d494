/*
 * Runs on demand to hand the host's passport data to its read-card listener. Both fields are read
 * at run time, and nothing happens if either is null.
 */
package app.passport.callback;

import com.vallerex.bean.TalvaDexData;
import com.vallerex.listener.ReadCardListener;

/**
 * 护照读取成功后通知读卡监听器。
 */
public final class PassportReadCallback implements Runnable {
    public final BleZgPassportReader host;

    public PassportReadCallback(BleZgPassportReader host) {
        this.host = host;
    }

    @Override
    public void run() {
        {
            TalvaDexData data = host.getPassportData();
            ReadCardListener listener = host.getReadCardListener();
            if (data != null && listener != null) listener.onReadPassportSuccess(data);
        }
    }
}
