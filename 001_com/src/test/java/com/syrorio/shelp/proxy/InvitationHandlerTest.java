package com.syrorio.shelp.proxy;

import static org.junit.Assert.*;

import com.syrorio.shelp.common.Invitation;
import com.syrorio.shelp.util.security.SecurityUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class InvitationHandlerTest {

    /** A technician's invitation is stored under a new code; a customer's connection uses up its one session; unknown codes are refused. */
    @Test
    public void invitationIsUsedUpAndUnknownCodesRefused() throws Exception {
        File f = new File(Files.createTempDirectory("inv").toFile(), "invitationdb");
        TechUser alice = new TechUser(5, "Alice", "alice", "pw", "alice@mail.example", false, true, true);
        TechUser bob = new TechUser(6, "Bob", "bob", "pw", "bob@mail.example", false, true, true);
        Invitation request = new Invitation();
        request.setSessionLimit(1);
        Invitation inv = new InvitationHandler(f).processInvitationRequest(request, alice, null);
        assertEquals(6, inv.invitationID.length());

        InvitationHandler reloaded = new InvitationHandler(f);
        assertEquals(1, reloaded.getAllVisibleInvitations(alice, null).size());
        assertEquals(0, reloaded.getAllVisibleInvitations(bob, null).size());
        assertFalse(InvitationHandler.canTechnicianEditInvitation(inv, bob));

        reloaded.getInvitation(inv.getInvitationIDAsCode().toLowerCase(), true);
        try {
            reloaded.getInvitation(inv.invitationID, true);
            fail("a used-up invitation must be refused");
        } catch (InvitationHandler.ExpiredInvitationException expected) {
        }
        try {
            reloaded.getInvitation("ZZZZZZZ", true);
            fail("an unknown code must be refused");
        } catch (NoSuchInvitationException expected) {
        }
    }

    /** A code whose first random bytes give too many ambiguous characters reads more bytes; each code has six unambiguous ones. */
    @Test
    public void codesNeedingMoreRandomBytesAreStillMade() {
        for (int i = 0; i < 20000; i++)
            assertTrue(SecurityUtil.generateNonAmbiguousCode(6).matches("[A-Z2-7&&[^OQIL]]{6}"));
    }
}
