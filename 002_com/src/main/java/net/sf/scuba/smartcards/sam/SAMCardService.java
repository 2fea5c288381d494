/*
 * Adapts the CardService interface to a SendAPDUCallback. Each CommandAPDU is sent as raw bytes
 * through the callback, and the reply is checked and wrapped as a ResponseAPDU. Listeners are then
 * notified with a running count. Being open means only that a callback is present, and isOpen also
 * writes the inherited state field, so every check refreshes it.
 */
package net.sf.scuba.smartcards.sam;

import android.os.SystemClock;
import android.util.Log;

import com.vallerex.talvadex.interfaces.SendAPDUCallback;

import net.sf.scuba.smartcards.APDUEvent;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

/**
 * Card service that sends APDUs through a {@link SendAPDUCallback}.
 */
public class SAMCardService extends CardService {

  private SendAPDUCallback mSendAPDUCallback;
  /**
   * Counts successful exchanges; it is pre-incremented before each event, so the first event
   * carries 1.
   */
  private int apduCount = 0;

  /**
   * Leaves the callback null, so an instance built this way always reports closed.
   */
  @SuppressWarnings("unused")
  private SAMCardService() {

  }

  public SAMCardService(SendAPDUCallback sendAPDUCallback) {
    mSendAPDUCallback = sendAPDUCallback;
  }

  @Override
  public void open() throws CardServiceException {
    // No connection is made here; open fails only when there is no callback.
    if (!isOpen()) {
      throw new CardServiceException("Failed to connect");
    }
  }

  @Override
  public boolean isOpen() {
    if (mSendAPDUCallback != null) {
      state = 1;
      return true;
    } else {
      state = 0;
      return false;
    }
  }

  @Override
  public ResponseAPDU transmit(CommandAPDU ourCommandAPDU)
      throws CardServiceException {
    long start = SystemClock.elapsedRealtime();
    try {
      byte[] rapdu;
      if (!isOpen()) {
        throw new CardServiceException("Not connected");
      }

      // Passes a fixed 1000L as the second argument on every call.
      rapdu = mSendAPDUCallback.sendAPDUWithReturn(ourCommandAPDU.getBytes(),
          1000L);
      if (rapdu == null) {
        throw new CardServiceException("Failed transceive");
      }
      { // DEBUG
        // Timing is logged only for calls that returned a non-null reply.
        long transmitTime = SystemClock.elapsedRealtime() - start;
        Log.i("PASSPORT", "SAMMulti transmit耗时: " + transmitTime + "ms");
      }
      // A valid reply needs at least the two status bytes, so shorter arrays are rejected before a
      // ResponseAPDU is built.
      if (rapdu == null || rapdu.length < 2) {
        throw new CardServiceException("Failed response");
      }

      ResponseAPDU ourResponseAPDU = new ResponseAPDU(rapdu);

      notifyExchangedAPDU(new APDUEvent(this, "ISODep", ++apduCount,
          ourCommandAPDU, ourResponseAPDU));
      return ourResponseAPDU;
    } catch (CardServiceException cse) {
      throw cse;
    } catch (Exception e) {
      throw new CardServiceException("Could not tranceive APDU", e);
    }
  }

  @Override
  public boolean isExtendedAPDULengthSupported() {
    return true;
  }

  @Override
  public byte[] getATR() {
    return null;
  }

  @Override
  public void close() {
    // Only the state field changes; the callback is kept, so the next isOpen call sets state back
    // to 1.
    state = 0;
  }

  @Override
  public boolean isConnectionLost(Exception e) {
    // Always false, so callers never treat an exception as a lost connection.
    return false;
  }

}
