/*
 * Tries to open an outgoing TCP socket to a host and port, retrying after connect failures, for
 * use in a ConcurrentAttempt race. When an expected first value is set, the first int read from
 * the peer must match it, or the socket is closed and the attempt ends unsuccessful without
 * further retries. abortAttempt closes whatever socket exists and marks the attempt finished, so a
 * race stops waiting on it.
 */
package com.syrorio.nodelink.attempt.socket;

import com.syrorio.nodelink.attempt.Attempt;
import com.syrorio.nodelink.attempt.ConcurrentAttempt;
import com.syrorio.nodelink.utils.DataUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ClientSocketConnectAttempt implements SocketConnectAttempt {
	String host;
	int port;
	int retries;
	long retryDelay;

	long delay;

	long connectTimeout;

	boolean expectData = false;
	int expected;

	Socket sock;
	boolean aborted = false;
	boolean finished = false;
	boolean success = false;
	public ClientSocketConnectAttempt(String host, int port, int retries, long retryDelay, long delay) {
		// Uses an 8000 ms connect timeout.
		this(host, port, retries, 8000, retryDelay, delay);
	}
	public ClientSocketConnectAttempt(String host, int port, int retries, long connectTimeout, long retryDelay, long delay) {
		this.host = host;
		this.port = port;
		this.retries = retries;
		this.retryDelay = retryDelay;
		this.delay = delay;
		this.connectTimeout = connectTimeout;
	}

	public Socket getSocket() {
		return sock;
	}

	public void abortAttempt() {
		aborted = true;
		// in this case we should also close the socket cos something bad happened
		try {
			System.out.println("[ClientConnect] Aborted - closing socket as precatution "+sock);
			sock.close();
		} catch (Throwable t) {}

		success = false;
		finished = true;
	}

	public void attemptNow() {
		// Makes retries+1 connects: with retries 10 and retryDelay 1000 that is up to 11 tries,
		// with a 1000 ms sleep after each failed connect, including the last.
		for (int i=0; i<retries+1; i++) {
			try {
				sock = new Socket();
				sock.connect(new InetSocketAddress(host, port), (int)connectTimeout);
				if (!aborted) {

					try {
						// expect data??
						if (expectData) {
							InputStream in = sock.getInputStream();
							// The check read waits at most 8000 ms, then the timeout is reset to 0
							// so later reads block without limit.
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
						try {
							sock.close();
						} catch (Exception z) {}
						// A bad or missing first value breaks out of the loop instead of retrying.
						success = false;
						break;
					}

					System.out.println("[ClientConnect] Success - got socket "+sock);
					success = true;
					break;
				}
				else {
					try {
						System.out.println("[ClientConnect] Aborted - closing socket after creation "+sock);
						sock.close();
					} catch (Throwable t) {}
				}
			} catch (IOException x) {
				try {
					Thread.sleep(retryDelay);
				} catch (Exception z) {}
			}
		}
		finished = true;
	}

	public void setExpectedFirstData(int expected) {
		expectData = true;
		this.expected = expected;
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
		return "Client connection to "+host+":"+port;
	}

    public static void main(String[] args) throws Exception {
        // Demo that races four client connects with different start delays against one server
        // socket in a single layer, then sends urgent data on the winner once a second.
        ConcurrentAttempt ca = new ConcurrentAttempt();
        ca.appendAttemptToCurrentLayer(new ClientSocketConnectAttempt("localhost", 1000, 10, 1000, 100));
        ca.appendAttemptToCurrentLayer(new ClientSocketConnectAttempt("localhost", 2000, 10, 1000, 500));
        ca.appendAttemptToCurrentLayer(new ServerSocketConnectAttempt(new ServerSocket(9999), true));
        ca.appendAttemptToCurrentLayer(new ClientSocketConnectAttempt("localhost", 8888, 10, 1000, 3000));
        ca.appendAttemptToCurrentLayer(new ClientSocketConnectAttempt("localhost", 8080, 10, 1000, 3000));
        Attempt success = ca.attemptNow();
        Socket sock = ((SocketConnectAttempt)success).getSocket();
        System.out.println(sock);

        for (int i=0; i<10; i++) {
            Thread.sleep(1000);
            sock.sendUrgentData(2);
            System.out.println("OK");
        }

    }
}
