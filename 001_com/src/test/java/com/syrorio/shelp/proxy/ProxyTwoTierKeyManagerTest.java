package com.syrorio.shelp.proxy;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import utils.message.Message;

public class ProxyTwoTierKeyManagerTest {

    /** A key generated for a technician validates for that technician, after a reload too; other keys, other technicians and removed keys do not. */
    @Test
    public void generatedKeyValidatesAndOthersDoNot() throws Exception {
        File f = new File(Files.createTempDirectory("twotier").toFile(), "keys");
        TechUser alice = new TechUser(5, "Alice", "alice", "pw", "alice@mail.example", false, true, true);
        TechUser bob = new TechUser(6, "Bob", "bob", "pw", "bob@mail.example", false, true, true);
        ProxyTwoTierKeyManager keys = new ProxyTwoTierKeyManager(f);
        String key = keys.generateNewKey(alice, "laptop");

        ProxyTwoTierKeyManager reloaded = new ProxyTwoTierKeyManager(f);
        reloaded.loadAllFromDisk();
        assertTrue(reloaded.isValidKey(alice, key));
        assertFalse(reloaded.isValidKey(bob, key));
        assertFalse(reloaded.isValidKey(alice, key.substring(1) + "0"));
        assertFalse(reloaded.isValidKey(alice, null));
        assertFalse(reloaded.isValidKey(alice, ""));

        Message m = new Message(1);
        reloaded.summaryToMessage(m);
        assertEquals(1, m.getNextInt());
        assertEquals(5, m.getNextInt());
        assertEquals("alice", m.getNextString());
        assertEquals("laptop", m.getNextString());

        reloaded.remove(5, "laptop");
        assertFalse(reloaded.isValidKey(alice, key));
    }
}
