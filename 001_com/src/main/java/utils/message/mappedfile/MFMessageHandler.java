package utils.message.mappedfile;

import java.io.IOException;
import java.io.InputStream;

import utils.message.MessageUtils;
import utils.stream.MappedChannel;

/**
 * Reads Messages from a MappedChannel on its own thread, passing each to the handler, and tells
 * the handler once the channel has closed or timed out.
 */
public class MFMessageHandler extends Thread {

    final MappedChannel channel;
    final MessageHandler handler;

    public MFMessageHandler(MappedChannel channel, MessageHandler handler) {
        super("MFMessageHandler");
        this.channel = channel;
        this.handler = handler;
        setDaemon(true);
        start();
    }

    public void run() {
        try {
            InputStream in = channel.getInputStream();
            while (true) {
                handler.handleMessage(MessageUtils.readMessage(in));
            }
        } catch (IOException x) {
        } finally {
            channel.close();
            handler.closed();
        }
    }
}
