package utils.message.mappedfile;

import utils.message.Message;

/** Receives the messages that arrive over a MappedChannel, then hears when it closes. */
public interface MessageHandler {

    void handleMessage(Message m);

    void closed();
}
