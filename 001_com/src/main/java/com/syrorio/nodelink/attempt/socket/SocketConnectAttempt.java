package com.syrorio.nodelink.attempt.socket;

import java.net.Socket;

import com.syrorio.nodelink.attempt.Attempt;

/**
 * An attempt whose success is a connected socket.
 */
public interface SocketConnectAttempt extends Attempt {

	Socket getSocket();
}
