package com.syrorio.nodelink.tcp;

import java.net.Socket;

/**
 * Takes the sockets on a NodeLink TCP port that are not NodeLink (initialData is what was read from them
 * already); answers whether it took the socket.
 */
public interface TcpSocketHandler {

	boolean incomingSocket(byte[] initialData, Socket socket) throws Exception;
}
