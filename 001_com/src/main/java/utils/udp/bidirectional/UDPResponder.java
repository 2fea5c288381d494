package utils.udp.bidirectional;

import java.io.IOException;

/**
 * uid is the sender identity the reader supplies; the server casts it to a socket address, while
 * the client ignores it and uses its single target.
 */
public interface UDPResponder
{
  public void send(byte[] dat, Object uid)
    throws IOException;

  public void send(byte[] dat, int off, int len, Object uid)
    throws IOException;

  /**
   * Sends the data in raw form, without the wrapping applied by send.
   */
  public void sendUnwrapped(byte[] dat, int off, int len, Object uid)
    throws IOException;

  public String getHostFor(Object uid);

  public int getPortFor(Object uid);
  
  /** For debug info */
  public String getSocketInfo();
}
