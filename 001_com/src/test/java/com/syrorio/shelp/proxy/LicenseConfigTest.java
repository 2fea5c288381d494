package com.syrorio.shelp.proxy;

import static org.junit.Assert.*;

import com.syrorio.shelp.licence.License;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Test;

import utils.message.Message;

public class LicenseConfigTest {

    /** With no licence file the server is unlicensed: nothing valid, no sessions, no features. */
    @Test
    public void noLicenceFileMeansUnlicensed() {
        assertFalse(new File(LicenseConfig.SH_LICENSE_FILE).exists());
        LicenseConfig.readAllLicenses();
        LicenseConfig c = LicenseConfig.get();
        assertFalse(c.isShLicenseValid());
        assertFalse(c.isSgLicenseValid());
        assertEquals(0, c.getMaxSHSessions());
        assertEquals(0, c.getMaxSGSessions());
        assertTrue(c.isUnlicensedTrial());
        assertFalse(c.isLicensed() || c.isLicensedTrial() || c.allowsManagement() || c.allowsRebranding());
        assertNull(c.getRecoveryHash());
        c.setShLicenseValid(true);
        assertFalse("no licence can be made valid by a setting", c.isShLicenseValid());

        Message m = new Message(1);
        c.saveToMessage(m);
        ArrayList<Properties> list = new ArrayList<Properties>();
        LicenseConfig.fromMessage(m, list);
        assertEquals(0, list.size());
    }

    /** A licence text that does not decrypt with the product key is refused. */
    @Test(expected = IOException.class)
    public void forgedLicenceIsRefused() throws IOException {
        License.read("::SIMPLEHELP_LICENSE_BEGIN::011CEC5E0123456789ABCDEF0123456789ABCDEF::SIMPLEHELP_LICENSE_END::");
    }
}
