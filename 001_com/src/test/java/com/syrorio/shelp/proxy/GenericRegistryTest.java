package com.syrorio.shelp.proxy;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import utils.message.Message;

public class GenericRegistryTest {

    static class Item implements RegistryItem {
        final String id, value;
        Item(String id, String value) { this.id = id; this.value = value; }
        public String getID() { return id; }
        public Message toMessage() { Message m = new Message(); m.append(id); m.append(value); return m; }
    }

    static class Registry extends GenericRegistry<Item> {
        int loadedCount;
        Registry(File f) { super("TestRegistry", f, "REGISTRY_KEY_PLACEHOLDER"); }
        public Item fromMessage(Message m) { return new Item(m.getNextString(), m.getNextString()); }
        protected void loaded(Item item) { loadedCount++; }
    }

    /** Items added are saved encrypted and come back from disk in a new registry; an add replaces by ID. */
    @Test
    public void savesAndLoadsBack() throws Exception {
        File f = new File(Files.createTempDirectory("reg").toFile(), "sub/db");
        Registry r = new Registry(f);
        r.add(new Item("1", "alpha"));
        r.add(new Item("2", "beta"));
        r.add(new Item("1", "gamma"));
        assertTrue(f.exists());
        assertFalse(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains("gamma"));

        Registry back = new Registry(f);
        back.loadAllFromDisk();
        assertEquals(2, back.loadedCount);
        assertEquals("gamma", back.get("1").value);
        assertEquals("beta", back.get("2").value);
        assertNull(back.get("3"));
    }
}
