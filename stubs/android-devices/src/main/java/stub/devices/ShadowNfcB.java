/*
 * Stands in for Android's NfcB tag technology (ISO 14443-B), which Robolectric does not shadow: connect, close and
 * isConnected come from ShadowBasicTagTechnology, and transceive hands each command to the card lying in the field
 * of the tag (present), answering with the card's reply. A tag whose card has left the field (remove) throws
 * TagLostException, as the NFC service does.
 */
package stub.devices;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcB;
import android.os.Bundle;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(NfcB.class)
public class ShadowNfcB extends ShadowBasicTagTechnology {
    /** A type B card: answers one command. */
    public interface Card {
        byte[] transceive(byte[] command) throws IOException;
    }

    private static final Map<Tag, Card> FIELD = new ConcurrentHashMap<>();

    @RealObject
    private NfcB realNfcB;

    /** The tag the phone sees when [card], with this UID, enters the field (technology NfcB, id 2). */
    public static Tag present(byte[] uid, Card card) {
        Tag tag = Tag.createMockTag(uid, new int[] {2}, new Bundle[] {new Bundle()}, 0L);
        FIELD.put(tag, card);
        return tag;
    }

    /** The card of [tag] leaves the field. */
    public static void remove(Tag tag) {
        FIELD.remove(tag);
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (!isConnected()) {
            throw new IllegalStateException("Call connect() first!");
        }
        Card card = FIELD.get(realNfcB.getTag());
        if (card == null) {
            throw new TagLostException("Tag was lost.");
        }
        return card.transceive(data);
    }
}
