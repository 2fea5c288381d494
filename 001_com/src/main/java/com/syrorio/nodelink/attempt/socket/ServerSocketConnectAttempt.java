/*
 * Waits for one incoming connection on a given server socket as a raceable attempt, optionally
 * checking that the peer's first int matches an expected value. Any failure, including a mismatch
 * or an interrupted accept, ends with finished set and success false. When built with andShutdown,
 * the server socket is closed after the accept attempt and also on abort.
 */
package com.syrorio.nodelink.attempt.socket;

import com.syrorio.nodelink.utils.DataUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class ServerSocketConnectAttempt implements SocketConnectAttempt {
	ServerSocket ssock;
	boolean shutdown;
	long delay;

	boolean expectData = false;
	int expected;

	Socket sock;
	boolean aborted = false;
	boolean finished = false;
	boolean success = false;

	public ServerSocketConnectAttempt(ServerSocket ssock, boolean andShutdown) {
		this(ssock, andShutdown, 0);
	}

	public ServerSocketConnectAttempt(ServerSocket ssock, boolean andShutdown, long delay) {
		this.ssock = ssock;
		this.delay = delay;
		this.shutdown = andShutdown;
	}

	public void setExpectedFirstData(int expected) {
		expectData = true;
		this.expected = expected;
	}

	public Socket getSocket() {
		return sock;
	}

	public void abortAttempt() {
		aborted = true;
		// in this case we should also close the socket cos something bad happened
		try {
			System.out.println("[ServerConnect] Aborted - closing socket as precaution "+sock);
			sock.close();
		} catch (Throwable t) {}

		success = false;
		finished = true;

        // Closing the server socket also makes a blocked accept() throw, which attemptNow catches,
        // so an abort releases the thread waiting in it.
        if (shutdown) {
            try {
                System.out.println("[ServerConnect] Closing server socket as instructed "+ssock);
                ssock.close();
            } catch (Throwable z) {}
        }
	}

	public void attemptNow() {
		try {
			// Blocks until a client connects or the server socket is closed.
			sock = ssock.accept();
			if (aborted) {
				try {
					System.out.println("[ServerConnect] Aborted - closing socket after creation "+sock);
					sock.close();
				} catch (Throwable t) {}
			}
			else {
				try {
					// expect data??
					if (expectData) {
						InputStream in = sock.getInputStream();
						// The check read waits at most 8000 ms before the timeout is cleared
						// again.
						sock.setSoTimeout(8000);
						int first = DataUtils.readInt(in);
						if (first!=expected) {
							try {
								sock.close();
							} catch (Exception z) {}
							throw new IOException("Expected data not received data");
						}
						sock.setSoTimeout(0);
					}
				} catch (Exception x) {
					success = false;
					try {
						sock.close();
					} catch (Exception z) {}
					// Rethrown to the outer catch so the success path is skipped.
					throw new IOException("Connection cancelled or invalid");
				}

				success = true;
				System.out.println("[ServerConnect] Success - got socket "+sock);
			}
		} catch (IOException x) {}

		finished = true;

        if (shutdown) {
            try {
                System.out.println("[ServerConnect] Closing server socket as instructed "+ssock);
                ssock.close();
            } catch (Throwable z) {}
        }
	}

	public long getDelay() {
		return delay;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean wasSuccessful() {
		return success;
	}

	public String toString() {
		return "Server connection on "+ssock;
	}
}
