package utils.message;

import java.util.LinkedHashMap;
import java.util.Map;

/** String keys to Messages; as a Message it is the key and value of each entry in turn. */
public class MessageMap {

    final LinkedHashMap<String, Message> map = new LinkedHashMap<String, Message>();

    public void put(String key, Message m) {
        map.put(key, m);
    }

    /** The message stored under key, read index reset to the start; null if there is none. */
    public Message get(String key) {
        Message m = map.get(key);
        if (m != null) {
            m.resetIndex();
        }
        return m;
    }

    public Message toMessage() {
        Message m = new Message();
        for (Map.Entry<String, Message> e : map.entrySet()) {
            m.append(e.getKey());
            m.append(e.getValue());
        }
        return m;
    }

    public static MessageMap fromMessage(Message m) {
        MessageMap map = new MessageMap();
        for (int i = 0; i + 1 < m.length(); i += 2) {
            map.put(m.getAsString(i), m.getAsMessage(i + 1));
        }
        return map;
    }
}
