package com.syrorio.shelp.proxy;

import static org.junit.Assert.*;

import org.junit.Test;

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
}
