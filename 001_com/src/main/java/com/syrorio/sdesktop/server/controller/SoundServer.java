package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.ProxiedSoundInterface;
import com.syrorio.sdesktop.interfaces.ProxiedSoundListener;
import com.syrorio.sdesktop.util.sound.DefaultSoundCapturer;

import java.io.IOException;
import java.util.ArrayList;

import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;

/**
 * Sound channel (the technician's SoundController): sound bytes (655361) go both ways between the
 * channel and this machine's capturer, when audio is enabled.
 */
class SoundServer extends ChannelServer implements ProxiedSoundInterface {
	ArrayList<ProxiedSoundListener> listeners = new ArrayList<ProxiedSoundListener>();

	SoundServer(SDesktopServerInstance instance, MessageReader min, MessageWriter mout) {
		super("SoundServer", instance, min, mout);
		if (CentralDebugging.ENABLE_AUDIO) new DefaultSoundCapturer(this);
	}

	void handleMessage(Message m) throws IOException {
		if (m.getType() == 655361 && CentralDebugging.ENABLE_AUDIO) {
			byte[] dat = (byte[]) m.get(0);
			synchronized (listeners) {
				for (int i = 0; i < listeners.size(); i++) {
					listeners.get(i).soundBytes(dat);
				}
			}
		}
	}

	public void addSoundListener(ProxiedSoundListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void sendSoundBytes(byte[] dat) {
		sendSoundBytes(dat, 0, dat.length);
	}

	public void sendSoundBytes(byte[] dat, int offset, int length) {
		if (!CentralDebugging.ENABLE_AUDIO) return;
		Message m = new Message(655361);
		m.append(dat, offset, length);
		try {
			mout.write(m);
		} catch (IOException x) {
			System.out.println("[SoundServer] Unable to send sound data: " + x);
		}
	}
}
