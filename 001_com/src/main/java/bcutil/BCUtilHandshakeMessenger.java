package bcutil;

import java.io.IOException;

/**
 * Carries BCUtil handshake bytes when the two ends do not share a stream: BCUtil writes each
 * handshake step to its output buffer, then the messenger moves it across and loads the answer
 * into the input buffer.
 */
public interface BCUtilHandshakeMessenger {

	/** Client: send what BCUtil has written, and load the server's reply for BCUtil to read. */
	public void clientSendAndReceive() throws IOException;

	/** Server: wait until the client's next step is loaded for BCUtil to read. */
	public void serverReceive() throws IOException;

	/** Server: BCUtil has written its reply; send it. */
	public void serverRespond();
}
