package com.syrorio.shelp.proxy;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class ProxyServerLicenceTest {

    /** With no licence installed the server runs unlicensed, and its concurrency checks refuse every session. */
    @Test
    public void unlicensedServerRefusesSessions() throws Exception {
        assertFalse(new File(LicenseConfig.SH_LICENSE_FILE).exists());
        LicenseConfig.readAllLicenses();
        ProxyServer server = new ProxyServer(System.currentTimeMillis());
        assertEquals(0, server.LICENSE_MODE);

        TechUser tech = new TechUser(5, "Alice", "alice", "pw", "alice@mail.example", false, true, true);
        String[] note = new String[1];
        assertFalse(server.testIncrementShConcurrency(tech, null, note));
        assertEquals("No valid license installed", note[0]);
        assertFalse(server.testIncrementSgConcurrency(tech, null, note));
        assertEquals("No valid license installed", note[0]);
    }
}
