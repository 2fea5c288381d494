package com.syrorio.shelp.proxy;

import static org.junit.Assert.*;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import utils.progtools.statemonitor.CollectionsIntrospector;

public class ServerStatsTest {

    /** A technician login is counted and shown until the matching logout; a second link of the same technician counts once. */
    @Test
    public void countsTechnicianLoginAndLogout() {
        ServerStats stats = new ServerStats();
        TechUser alice = new TechUser(5, "Alice", "alice", "pw", "alice@mail.example", false, true, true);
        stats.technicianLogin(alice);
        stats.technicianLogin(alice);
        assertEquals(1, stats.getStatus(false).techniciansLoggedIn.intValue());
        assertEquals("true", stats.getTechsLoggedInResponse(false, "alice"));
        assertEquals("var techsLoggedIn = [\"alice\"];", stats.getTechsLoggedInResponse(true, null));
        assertTrue(stats.toXML(false).contains("<Technician>alice</Technician>"));

        stats.technicianLogout(alice);
        assertEquals(1, stats.getStatus(false).techniciansLoggedIn.intValue());
        stats.technicianLogout(alice);
        stats.technicianLogout(alice);
        assertEquals(0, stats.getStatus(false).techniciansLoggedIn.intValue());
        assertEquals("false", stats.getTechsLoggedInResponse(false, "alice"));
        String json = stats.toJSON("cb", true);
        assertTrue(json.startsWith("cb("));
        assertFalse("every field has a value", (json + stats.toJSON(null, false)).matches("(?s).*:\\s*,.*"));
        assertTrue(json.contains("\"remoteMachines\": 0"));
    }

    /** The server's state monitor keeps listing a collection while it lives, through garbage collections, and lets it go once dropped. */
    @Test(timeout = 60000)
    public void stateMonitorListsLiveCollectionsAfterAGarbageCollection() {
        CollectionsIntrospector monitor = new CollectionsIntrospector();
        Holder holder = new Holder();
        monitor.buildCollectionsList(holder, "Holder");
        collectGarbage();
        assertEquals(1, monitor.getAllCollections().size());
        assertEquals(2, CollectionsIntrospector.getSize(monitor.getAllCollections().get(0)));

        holder = null;
        collectGarbage();
        assertEquals(0, monitor.getAllCollections().size());
    }

    static class Holder {
        List<String> names = new ArrayList<String>(List.of("a", "b"));
    }

    /** Runs the garbage collector until an object nothing holds has been cleared. */
    private static void collectGarbage() {
        WeakReference<Object> probe = new WeakReference<Object>(new Object());
        while (probe.get() != null) System.gc();
    }
}
