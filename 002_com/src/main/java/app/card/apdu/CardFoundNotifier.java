/*
 * Carries an APDU byte array and, when run, passes it to the host's listener through
 * onAPDUFindCardSuccess, doing nothing if no listener is set.
 */
package app.card.apdu;

import com.vallerex.listener.ReadCardListener;

/**
 * APDU 寻卡成功时通知读卡监听器。
 */
public final class CardFoundNotifier implements Runnable {
    public final byte[] apdu;
    public final MultiCardReader host;

    public CardFoundNotifier(MultiCardReader host, byte[] apdu) {
        this.host = host;
        this.apdu = apdu;
    }

    @Override
    public void run() {
        { ReadCardListener listener = host.getReadCardListener(); if (listener != null) { listener.onAPDUFindCardSuccess(apdu); } }
    }
}
